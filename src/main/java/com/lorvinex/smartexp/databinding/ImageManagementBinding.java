/*
 * Binds the image_management layout, exposing its title bar, a list and the two upgrade-source
 * buttons as typed fields. inflate builds the tree and defers to bind. bind looks up each view
 * once in a fixed order and throws if any is absent, naming that view's resource.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;
import com.google.android.material.button.MaterialButton;

public final class ImageManagementBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ConstraintLayout firmwareImagesListTitle;

  /**
   * This field's id comes from android.R.id.list, the platform identifier, not from the app's R
   * class.
   */
  @NonNull
  public final ListView list;

  @NonNull
  public final MaterialButton upgradesFromFile;

  @NonNull
  public final MaterialButton upgradesFromServer;

  private ImageManagementBinding(@NonNull RelativeLayout rootView,
      @NonNull ConstraintLayout firmwareImagesListTitle, @NonNull ListView list,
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
  public static ImageManagementBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached inflate with no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImageManagementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here. The optional addView below does that, and it needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.image_management, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageManagementBinding bind(@NonNull View rootView) {
    // Tracks the id currently being looked up so the failure path can report it.
    int id;
    missingId: {
      id = R.id.firmware_images_list_title;
      ConstraintLayout firmwareImagesListTitle = ViewBindings.findChildViewById(rootView, id);
      if (firmwareImagesListTitle == null) {
        break missingId;
      }

      // A layout that gives its list an app-defined id instead of @android:id/list fails at this
      // lookup.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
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

      // All four views were found. The root must be a RelativeLayout or the cast throws.
      return new ImageManagementBinding((RelativeLayout) rootView, firmwareImagesListTitle, list,
          upgradesFromFile, upgradesFromServer);
    }
    // For example, if only upgrades_from_server is missing, id still holds that value and the
    // message ends with its id/upgrades_from_server resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
