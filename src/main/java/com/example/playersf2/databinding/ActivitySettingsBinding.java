/*
 * Gives the settings screen's two buttons and four spinners typed fields. inflate inflates the
 * layout, adds it to a parent only when asked, and passes the root to bind. bind finds each view
 * by id in a fixed order and builds the binding only when all six are present. The first absent
 * view stops binding with a NullPointerException carrying that view's resource name.
 */
package com.example.playersf2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.playersf2.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Root passed to bind and returned by getRoot. It must be a LinearLayout because bind casts it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnSaveSettings;

  @NonNull
  public final Button btnTestAudio;

  @NonNull
  public final Spinner spinnerAudioOutput;

  @NonNull
  public final Spinner spinnerBufferSize;

  @NonNull
  public final Spinner spinnerMidiInput;

  @NonNull
  public final Spinner spinnerMidiMixer;

  /**
   * Private, so bind is the only way to build an instance, and it does so only after all six views
   * are found.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull Button btnSaveSettings,
      @NonNull Button btnTestAudio, @NonNull Spinner spinnerAudioOutput,
      @NonNull Spinner spinnerBufferSize, @NonNull Spinner spinnerMidiInput,
      @NonNull Spinner spinnerMidiMixer) {
    this.rootView = rootView;
    this.btnSaveSettings = btnSaveSettings;
    this.btnTestAudio = btnTestAudio;
    this.spinnerAudioOutput = spinnerAudioOutput;
    this.spinnerBufferSize = spinnerBufferSize;
    this.spinnerMidiInput = spinnerMidiInput;
    this.spinnerMidiMixer = spinnerMidiMixer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is supplied, so the root has no parent-derived layout params and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself; attachment happens only through the addView
    // below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Buttons are checked before spinners. When several views are missing, only the first in
      // this order is reported.
      id = R.id.btnSaveSettings;
      Button btnSaveSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveSettings == null) {
        break missingId;
      }

      id = R.id.btnTestAudio;
      Button btnTestAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnTestAudio == null) {
        break missingId;
      }

      id = R.id.spinnerAudioOutput;
      Spinner spinnerAudioOutput = ViewBindings.findChildViewById(rootView, id);
      if (spinnerAudioOutput == null) {
        break missingId;
      }

      id = R.id.spinnerBufferSize;
      Spinner spinnerBufferSize = ViewBindings.findChildViewById(rootView, id);
      if (spinnerBufferSize == null) {
        break missingId;
      }

      id = R.id.spinnerMidiInput;
      Spinner spinnerMidiInput = ViewBindings.findChildViewById(rootView, id);
      if (spinnerMidiInput == null) {
        break missingId;
      }

      id = R.id.spinnerMidiMixer;
      Spinner spinnerMidiMixer = ViewBindings.findChildViewById(rootView, id);
      if (spinnerMidiMixer == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout, even when every
      // child was found.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnSaveSettings, btnTestAudio,
          spinnerAudioOutput, spinnerBufferSize, spinnerMidiInput, spinnerMidiMixer);
    }
    // Example: with both buttons and the first two spinners present but spinnerMidiInput missing,
    // id is R.id.spinnerMidiInput, and its resource name is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
