/*
 * Binds the R.layout.device_list_header layout, whose root is exposed both through getRoot and as
 * deviceListTitle, plus two child views. bind casts the root first, then looks up title and
 * title_separatorForTop, and throws on the first one missing.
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

public final class DeviceListHeaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout deviceListTitle;

  @NonNull
  public final AppCompatTextView title;

  @NonNull
  public final View titleSeparatorForTop;

  private DeviceListHeaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout deviceListTitle, @NonNull AppCompatTextView title,
      @NonNull View titleSeparatorForTop) {
    this.rootView = rootView;
    this.deviceListTitle = deviceListTitle;
    this.title = title;
    this.titleSeparatorForTop = titleSeparatorForTop;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceListHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceListHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.device_list_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceListHeaderBinding bind(@NonNull View rootView) {
    // The first view that is not found breaks out and is reported by its resource name.
    int id;
    missingId: {
      // The root itself fills deviceListTitle instead of a lookup. This cast therefore runs before
      // any ID check, and a root that is not a ConstraintLayout throws ClassCastException even
      // when both children exist.
      ConstraintLayout deviceListTitle = (ConstraintLayout) rootView;

      id = R.id.title;
      AppCompatTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only after title was found. If this lookup fails, id already holds
      // title_separatorForTop for the error message.
      id = R.id.title_separatorForTop;
      View titleSeparatorForTop = ViewBindings.findChildViewById(rootView, id);
      if (titleSeparatorForTop == null) {
        break missingId;
      }

      // rootView is passed twice, as the private root and as deviceListTitle, so both refer to the
      // same view.
      return new DeviceListHeaderBinding((ConstraintLayout) rootView, deviceListTitle, title,
          titleSeparatorForTop);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
