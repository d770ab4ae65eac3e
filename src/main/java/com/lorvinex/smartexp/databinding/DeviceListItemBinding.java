/*
 * Binds the views of the device_list_item layout to typed fields so callers do not have to look
 * them up themselves. A caller either calls inflate, which inflates the layout and hands the new
 * root to bind, or calls bind directly on a view inflated elsewhere. bind looks up each required
 * child by its id in a fixed order and only then passes them all to the private constructor. As a
 * result, any instance it returns holds a non-null reference in every field. If a child is absent,
 * no binding is created and an exception naming that id is thrown instead.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;

public final class DeviceListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout deviceInfoContainer;

  @NonNull
  public final CheckBox deviceListCheck;

  @NonNull
  public final LinearLayout deviceListClaimLayout;

  @NonNull
  public final AppCompatImageView deviceListDeviceBatteryIcon;

  @NonNull
  public final AppCompatTextView deviceListDeviceChannel;

  @NonNull
  public final AppCompatImageView deviceListDeviceClaimIcon;

  @NonNull
  public final AppCompatTextView deviceListDeviceClaimStatusText;

  @NonNull
  public final AppCompatTextView deviceListDeviceGuid;

  @NonNull
  public final AppCompatTextView deviceListDeviceGuidLabel;

  @NonNull
  public final AppCompatTextView deviceListDeviceId;

  @NonNull
  public final AppCompatTextView deviceListDeviceIdLabel;

  @NonNull
  public final AppCompatImageView deviceListDeviceModifiedIcon;

  @NonNull
  public final AppCompatTextView deviceListDeviceName;

  @NonNull
  public final ProgressBar deviceListDeviceProgress;

  @NonNull
  public final AppCompatImageView deviceListDeviceSignalIcon;

  @NonNull
  public final AppCompatImageView deviceListDeviceTypeIcon;

  /**
   * This is not a child of the root but the root view itself, cast in bind, so it always refers to
   * the same object as getRoot().
   */
  @NonNull
  public final ConstraintLayout deviceListItem;

  /**
   * Private so that bind is the only way to build an instance; it just stores the references and
   * does no checks of its own, relying on bind having rejected nulls.
   */
  private DeviceListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout deviceInfoContainer, @NonNull CheckBox deviceListCheck,
      @NonNull LinearLayout deviceListClaimLayout,
      @NonNull AppCompatImageView deviceListDeviceBatteryIcon,
      @NonNull AppCompatTextView deviceListDeviceChannel,
      @NonNull AppCompatImageView deviceListDeviceClaimIcon,
      @NonNull AppCompatTextView deviceListDeviceClaimStatusText,
      @NonNull AppCompatTextView deviceListDeviceGuid,
      @NonNull AppCompatTextView deviceListDeviceGuidLabel,
      @NonNull AppCompatTextView deviceListDeviceId,
      @NonNull AppCompatTextView deviceListDeviceIdLabel,
      @NonNull AppCompatImageView deviceListDeviceModifiedIcon,
      @NonNull AppCompatTextView deviceListDeviceName,
      @NonNull ProgressBar deviceListDeviceProgress,
      @NonNull AppCompatImageView deviceListDeviceSignalIcon,
      @NonNull AppCompatImageView deviceListDeviceTypeIcon,
      @NonNull ConstraintLayout deviceListItem) {
    this.rootView = rootView;
    this.deviceInfoContainer = deviceInfoContainer;
    this.deviceListCheck = deviceListCheck;
    this.deviceListClaimLayout = deviceListClaimLayout;
    this.deviceListDeviceBatteryIcon = deviceListDeviceBatteryIcon;
    this.deviceListDeviceChannel = deviceListDeviceChannel;
    this.deviceListDeviceClaimIcon = deviceListDeviceClaimIcon;
    this.deviceListDeviceClaimStatusText = deviceListDeviceClaimStatusText;
    this.deviceListDeviceGuid = deviceListDeviceGuid;
    this.deviceListDeviceGuidLabel = deviceListDeviceGuidLabel;
    this.deviceListDeviceId = deviceListDeviceId;
    this.deviceListDeviceIdLabel = deviceListDeviceIdLabel;
    this.deviceListDeviceModifiedIcon = deviceListDeviceModifiedIcon;
    this.deviceListDeviceName = deviceListDeviceName;
    this.deviceListDeviceProgress = deviceListDeviceProgress;
    this.deviceListDeviceSignalIcon = deviceListDeviceSignalIcon;
    this.deviceListDeviceTypeIcon = deviceListDeviceTypeIcon;
    this.deviceListItem = deviceListItem;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the row is not attached anywhere and layout attributes declared
   * on the layout's root element are not resolved against a container; use the three-argument form
   * to get those.
   */
  @NonNull
  public static DeviceListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, even when attachToParent is true. Passing parent
    // still lets it build layout parameters that fit the parent, and because no attach happens,
    // inflate returns the new root rather than parent, which is what bind needs.
    View root = inflater.inflate(R.layout.device_list_item, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing-view error is thrown with the root already added to
    // parent.
    return bind(root);
  }

  @NonNull
  public static DeviceListItemBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      id = R.id.device_info_container;
      // findChildViewById searches below the root, not the root itself. The type is inferred from
      // this variable, so a view of another class under this id fails the assignment with
      // ClassCastException instead of giving null.
      ConstraintLayout deviceInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (deviceInfoContainer == null) {
        break missingId;
      }

      id = R.id.device_list_check;
      CheckBox deviceListCheck = ViewBindings.findChildViewById(rootView, id);
      if (deviceListCheck == null) {
        break missingId;
      }

      id = R.id.device_list_claimLayout;
      LinearLayout deviceListClaimLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceListClaimLayout == null) {
        break missingId;
      }

      id = R.id.device_list_device_battery_icon;
      AppCompatImageView deviceListDeviceBatteryIcon = ViewBindings.findChildViewById(rootView, id);
      if (deviceListDeviceBatteryIcon == null) {
        break missingId;
      }

      id = R.id.device_list_device_channel;
      AppCompatTextView deviceListDeviceChannel = ViewBindings.findChildViewById(rootView, id);
      if (deviceListDeviceChannel == null) {
        break missingId;
      }

      id = R.id.device_list_device_claim_icon;
      AppCompatImageView deviceListDeviceClaimIcon = ViewBindings.findChildViewById(rootView, id);
      if (deviceListDeviceClaimIcon == null) {
        break missingId;
      }

      id = R.id.device_list_device_claimStatusText;
      AppCompatTextView deviceListDeviceClaimStatusText = ViewBindings.findChildViewById(rootView, id);
      if (deviceListDeviceClaimStatusText == null) {
        break missingId;
      }

      id = R.id.device_list_device_guid;
      AppCompatTextView deviceListDeviceGuid = ViewBindings.findChildViewById(rootView, id);
      if (deviceListDeviceGuid == null) {
        break missingId;
      }

      id = R.id.device_list_device_guid_label;
      AppCompatTextView deviceListDeviceGuidLabel = ViewBindings.findChildViewById(rootView, id);
      if (deviceListDeviceGuidLabel == null) {
        break missingId;
      }

      id = R.id.device_list_device_id;
      AppCompatTextView deviceListDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (deviceListDeviceId == null) {
        break missingId;
      }

      id = R.id.device_list_device_id_label;
      AppCompatTextView deviceListDeviceIdLabel = ViewBindings.findChildViewById(rootView, id);
      if (deviceListDeviceIdLabel == null) {
        break missingId;
      }

      id = R.id.device_list_device_modified_icon;
      AppCompatImageView deviceListDeviceModifiedIcon = ViewBindings.findChildViewById(rootView, id);
      if (deviceListDeviceModifiedIcon == null) {
        break missingId;
      }

      id = R.id.device_list_device_name;
      AppCompatTextView deviceListDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceListDeviceName == null) {
        break missingId;
      }

      id = R.id.device_list_device_progress;
      ProgressBar deviceListDeviceProgress = ViewBindings.findChildViewById(rootView, id);
      if (deviceListDeviceProgress == null) {
        break missingId;
      }

      id = R.id.device_list_device_signal_icon;
      AppCompatImageView deviceListDeviceSignalIcon = ViewBindings.findChildViewById(rootView, id);
      if (deviceListDeviceSignalIcon == null) {
        break missingId;
      }

      id = R.id.device_list_device_type_icon;
      AppCompatImageView deviceListDeviceTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (deviceListDeviceTypeIcon == null) {
        break missingId;
      }

      // There is no lookup for the item itself: the root is the item, so this cast and the
      // rootView cast below yield the same reference.
      ConstraintLayout deviceListItem = (ConstraintLayout) rootView;

      // Argument order must match the constructor's parameter list. Seven of the arguments are
      // AppCompatTextView and five are AppCompatImageView, so a swap between neighbours would
      // still compile and silently bind the wrong view.
      return new DeviceListItemBinding((ConstraintLayout) rootView, deviceInfoContainer,
          deviceListCheck, deviceListClaimLayout, deviceListDeviceBatteryIcon,
          deviceListDeviceChannel, deviceListDeviceClaimIcon, deviceListDeviceClaimStatusText,
          deviceListDeviceGuid, deviceListDeviceGuidLabel, deviceListDeviceId,
          deviceListDeviceIdLabel, deviceListDeviceModifiedIcon, deviceListDeviceName,
          deviceListDeviceProgress, deviceListDeviceSignalIcon, deviceListDeviceTypeIcon,
          deviceListItem);
    }
    // Reached only through a break, with id holding the first id that failed. getResourceName
    // turns it into the full package:type/entry name, so if the check box is missing the message
    // ends in id/device_list_check rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // An exception is thrown rather than null returned, so callers never receive a partly bound
    // instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
