/*
 * Holds typed references to the views of one firmware list row built from
 * R.layout.firmware_list_item: a device type icon, an image name, and hardware version and version
 * texts with their labels. inflate builds the view tree and hands it to bind. bind looks up each
 * child by id and passes them all to the private constructor, so each field of a returned instance
 * is set. Instances can only be obtained through inflate or bind.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;

public final class FirmwareListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView firmwareListDeviceTypeIcon;

  @NonNull
  public final AppCompatTextView firmwareListFirmwareImageName;

  @NonNull
  public final AppCompatTextView firmwareListHwVersion;

  @NonNull
  public final AppCompatTextView firmwareListHwVersionLabel;

  /**
   * This is the same object as rootView, because bind casts the root instead of looking it up, so
   * both fields point to the row's ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout firmwareListItem;

  @NonNull
  public final AppCompatTextView firmwareListVersion;

  @NonNull
  public final AppCompatTextView firmwareListVersionLabel;

  private FirmwareListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView firmwareListDeviceTypeIcon,
      @NonNull AppCompatTextView firmwareListFirmwareImageName,
      @NonNull AppCompatTextView firmwareListHwVersion,
      @NonNull AppCompatTextView firmwareListHwVersionLabel,
      @NonNull ConstraintLayout firmwareListItem, @NonNull AppCompatTextView firmwareListVersion,
      @NonNull AppCompatTextView firmwareListVersionLabel) {
    this.rootView = rootView;
    this.firmwareListDeviceTypeIcon = firmwareListDeviceTypeIcon;
    this.firmwareListFirmwareImageName = firmwareListFirmwareImageName;
    this.firmwareListHwVersion = firmwareListHwVersion;
    this.firmwareListHwVersionLabel = firmwareListHwVersionLabel;
    this.firmwareListItem = firmwareListItem;
    this.firmwareListVersion = firmwareListVersion;
    this.firmwareListVersionLabel = firmwareListVersionLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FirmwareListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a parent and is not attached anywhere,
    // so the caller must add it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FirmwareListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflater can build layout params for the root, and attaching is
    // always false here. Attaching happens in the addView below, so bind receives the same root
    // either way.
    View root = inflater.inflate(R.layout.firmware_list_item, parent, false);
    // When attachToParent is true, parent must not be null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FirmwareListItemBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id for the error message.
    int id;
    missingId: {
      // Lookups run in this order and stop at the first missing view, so only that id is reported
      // even if later views are also absent.
      id = R.id.firmware_list_device_type_icon;
      AppCompatImageView firmwareListDeviceTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (firmwareListDeviceTypeIcon == null) {
        break missingId;
      }

      id = R.id.firmware_list_firmware_image_name;
      AppCompatTextView firmwareListFirmwareImageName = ViewBindings.findChildViewById(rootView, id);
      if (firmwareListFirmwareImageName == null) {
        break missingId;
      }

      id = R.id.firmware_list_hw_version;
      AppCompatTextView firmwareListHwVersion = ViewBindings.findChildViewById(rootView, id);
      if (firmwareListHwVersion == null) {
        break missingId;
      }

      id = R.id.firmware_list_hw_version_label;
      AppCompatTextView firmwareListHwVersionLabel = ViewBindings.findChildViewById(rootView, id);
      if (firmwareListHwVersionLabel == null) {
        break missingId;
      }

      // The root itself is the row container. The cast throws ClassCastException if the layout's
      // root is not a ConstraintLayout, which only happens after the four earlier lookups have
      // passed.
      ConstraintLayout firmwareListItem = (ConstraintLayout) rootView;

      id = R.id.firmware_list_version;
      AppCompatTextView firmwareListVersion = ViewBindings.findChildViewById(rootView, id);
      if (firmwareListVersion == null) {
        break missingId;
      }

      id = R.id.firmware_list_version_label;
      AppCompatTextView firmwareListVersionLabel = ViewBindings.findChildViewById(rootView, id);
      if (firmwareListVersionLabel == null) {
        break missingId;
      }

      return new FirmwareListItemBinding((ConstraintLayout) rootView, firmwareListDeviceTypeIcon,
          firmwareListFirmwareImageName, firmwareListHwVersion, firmwareListHwVersionLabel,
          firmwareListItem, firmwareListVersion, firmwareListVersionLabel);
    }
    // This is reached only through a break, and id still holds the lookup that failed.
    // getResourceName turns it into the package:type/name form, such as
    // com.lorvinex.smartexp:id/firmware_list_version.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
