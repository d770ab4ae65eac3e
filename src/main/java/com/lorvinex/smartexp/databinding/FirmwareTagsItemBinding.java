/*
 * Binds one tag row from R.layout.firmware_tags_item: a FlexboxLayout root holding a name text and
 * a value text. inflate builds the row and calls bind. bind checks that both texts exist and
 * throws a NullPointerException naming the first missing one, or else returns a binding whose
 * fields are all set.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;
import com.google.android.flexbox.FlexboxLayout;

public final class FirmwareTagsItemBinding implements ViewBinding {
  @NonNull
  private final FlexboxLayout rootView;

  /**
   * This is the same object as rootView, because bind takes it from the root instead of looking it
   * up by id.
   */
  @NonNull
  public final FlexboxLayout firmwareTagsItem;

  @NonNull
  public final AppCompatTextView firmwareTagsName;

  @NonNull
  public final AppCompatTextView firmwareTagsValue;

  private FirmwareTagsItemBinding(@NonNull FlexboxLayout rootView,
      @NonNull FlexboxLayout firmwareTagsItem, @NonNull AppCompatTextView firmwareTagsName,
      @NonNull AppCompatTextView firmwareTagsValue) {
    this.rootView = rootView;
    this.firmwareTagsItem = firmwareTagsItem;
    this.firmwareTagsName = firmwareTagsName;
    this.firmwareTagsValue = firmwareTagsValue;
  }

  @Override
  @NonNull
  public FlexboxLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FirmwareTagsItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FirmwareTagsItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params for the root. Attaching is left to addView below,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.firmware_tags_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FirmwareTagsItemBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      // The cast runs before any lookup, so a root that is not a FlexboxLayout fails with
      // ClassCastException before a missing child could be reported.
      FlexboxLayout firmwareTagsItem = (FlexboxLayout) rootView;

      // The name is checked before the value, so if both are absent the message names
      // firmware_tags_name.
      id = R.id.firmware_tags_name;
      AppCompatTextView firmwareTagsName = ViewBindings.findChildViewById(rootView, id);
      if (firmwareTagsName == null) {
        break missingId;
      }

      id = R.id.firmware_tags_value;
      AppCompatTextView firmwareTagsValue = ViewBindings.findChildViewById(rootView, id);
      if (firmwareTagsValue == null) {
        break missingId;
      }

      return new FirmwareTagsItemBinding((FlexboxLayout) rootView, firmwareTagsItem,
          firmwareTagsName, firmwareTagsValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
