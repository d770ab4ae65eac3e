/*
 * View binding for a device row in the trace list, rooted at a ConstraintLayout. bind looks up
 * four children in order: the device id text, its label, an info layout and a type icon. It stops
 * at the first one that is absent and throws with that view's resource name. traceListItemDevice
 * is the root view itself, so it and rootView hold the same object. inflate inflates
 * R.layout.trace_list_item_device, optionally attaches the root to a parent, and then calls bind.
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

public final class TraceListItemDeviceBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView traceListDeviceId;

  @NonNull
  public final AppCompatTextView traceListDeviceIdLabel;

  @NonNull
  public final ConstraintLayout traceListDeviceInfoLayout;

  @NonNull
  public final AppCompatImageView traceListDeviceTypeIcon;

  /**
   * Refers to the same view as rootView. No separate lookup fills it.
   */
  @NonNull
  public final ConstraintLayout traceListItemDevice;

  private TraceListItemDeviceBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView traceListDeviceId,
      @NonNull AppCompatTextView traceListDeviceIdLabel,
      @NonNull ConstraintLayout traceListDeviceInfoLayout,
      @NonNull AppCompatImageView traceListDeviceTypeIcon,
      @NonNull ConstraintLayout traceListItemDevice) {
    this.rootView = rootView;
    this.traceListDeviceId = traceListDeviceId;
    this.traceListDeviceIdLabel = traceListDeviceIdLabel;
    this.traceListDeviceInfoLayout = traceListDeviceInfoLayout;
    this.traceListDeviceTypeIcon = traceListDeviceTypeIcon;
    this.traceListItemDevice = traceListItemDevice;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TraceListItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached row. A list adapter usually inflates through the three-argument form
    // with its parent instead.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TraceListItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps the returned view equal to the row root, which bind
    // casts and stores.
    View root = inflater.inflate(R.layout.trace_list_item_device, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TraceListItemDeviceBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with id holding that view's ID.
    int id;
    // Lookups run in the order of the fields, and id is set before each one, so a break leaves id
    // naming the view that was not found.
    missingId: {
      id = R.id.trace_list_device_id;
      AppCompatTextView traceListDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (traceListDeviceId == null) {
        break missingId;
      }

      id = R.id.trace_list_device_id_label;
      AppCompatTextView traceListDeviceIdLabel = ViewBindings.findChildViewById(rootView, id);
      if (traceListDeviceIdLabel == null) {
        break missingId;
      }

      id = R.id.trace_list_device_info_layout;
      ConstraintLayout traceListDeviceInfoLayout = ViewBindings.findChildViewById(rootView, id);
      if (traceListDeviceInfoLayout == null) {
        break missingId;
      }

      id = R.id.trace_list_device_type_icon;
      AppCompatImageView traceListDeviceTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (traceListDeviceTypeIcon == null) {
        break missingId;
      }

      // Filled by casting the root rather than by searching, so this field can never be the cause
      // of a missing-id error. The cast throws ClassCastException if the root is not a
      // ConstraintLayout.
      ConstraintLayout traceListItemDevice = (ConstraintLayout) rootView;

      return new TraceListItemDeviceBinding((ConstraintLayout) rootView, traceListDeviceId,
          traceListDeviceIdLabel, traceListDeviceInfoLayout, traceListDeviceTypeIcon,
          traceListItemDevice);
    }
    // Turns the numeric id into its resource name. For example, a row without the type icon
    // reports the name for R.id.trace_list_device_type_icon.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
