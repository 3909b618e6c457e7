/*
 * Gives one track row's fader, two text labels, toggle button and progress bar typed fields. The
 * main screen binding calls bind on each of its eight row views, so a row missing a child makes
 * that outer bind throw as well. inflate offers the same path for rows created on their own, with
 * optional attachment to a parent. Views are checked in a fixed order, and the first absent one
 * raises a NullPointerException naming it.
 */
package com.example.playersf2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.playersf2.R;
import com.example.playersf2.ui.FaderView;

public final class ItemTrackBinding implements ViewBinding {
  /**
   * Row root passed to bind and returned by getRoot. bind casts it, so each row view must be a
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FaderView fader;

  @NonNull
  public final TextView textInstrumentName;

  @NonNull
  public final TextView textTrackNumber;

  @NonNull
  public final ToggleButton toggleActive;

  @NonNull
  public final ProgressBar vuMeter;

  /**
   * Private; only bind creates instances, after all five children are found.
   */
  private ItemTrackBinding(@NonNull LinearLayout rootView, @NonNull FaderView fader,
      @NonNull TextView textInstrumentName, @NonNull TextView textTrackNumber,
      @NonNull ToggleButton toggleActive, @NonNull ProgressBar vuMeter) {
    this.rootView = rootView;
    this.fader = fader;
    this.textInstrumentName = textInstrumentName;
    this.textTrackNumber = textTrackNumber;
    this.toggleActive = toggleActive;
    this.vuMeter = vuMeter;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTrackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTrackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The row is never attached by the inflater; when attachToParent is true, the addView below
    // does it, and that needs a non-null parent.
    View root = inflater.inflate(R.layout.item_track, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTrackBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookup starts with the fader. When a row lacks several children, only the first missing
      // one in this order is reported.
      id = R.id.fader;
      FaderView fader = ViewBindings.findChildViewById(rootView, id);
      if (fader == null) {
        break missingId;
      }

      id = R.id.textInstrumentName;
      TextView textInstrumentName = ViewBindings.findChildViewById(rootView, id);
      if (textInstrumentName == null) {
        break missingId;
      }

      id = R.id.textTrackNumber;
      TextView textTrackNumber = ViewBindings.findChildViewById(rootView, id);
      if (textTrackNumber == null) {
        break missingId;
      }

      id = R.id.toggleActive;
      ToggleButton toggleActive = ViewBindings.findChildViewById(rootView, id);
      if (toggleActive == null) {
        break missingId;
      }

      id = R.id.vuMeter;
      ProgressBar vuMeter = ViewBindings.findChildViewById(rootView, id);
      if (vuMeter == null) {
        break missingId;
      }

      // When called for a main screen track, a row whose root is not a LinearLayout throws
      // ClassCastException here rather than a missing-view error.
      return new ItemTrackBinding((LinearLayout) rootView, fader, textInstrumentName,
          textTrackNumber, toggleActive, vuMeter);
    }
    // Example: a row with a fader but no textInstrumentName leaves id at R.id.textInstrumentName.
    // Its resource name appears in the message even when the call came from the main screen
    // binding.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
