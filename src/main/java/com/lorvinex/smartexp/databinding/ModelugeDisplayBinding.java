/*
 * Binds the modeluge display layout: two buttons, a title bar, a ModelugeTable and an included
 * sub-layout that is itself wrapped in a FirmwareListItemBinding. bind resolves each view in
 * order. For the included part, it finds the sub-layout's root and hands it to
 * FirmwareListItemBinding.bind so that layout's children are resolved too. A missing view stops
 * binding and throws a NullPointerException naming its id.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.modeluge.ModelugeTable;
import com.lorvinex.smartexp.R;
import com.google.android.material.button.MaterialButton;

public final class ModelugeDisplayBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MaterialButton modelugeChangeImage;

  @NonNull
  public final ConstraintLayout modelugeDisplayTitle;

  /**
   * A nested binding rather than a view. Its own fields reach the included layout's children.
   */
  @NonNull
  public final FirmwareListItemBinding modelugeImageInfo;

  @NonNull
  public final ModelugeTable modelugeTable;

  @NonNull
  public final MaterialButton modelugeToggleProgram;

  private ModelugeDisplayBinding(@NonNull RelativeLayout rootView,
      @NonNull MaterialButton modelugeChangeImage,
      @NonNull ConstraintLayout modelugeDisplayTitle,
      @NonNull FirmwareListItemBinding modelugeImageInfo, @NonNull ModelugeTable modelugeTable,
      @NonNull MaterialButton modelugeToggleProgram) {
    this.rootView = rootView;
    this.modelugeChangeImage = modelugeChangeImage;
    this.modelugeDisplayTitle = modelugeDisplayTitle;
    this.modelugeImageInfo = modelugeImageInfo;
    this.modelugeTable = modelugeTable;
    this.modelugeToggleProgram = modelugeToggleProgram;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ModelugeDisplayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ModelugeDisplayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is deferred to addView below, which needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.modeluge_display, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ModelugeDisplayBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.modeluge_change_image;
      MaterialButton modelugeChangeImage = ViewBindings.findChildViewById(rootView, id);
      if (modelugeChangeImage == null) {
        break missingId;
      }

      id = R.id.modeluge_display_title;
      ConstraintLayout modelugeDisplayTitle = ViewBindings.findChildViewById(rootView, id);
      if (modelugeDisplayTitle == null) {
        break missingId;
      }

      id = R.id.modeluge_image_info;
      // Looked up as a plain View because only the included root is needed here. The typed lookups
      // happen inside FirmwareListItemBinding.bind.
      View modelugeImageInfo = ViewBindings.findChildViewById(rootView, id);
      if (modelugeImageInfo == null) {
        break missingId;
      }
      // Runs before modeluge_table is checked. A failure inside the included layout therefore
      // surfaces ahead of any later missing view here, with whatever error that bind raises.
      FirmwareListItemBinding binding_modelugeImageInfo = FirmwareListItemBinding.bind(modelugeImageInfo);

      id = R.id.modeluge_table;
      ModelugeTable modelugeTable = ViewBindings.findChildViewById(rootView, id);
      if (modelugeTable == null) {
        break missingId;
      }

      id = R.id.modeluge_toggle_program;
      MaterialButton modelugeToggleProgram = ViewBindings.findChildViewById(rootView, id);
      if (modelugeToggleProgram == null) {
        break missingId;
      }

      // Stores the nested binding, not the raw included view. The root must be a RelativeLayout or
      // the cast throws.
      return new ModelugeDisplayBinding((RelativeLayout) rootView, modelugeChangeImage,
          modelugeDisplayTitle, binding_modelugeImageInfo, modelugeTable, modelugeToggleProgram);
    }
    // id still names the lookup that failed, for example modeluge_table if only that view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
