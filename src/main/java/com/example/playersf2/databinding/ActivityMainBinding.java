/*
 * Gives the main screen's views typed fields: four image buttons, eight track rows and the
 * container holding them. Either inflate variant inflates the layout and passes its root to bind.
 * bind looks up each view by id in a fixed order and wraps each track row in its own
 * ItemTrackBinding, so the row's inner views are checked during the same call. An instance exists
 * only when every lookup succeeds. The first missing id ends binding with a NullPointerException
 * naming that view.
 */
package com.example.playersf2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.playersf2.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root view handed to bind and returned by getRoot. bind casts it, so the layout's root must be
   * a LinearLayout or a ClassCastException is thrown.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnLibrary;

  @NonNull
  public final ImageButton btnLoadConfig;

  @NonNull
  public final ImageButton btnSave;

  @NonNull
  public final ImageButton btnSettings;

  /**
   * Each track field is a separate row binding built from the view carrying that track's id,
   * giving access to that row's own fader, labels, toggle and meter.
   */
  @NonNull
  public final ItemTrackBinding track1;

  @NonNull
  public final ItemTrackBinding track2;

  @NonNull
  public final ItemTrackBinding track3;

  @NonNull
  public final ItemTrackBinding track4;

  @NonNull
  public final ItemTrackBinding track5;

  @NonNull
  public final ItemTrackBinding track6;

  @NonNull
  public final ItemTrackBinding track7;

  @NonNull
  public final ItemTrackBinding track8;

  /**
   * Held alongside the eight row bindings and found by its own id, so it is checked in the same
   * pass as the rows.
   */
  @NonNull
  public final LinearLayout tracksContainer;

  /**
   * Private, so instances come only from bind, which passes views it has already found to be
   * non-null.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnLibrary,
      @NonNull ImageButton btnLoadConfig, @NonNull ImageButton btnSave,
      @NonNull ImageButton btnSettings, @NonNull ItemTrackBinding track1,
      @NonNull ItemTrackBinding track2, @NonNull ItemTrackBinding track3,
      @NonNull ItemTrackBinding track4, @NonNull ItemTrackBinding track5,
      @NonNull ItemTrackBinding track6, @NonNull ItemTrackBinding track7,
      @NonNull ItemTrackBinding track8, @NonNull LinearLayout tracksContainer) {
    this.rootView = rootView;
    this.btnLibrary = btnLibrary;
    this.btnLoadConfig = btnLoadConfig;
    this.btnSave = btnSave;
    this.btnSettings = btnSettings;
    this.track1 = track1;
    this.track2 = track2;
    this.track3 = track3;
    this.track4 = track4;
    this.track5 = track5;
    this.track6 = track6;
    this.track7 = track7;
    this.track8 = track8;
    this.tracksContainer = tracksContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater derive layout params from parent while leaving
    // attachment to the explicit addView below. parent must be non-null whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attachment, so a missing view throws after the root has already been
    // added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Each step stores its id before searching, so when a break leaves the block, id still holds
      // the view that was not found.
      id = R.id.btnLibrary;
      ImageButton btnLibrary = ViewBindings.findChildViewById(rootView, id);
      if (btnLibrary == null) {
        break missingId;
      }

      id = R.id.btnLoadConfig;
      ImageButton btnLoadConfig = ViewBindings.findChildViewById(rootView, id);
      if (btnLoadConfig == null) {
        break missingId;
      }

      id = R.id.btnSave;
      ImageButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.track1;
      View track1 = ViewBindings.findChildViewById(rootView, id);
      if (track1 == null) {
        break missingId;
      }
      // The row is bound at once. If it lacks an inner view, ItemTrackBinding.bind throws with
      // that inner id before track2 through track8 are even looked up.
      ItemTrackBinding binding_track1 = ItemTrackBinding.bind(track1);

      id = R.id.track2;
      View track2 = ViewBindings.findChildViewById(rootView, id);
      if (track2 == null) {
        break missingId;
      }
      ItemTrackBinding binding_track2 = ItemTrackBinding.bind(track2);

      id = R.id.track3;
      View track3 = ViewBindings.findChildViewById(rootView, id);
      if (track3 == null) {
        break missingId;
      }
      ItemTrackBinding binding_track3 = ItemTrackBinding.bind(track3);

      id = R.id.track4;
      View track4 = ViewBindings.findChildViewById(rootView, id);
      if (track4 == null) {
        break missingId;
      }
      ItemTrackBinding binding_track4 = ItemTrackBinding.bind(track4);

      id = R.id.track5;
      View track5 = ViewBindings.findChildViewById(rootView, id);
      if (track5 == null) {
        break missingId;
      }
      ItemTrackBinding binding_track5 = ItemTrackBinding.bind(track5);

      id = R.id.track6;
      View track6 = ViewBindings.findChildViewById(rootView, id);
      if (track6 == null) {
        break missingId;
      }
      ItemTrackBinding binding_track6 = ItemTrackBinding.bind(track6);

      id = R.id.track7;
      View track7 = ViewBindings.findChildViewById(rootView, id);
      if (track7 == null) {
        break missingId;
      }
      ItemTrackBinding binding_track7 = ItemTrackBinding.bind(track7);

      id = R.id.track8;
      View track8 = ViewBindings.findChildViewById(rootView, id);
      if (track8 == null) {
        break missingId;
      }
      ItemTrackBinding binding_track8 = ItemTrackBinding.bind(track8);

      id = R.id.tracksContainer;
      LinearLayout tracksContainer = ViewBindings.findChildViewById(rootView, id);
      if (tracksContainer == null) {
        break missingId;
      }

      // All fourteen views are confirmed present by this point, so the constructor receives no
      // null arguments.
      return new ActivityMainBinding((LinearLayout) rootView, btnLibrary, btnLoadConfig, btnSave,
          btnSettings, binding_track1, binding_track2, binding_track3, binding_track4, binding_track5,
          binding_track6, binding_track7, binding_track8, tracksContainer);
    }
    // Example: if btnLibrary and btnLoadConfig are found but btnSave is absent, id equals
    // R.id.btnSave. getResourceName returns its full resource name, ending in id/btnSave, which is
    // appended to the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
