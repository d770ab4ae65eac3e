/*
 * Binds the firmware_list layout, which has a RelativeLayout root, to four children: a
 * ConstraintLayout title section, a RecyclerView and two MaterialButtons. inflate creates the view
 * tree and hands the root to bind. bind checks the four ids in order and either builds the binding
 * with all four or throws naming the first missing id.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;
import com.google.android.material.button.MaterialButton;

public final class FirmwareListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ConstraintLayout firmwareImagesListTitle;

  /**
   * Bound as a RecyclerView only; no adapter or layout manager is set here, so those are left to
   * the caller.
   */
  @NonNull
  public final RecyclerView list;

  @NonNull
  public final MaterialButton upgradesFromFile;

  @NonNull
  public final MaterialButton upgradesFromServer;

  private FirmwareListBinding(@NonNull RelativeLayout rootView,
      @NonNull ConstraintLayout firmwareImagesListTitle, @NonNull RecyclerView list,
      @NonNull MaterialButton upgradesFromFile, @NonNull MaterialButton upgradesFromServer) {
    this.rootView = rootView;
    this.firmwareImagesListTitle = firmwareImagesListTitle;
    this.list = list;
    this.upgradesFromFile = upgradesFromFile;
    this.upgradesFromServer = upgradesFromServer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FirmwareListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FirmwareListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout parameters. Attach is left false so the result is the
    // RelativeLayout root, not parent.
    View root = inflater.inflate(R.layout.firmware_list, parent, false);
    // parent must be non-null when this is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FirmwareListBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      id = R.id.firmware_images_list_title;
      ConstraintLayout firmwareImagesListTitle = ViewBindings.findChildViewById(rootView, id);
      if (firmwareImagesListTitle == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.upgrades_from_file;
      MaterialButton upgradesFromFile = ViewBindings.findChildViewById(rootView, id);
      if (upgradesFromFile == null) {
        break missingId;
      }

      id = R.id.upgrades_from_server;
      MaterialButton upgradesFromServer = ViewBindings.findChildViewById(rootView, id);
      if (upgradesFromServer == null) {
        break missingId;
      }

      // Arguments line up with the constructor's parameters. The two MaterialButtons are adjacent,
      // so swapping them would still compile but bind each field to the other button.
      return new FirmwareListBinding((RelativeLayout) rootView, firmwareImagesListTitle, list,
          upgradesFromFile, upgradesFromServer);
    }
    // Names the id that failed, for example the upgrades_from_server entry when only that button
    // is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
