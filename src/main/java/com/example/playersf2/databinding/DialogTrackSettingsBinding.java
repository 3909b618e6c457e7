/*
 * Gives the track settings dialog a text field for the track name and a spinner of presets.
 * Callers inflate the layout or bind an existing view. bind checks editTrackName before
 * spinnerPresets and throws a NullPointerException naming the first one it cannot find.
 */
package com.example.playersf2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.playersf2.R;
import com.google.android.material.textfield.TextInputEditText;

public final class DialogTrackSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText editTrackName;

  @NonNull
  public final Spinner spinnerPresets;

  /**
   * Private, so instances come only from bind after both views are found.
   */
  private DialogTrackSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText editTrackName, @NonNull Spinner spinnerPresets) {
    this.rootView = rootView;
    this.editTrackName = editTrackName;
    this.spinnerPresets = spinnerPresets;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogTrackSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogTrackSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to the addView below, so parent is used here only for layout params and
    // must be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_track_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogTrackSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // If both views are absent, only editTrackName is reported, because it is checked first.
      id = R.id.editTrackName;
      TextInputEditText editTrackName = ViewBindings.findChildViewById(rootView, id);
      if (editTrackName == null) {
        break missingId;
      }

      id = R.id.spinnerPresets;
      Spinner spinnerPresets = ViewBindings.findChildViewById(rootView, id);
      if (spinnerPresets == null) {
        break missingId;
      }

      // The root must be a LinearLayout; otherwise the cast throws ClassCastException.
      return new DialogTrackSettingsBinding((LinearLayout) rootView, editTrackName, spinnerPresets);
    }
    // Example: a layout with editTrackName but no spinnerPresets leaves id at R.id.spinnerPresets,
    // whose resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
