// Stand-in for androidx.viewbinding.ViewBinding (androidx.databinding:viewbinding is not served
// by Maven Central): the one member the binding classes implement.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}
