/*
 * Binds the views of the R.layout.device_info layout to typed final fields, so callers reach each
 * widget without doing their own lookups. A caller either uses one of the two inflate methods,
 * which both end in bind, or passes an already inflated root straight to bind. bind looks up
 * twenty-six views by resource ID in a fixed order. It stops and throws at the first one it cannot
 * find, so a returned instance never holds a null field. The root view is kept privately and read
 * through getRoot.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class DeviceInfoBinding implements ViewBinding {
  /**
   * The root is private, so it is read only through getRoot. It is typed ConstraintLayout because
   * bind casts the view it receives to that class.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView deviceBatteryImage;

  @NonNull
  public final ConstraintLayout deviceBatteryLayout;

  @NonNull
  public final AppCompatTextView deviceBatteryText;

  @NonNull
  public final AppCompatTextView deviceBearingLabel;

  @NonNull
  public final ConstraintLayout deviceBearingLayout;

  @NonNull
  public final AppCompatTextView deviceBearingText;

  @NonNull
  public final AppCompatTextView deviceGuidLabel;

  @NonNull
  public final ConstraintLayout deviceGuidLayout;

  @NonNull
  public final AppCompatTextView deviceGuidText;

  @NonNull
  public final AppCompatTextView deviceIdLabel;

  @NonNull
  public final ConstraintLayout deviceIdLayout;

  @NonNull
  public final AppCompatTextView deviceIdText;

  @NonNull
  public final AppCompatImageButton deviceLocationEditButton;

  @NonNull
  public final AppCompatTextView deviceLocationLabel;

  @NonNull
  public final ConstraintLayout deviceLocationLayout;

  @NonNull
  public final AppCompatTextView deviceLocationText;

  @NonNull
  public final FlexboxLayout deviceMetaLayout;

  @NonNull
  public final TextInputEditText deviceNameEdit;

  @NonNull
  public final TextInputLayout deviceNameEditLayout;

  /**
   * Typed as plain View, so callers get only the View API here, and bind accepts a view of any
   * class under this ID.
   */
  @NonNull
  public final View devicePositionLayout;

  @NonNull
  public final AppCompatImageView deviceSignalImage;

  @NonNull
  public final ConstraintLayout deviceSignalLayout;

  @NonNull
  public final AppCompatTextView deviceSignalText;

  @NonNull
  public final AppCompatImageView deviceTypeImage;

  @NonNull
  public final ConstraintLayout deviceTypeLayout;

  @NonNull
  public final AppCompatTextView deviceTypeText;

  /**
   * The constructor is private, so bind is the only way to build an instance. The arguments come
   * in the order bind looks them up, and bind has already checked each one for null.
   */
  private DeviceInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView deviceBatteryImage, @NonNull ConstraintLayout deviceBatteryLayout,
      @NonNull AppCompatTextView deviceBatteryText, @NonNull AppCompatTextView deviceBearingLabel,
      @NonNull ConstraintLayout deviceBearingLayout,
      @NonNull AppCompatTextView deviceBearingText, @NonNull AppCompatTextView deviceGuidLabel,
      @NonNull ConstraintLayout deviceGuidLayout, @NonNull AppCompatTextView deviceGuidText,
      @NonNull AppCompatTextView deviceIdLabel, @NonNull ConstraintLayout deviceIdLayout,
      @NonNull AppCompatTextView deviceIdText,
      @NonNull AppCompatImageButton deviceLocationEditButton,
      @NonNull AppCompatTextView deviceLocationLabel,
      @NonNull ConstraintLayout deviceLocationLayout,
      @NonNull AppCompatTextView deviceLocationText, @NonNull FlexboxLayout deviceMetaLayout,
      @NonNull TextInputEditText deviceNameEdit, @NonNull TextInputLayout deviceNameEditLayout,
      @NonNull View devicePositionLayout, @NonNull AppCompatImageView deviceSignalImage,
      @NonNull ConstraintLayout deviceSignalLayout, @NonNull AppCompatTextView deviceSignalText,
      @NonNull AppCompatImageView deviceTypeImage, @NonNull ConstraintLayout deviceTypeLayout,
      @NonNull AppCompatTextView deviceTypeText) {
    this.rootView = rootView;
    this.deviceBatteryImage = deviceBatteryImage;
    this.deviceBatteryLayout = deviceBatteryLayout;
    this.deviceBatteryText = deviceBatteryText;
    this.deviceBearingLabel = deviceBearingLabel;
    this.deviceBearingLayout = deviceBearingLayout;
    this.deviceBearingText = deviceBearingText;
    this.deviceGuidLabel = deviceGuidLabel;
    this.deviceGuidLayout = deviceGuidLayout;
    this.deviceGuidText = deviceGuidText;
    this.deviceIdLabel = deviceIdLabel;
    this.deviceIdLayout = deviceIdLayout;
    this.deviceIdText = deviceIdText;
    this.deviceLocationEditButton = deviceLocationEditButton;
    this.deviceLocationLabel = deviceLocationLabel;
    this.deviceLocationLayout = deviceLocationLayout;
    this.deviceLocationText = deviceLocationText;
    this.deviceMetaLayout = deviceMetaLayout;
    this.deviceNameEdit = deviceNameEdit;
    this.deviceNameEditLayout = deviceNameEditLayout;
    this.devicePositionLayout = devicePositionLayout;
    this.deviceSignalImage = deviceSignalImage;
    this.deviceSignalLayout = deviceSignalLayout;
    this.deviceSignalText = deviceSignalText;
    this.deviceTypeImage = deviceTypeImage;
    this.deviceTypeLayout = deviceTypeLayout;
    this.deviceTypeText = deviceTypeText;
  }

  /**
   * Returns the same view that was passed to bind; when the binding came from inflate, that is the
   * freshly inflated layout root.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent and no attach, so the root's layout params from the XML are not applied by
   * any parent. The caller must add getRoot to a hierarchy itself.
   */
  @NonNull
  public static DeviceInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing attachToParent as true requires a non-null parent, because parent.addView is then
   * called on it directly.
   */
  @NonNull
  public static DeviceInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the returned view is the layout's own root and not
    // parent. A given parent only supplies layout params for that root.
    View root = inflater.inflate(R.layout.device_info, parent, false);
    // Attaching is done by addView rather than through inflate, so root stays the layout's root
    // and can be handed to bind unchanged.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a view is missing it throws with the root already added to
    // parent.
    return bind(root);
  }

  /**
   * rootView must be the inflated device_info root and must be a ConstraintLayout, or the cast
   * before the constructor call throws ClassCastException. Every one of the twenty-six IDs must
   * also be found below it.
   */
  @NonNull
  public static DeviceInfoBinding bind(@NonNull View rootView) {
    // The first view that is not found breaks out and is reported by its resource name.
    int id;
    // Each failed lookup breaks out of this labeled block to the throw below. The constructor call
    // at its end is reached only when every lookup returned a view.
    missingId: {
      // id is assigned before each lookup so that, after a break, it still holds the ID that
      // failed. For example, if device_battery_text is absent, the first two lookups succeed and
      // id is left at R.id.device_battery_text.
      id = R.id.device_battery_image;
      // The generic result is cast to the local's type on assignment. A view found under this ID
      // but of another class therefore throws ClassCastException instead of breaking out.
      AppCompatImageView deviceBatteryImage = ViewBindings.findChildViewById(rootView, id);
      if (deviceBatteryImage == null) {
        break missingId;
      }

      id = R.id.device_battery_layout;
      ConstraintLayout deviceBatteryLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceBatteryLayout == null) {
        break missingId;
      }

      id = R.id.device_battery_text;
      AppCompatTextView deviceBatteryText = ViewBindings.findChildViewById(rootView, id);
      if (deviceBatteryText == null) {
        break missingId;
      }

      id = R.id.device_bearing_label;
      AppCompatTextView deviceBearingLabel = ViewBindings.findChildViewById(rootView, id);
      if (deviceBearingLabel == null) {
        break missingId;
      }

      id = R.id.device_bearing_layout;
      ConstraintLayout deviceBearingLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceBearingLayout == null) {
        break missingId;
      }

      id = R.id.device_bearing_text;
      AppCompatTextView deviceBearingText = ViewBindings.findChildViewById(rootView, id);
      if (deviceBearingText == null) {
        break missingId;
      }

      id = R.id.device_guid_label;
      AppCompatTextView deviceGuidLabel = ViewBindings.findChildViewById(rootView, id);
      if (deviceGuidLabel == null) {
        break missingId;
      }

      id = R.id.device_guid_layout;
      ConstraintLayout deviceGuidLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceGuidLayout == null) {
        break missingId;
      }

      id = R.id.device_guid_text;
      AppCompatTextView deviceGuidText = ViewBindings.findChildViewById(rootView, id);
      if (deviceGuidText == null) {
        break missingId;
      }

      id = R.id.device_id_label;
      AppCompatTextView deviceIdLabel = ViewBindings.findChildViewById(rootView, id);
      if (deviceIdLabel == null) {
        break missingId;
      }

      id = R.id.device_id_layout;
      ConstraintLayout deviceIdLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceIdLayout == null) {
        break missingId;
      }

      id = R.id.device_id_text;
      AppCompatTextView deviceIdText = ViewBindings.findChildViewById(rootView, id);
      if (deviceIdText == null) {
        break missingId;
      }

      id = R.id.device_location_edit_button;
      AppCompatImageButton deviceLocationEditButton = ViewBindings.findChildViewById(rootView, id);
      if (deviceLocationEditButton == null) {
        break missingId;
      }

      id = R.id.device_location_label;
      AppCompatTextView deviceLocationLabel = ViewBindings.findChildViewById(rootView, id);
      if (deviceLocationLabel == null) {
        break missingId;
      }

      id = R.id.device_location_layout;
      ConstraintLayout deviceLocationLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceLocationLayout == null) {
        break missingId;
      }

      id = R.id.device_location_text;
      AppCompatTextView deviceLocationText = ViewBindings.findChildViewById(rootView, id);
      if (deviceLocationText == null) {
        break missingId;
      }

      id = R.id.device_meta_layout;
      FlexboxLayout deviceMetaLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceMetaLayout == null) {
        break missingId;
      }

      id = R.id.device_name_edit;
      TextInputEditText deviceNameEdit = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameEdit == null) {
        break missingId;
      }

      id = R.id.device_name_edit_layout;
      TextInputLayout deviceNameEditLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameEditLayout == null) {
        break missingId;
      }

      id = R.id.device_position_layout;
      View devicePositionLayout = ViewBindings.findChildViewById(rootView, id);
      if (devicePositionLayout == null) {
        break missingId;
      }

      id = R.id.device_signal_image;
      AppCompatImageView deviceSignalImage = ViewBindings.findChildViewById(rootView, id);
      if (deviceSignalImage == null) {
        break missingId;
      }

      id = R.id.device_signal_layout;
      ConstraintLayout deviceSignalLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceSignalLayout == null) {
        break missingId;
      }

      id = R.id.device_signal_text;
      AppCompatTextView deviceSignalText = ViewBindings.findChildViewById(rootView, id);
      if (deviceSignalText == null) {
        break missingId;
      }

      id = R.id.device_type_image;
      AppCompatImageView deviceTypeImage = ViewBindings.findChildViewById(rootView, id);
      if (deviceTypeImage == null) {
        break missingId;
      }

      id = R.id.device_type_layout;
      ConstraintLayout deviceTypeLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceTypeLayout == null) {
        break missingId;
      }

      id = R.id.device_type_text;
      AppCompatTextView deviceTypeText = ViewBindings.findChildViewById(rootView, id);
      if (deviceTypeText == null) {
        break missingId;
      }

      // The root is cast only here, after every lookup. A missing ID is therefore reported before
      // a wrong root type would be.
      return new DeviceInfoBinding((ConstraintLayout) rootView, deviceBatteryImage,
          deviceBatteryLayout, deviceBatteryText, deviceBearingLabel, deviceBearingLayout,
          deviceBearingText, deviceGuidLabel, deviceGuidLayout, deviceGuidText, deviceIdLabel,
          deviceIdLayout, deviceIdText, deviceLocationEditButton, deviceLocationLabel,
          deviceLocationLayout, deviceLocationText, deviceMetaLayout, deviceNameEdit,
          deviceNameEditLayout, devicePositionLayout, deviceSignalImage, deviceSignalLayout,
          deviceSignalText, deviceTypeImage, deviceTypeLayout, deviceTypeText);
    }
    // getResourceName turns the ID left in id by the failed lookup into its full resource name, so
    // the message names the missing view and not a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Nothing here catches this exception, so it propagates out of bind and out of either inflate
    // method that called it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
