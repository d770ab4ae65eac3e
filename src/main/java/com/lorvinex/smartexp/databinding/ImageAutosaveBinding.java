/*
 * Binds the image autosave layout: a MaterialCheckBox, two MaterialButtons and a text view, all
 * inside a ConstraintLayout root. inflate creates the view tree from R.layout.image_autosave and
 * calls bind. bind fetches the four children by id in order and fails with a NullPointerException
 * naming the first one it does not find.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

public final class ImageAutosaveBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialCheckBox enableImageAutosaveCheck;

  @NonNull
  public final MaterialButton imageAutosaveClear;

  @NonNull
  public final MaterialButton imageAutosaveDirBrowse;

  @NonNull
  public final AppCompatTextView imageAutosaveDirText;

  /**
   * This is private, so instances come only from bind, once all four views are known to be
   * present.
   */
  private ImageAutosaveBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCheckBox enableImageAutosaveCheck,
      @NonNull MaterialButton imageAutosaveClear, @NonNull MaterialButton imageAutosaveDirBrowse,
      @NonNull AppCompatTextView imageAutosaveDirText) {
    this.rootView = rootView;
    this.enableImageAutosaveCheck = enableImageAutosaveCheck;
    this.imageAutosaveClear = imageAutosaveClear;
    this.imageAutosaveDirBrowse = imageAutosaveDirBrowse;
    this.imageAutosaveDirText = imageAutosaveDirText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageAutosaveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImageAutosaveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lends layout params without the inflater attaching the root. Attaching, when
    // requested, is done by addView below.
    View root = inflater.inflate(R.layout.image_autosave, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it with
    // no check.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageAutosaveBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      // The order decides which id is reported. A layout lacking both the checkbox and the
      // directory text fails on enable_image_autosave_check.
      id = R.id.enable_image_autosave_check;
      MaterialCheckBox enableImageAutosaveCheck = ViewBindings.findChildViewById(rootView, id);
      if (enableImageAutosaveCheck == null) {
        break missingId;
      }

      id = R.id.image_autosave_clear;
      MaterialButton imageAutosaveClear = ViewBindings.findChildViewById(rootView, id);
      if (imageAutosaveClear == null) {
        break missingId;
      }

      id = R.id.image_autosave_dir_browse;
      MaterialButton imageAutosaveDirBrowse = ViewBindings.findChildViewById(rootView, id);
      if (imageAutosaveDirBrowse == null) {
        break missingId;
      }

      id = R.id.image_autosave_dir_text;
      AppCompatTextView imageAutosaveDirText = ViewBindings.findChildViewById(rootView, id);
      if (imageAutosaveDirText == null) {
        break missingId;
      }

      // The root is cast only after all four lookups pass. A layout whose root is not a
      // ConstraintLayout therefore fails here with ClassCastException, not with the missing-view
      // message.
      return new ImageAutosaveBinding((ConstraintLayout) rootView, enableImageAutosaveCheck,
          imageAutosaveClear, imageAutosaveDirBrowse, imageAutosaveDirText);
    }
    // id holds the lookup that just failed, and getResourceName expands it to the package:id/name
    // form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
