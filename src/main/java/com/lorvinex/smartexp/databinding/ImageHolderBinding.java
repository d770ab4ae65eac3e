/*
 * Binds the image holder layout, whose root is a LinearLayout rather than a ConstraintLayout, so
 * getRoot returns a LinearLayout. Its children are a title ConstraintLayout, a TouchImageView from
 * com.lorvinex.image, a SwitchMaterial, two MaterialButtons and an AppCompatImageView. inflate
 * builds the tree from R.layout.image_holder and calls bind. bind looks up all six children by id
 * and constructs the binding only when each one is present.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.image.TouchImageView;
import com.lorvinex.smartexp.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class ImageHolderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is found by id under the root, so it is a separate view from rootView even though both
   * are layouts.
   */
  @NonNull
  public final ConstraintLayout imageHolderTitle;

  @NonNull
  public final TouchImageView imageLoaderImage;

  @NonNull
  public final SwitchMaterial imageLoaderShowPirGrid;

  @NonNull
  public final MaterialButton imageLoaderStartFullToggle;

  @NonNull
  public final MaterialButton imageLoaderStartThumbToggle;

  @NonNull
  public final AppCompatImageView imageLoaderZoomImage;

  private ImageHolderBinding(@NonNull LinearLayout rootView,
      @NonNull ConstraintLayout imageHolderTitle, @NonNull TouchImageView imageLoaderImage,
      @NonNull SwitchMaterial imageLoaderShowPirGrid,
      @NonNull MaterialButton imageLoaderStartFullToggle,
      @NonNull MaterialButton imageLoaderStartThumbToggle,
      @NonNull AppCompatImageView imageLoaderZoomImage) {
    this.rootView = rootView;
    this.imageHolderTitle = imageHolderTitle;
    this.imageLoaderImage = imageLoaderImage;
    this.imageLoaderShowPirGrid = imageLoaderShowPirGrid;
    this.imageLoaderStartFullToggle = imageLoaderStartFullToggle;
    this.imageLoaderStartThumbToggle = imageLoaderStartThumbToggle;
    this.imageLoaderZoomImage = imageLoaderZoomImage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageHolderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImageHolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params, and attaching is done separately below.
    View root = inflater.inflate(R.layout.image_holder, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageHolderBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      // Children are checked in this order, and the first missing one is reported. If the title
      // and the zoom image are both absent, the message names image_holder_title.
      id = R.id.image_holder_title;
      ConstraintLayout imageHolderTitle = ViewBindings.findChildViewById(rootView, id);
      if (imageHolderTitle == null) {
        break missingId;
      }

      id = R.id.image_loader_image;
      // findChildViewById is generic, so the cast to TouchImageView is checked at this assignment.
      // A view with this id of another class causes a ClassCastException here, not the
      // missing-view error.
      TouchImageView imageLoaderImage = ViewBindings.findChildViewById(rootView, id);
      if (imageLoaderImage == null) {
        break missingId;
      }

      id = R.id.image_loader_show_pir_grid;
      SwitchMaterial imageLoaderShowPirGrid = ViewBindings.findChildViewById(rootView, id);
      if (imageLoaderShowPirGrid == null) {
        break missingId;
      }

      id = R.id.image_loader_start_full_toggle;
      MaterialButton imageLoaderStartFullToggle = ViewBindings.findChildViewById(rootView, id);
      if (imageLoaderStartFullToggle == null) {
        break missingId;
      }

      id = R.id.image_loader_start_thumb_toggle;
      MaterialButton imageLoaderStartThumbToggle = ViewBindings.findChildViewById(rootView, id);
      if (imageLoaderStartThumbToggle == null) {
        break missingId;
      }

      id = R.id.image_loader_zoom_image;
      AppCompatImageView imageLoaderZoomImage = ViewBindings.findChildViewById(rootView, id);
      if (imageLoaderZoomImage == null) {
        break missingId;
      }

      // The root is cast last, so a root that is not a LinearLayout is only detected after all six
      // lookups pass.
      return new ImageHolderBinding((LinearLayout) rootView, imageHolderTitle, imageLoaderImage,
          imageLoaderShowPirGrid, imageLoaderStartFullToggle, imageLoaderStartThumbToggle,
          imageLoaderZoomImage);
    }
    // This is reached only through a break from the block. id names the failed lookup, which
    // getResourceName turns into its full package:id/name string for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
