/*
 * Wraps the image_holder_full layout so callers get typed references to its title bar, zoomable
 * image, grid switch, two toggle buttons and zoom icon without repeated lookups. Either inflate
 * overload builds the view tree and hands it to bind. bind resolves every child once and fails
 * fast if any is absent. The resulting object only holds references and never queries the tree
 * again, and getRoot returns the LinearLayout that all the fields sit under.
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

public final class ImageHolderFullBinding implements ViewBinding {
  /**
   * Kept private, so getRoot is the one route to the root. It is typed as LinearLayout because
   * bind casts the inflated root to that class.
   */
  @NonNull
  private final LinearLayout rootView;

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

  /**
   * Private so that instances only come from bind, which has already found every argument in the
   * same tree.
   */
  private ImageHolderFullBinding(@NonNull LinearLayout rootView,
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
  public static ImageHolderFullBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout params are not resolved against any container
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImageHolderFullBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout parameters are built for it. Attaching is
    // always deferred by passing false here and done by hand below, so the view is added at most
    // once.
    View root = inflater.inflate(R.layout.image_holder_full, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageHolderFullBinding bind(@NonNull View rootView) {
    // id always holds the identifier of the lookup in progress, so after a break it names exactly
    // the view that was missing.
    int id;
    // Each failed lookup breaks out of this labeled block to the error path. Control cannot fall
    // off the end of the block because it ends in a return.
    missingId: {
      id = R.id.image_holder_title;
      ConstraintLayout imageHolderTitle = ViewBindings.findChildViewById(rootView, id);
      if (imageHolderTitle == null) {
        break missingId;
      }

      id = R.id.image_loader_image;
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

      // Reached only when all six lookups succeed. The cast throws ClassCastException if the
      // layout's root is not a LinearLayout.
      return new ImageHolderFullBinding((LinearLayout) rootView, imageHolderTitle, imageLoaderImage,
          imageLoaderShowPirGrid, imageLoaderStartFullToggle, imageLoaderStartThumbToggle,
          imageLoaderZoomImage);
    }
    // Turns the numeric id into its full resource name, such as
    // package:id/image_loader_zoom_image, for a readable message. Views are checked in declaration
    // order, so only the first missing one is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
