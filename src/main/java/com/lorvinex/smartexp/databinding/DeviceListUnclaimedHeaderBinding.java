/*
 * Binds the three required children of the device_list_unclaimed_header layout, whose root is a
 * ConstraintLayout, to typed fields. inflate creates the layout and passes the root to bind. bind
 * finds each child by id and, rather than returning a partial binding, throws naming the first id
 * it could not find.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;

public final class DeviceListUnclaimedHeaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView deviceListSelectAll;

  @NonNull
  public final AppCompatTextView deviceListUnclaimedTitle;

  /**
   * Typed as a plain View, so bind accepts any view class found under title_separator.
   */
  @NonNull
  public final View titleSeparator;

  private DeviceListUnclaimedHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView deviceListSelectAll,
      @NonNull AppCompatTextView deviceListUnclaimedTitle, @NonNull View titleSeparator) {
    this.rootView = rootView;
    this.deviceListSelectAll = deviceListSelectAll;
    this.deviceListUnclaimedTitle = deviceListUnclaimedTitle;
    this.titleSeparator = titleSeparator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceListUnclaimedHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceListUnclaimedHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; parent only shapes the layout parameters. addView below
    // does the attaching, and that requires a non-null parent.
    View root = inflater.inflate(R.layout.device_list_unclaimed_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceListUnclaimedHeaderBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      id = R.id.device_list_select_all;
      // The TextView type is inferred from this variable, so a view under this id that is not a
      // TextView fails the assignment with ClassCastException instead of giving null.
      TextView deviceListSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (deviceListSelectAll == null) {
        break missingId;
      }

      id = R.id.device_list_unclaimed_title;
      AppCompatTextView deviceListUnclaimedTitle = ViewBindings.findChildViewById(rootView, id);
      if (deviceListUnclaimedTitle == null) {
        break missingId;
      }

      id = R.id.title_separator;
      View titleSeparator = ViewBindings.findChildViewById(rootView, id);
      if (titleSeparator == null) {
        break missingId;
      }

      // Casting the root throws ClassCastException if bind is handed a view whose root is not a
      // ConstraintLayout.
      return new DeviceListUnclaimedHeaderBinding((ConstraintLayout) rootView, deviceListSelectAll,
          deviceListUnclaimedTitle, titleSeparator);
    }
    // id still holds whichever of the three lookups failed, for example R.id.title_separator when
    // only the separator is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
