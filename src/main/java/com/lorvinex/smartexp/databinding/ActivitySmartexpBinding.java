/*
 * Wraps the activity_smartexp layout. It either inflates the layout or takes an already inflated
 * root, finds six LinearLayout containers by id, and keeps them in final fields alongside the
 * CoordinatorLayout root. Both inflate overloads end in bind, and bind is the only caller of the
 * private constructor, so an instance exists only when every view was found.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;

public final class ActivitySmartexpBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout alarmFragmentSpace;

  @NonNull
  public final LinearLayout bottomFragmentSpace;

  @NonNull
  public final LinearLayout deviceInfoFragmentSpace;

  @NonNull
  public final LinearLayout imageFragmentSpace;

  @NonNull
  public final LinearLayout interactFragmentSpace;

  @NonNull
  public final LinearLayout topFragmentSpace;

  /**
   * This is private, so instances come only from bind, after each of the six lookups has returned
   * a view.
   */
  private ActivitySmartexpBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout alarmFragmentSpace, @NonNull LinearLayout bottomFragmentSpace,
      @NonNull LinearLayout deviceInfoFragmentSpace, @NonNull LinearLayout imageFragmentSpace,
      @NonNull LinearLayout interactFragmentSpace, @NonNull LinearLayout topFragmentSpace) {
    this.rootView = rootView;
    this.alarmFragmentSpace = alarmFragmentSpace;
    this.bottomFragmentSpace = bottomFragmentSpace;
    this.deviceInfoFragmentSpace = deviceInfoFragmentSpace;
    this.imageFragmentSpace = imageFragmentSpace;
    this.interactFragmentSpace = interactFragmentSpace;
    this.topFragmentSpace = topFragmentSpace;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySmartexpBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is not attached and gets no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySmartexpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach false, because inflating with attach true would return the
    // parent instead of the layout's own root; attaching is done by hand below.
    View root = inflater.inflate(R.layout.activity_smartexp, parent, false);
    if (attachToParent) {
      // When attachToParent is true the parent must be non-null, otherwise this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySmartexpBinding bind(@NonNull View rootView) {
    // Leaving the block means the view with the current id is missing.
    int id;
    // Lookups run in the order the fields are declared, so if several views are missing, id holds
    // the first of them.
    missingId: {
      id = R.id.alarm_fragment_space;
      LinearLayout alarmFragmentSpace = ViewBindings.findChildViewById(rootView, id);
      if (alarmFragmentSpace == null) {
        break missingId;
      }

      id = R.id.bottom_fragment_space;
      LinearLayout bottomFragmentSpace = ViewBindings.findChildViewById(rootView, id);
      if (bottomFragmentSpace == null) {
        break missingId;
      }

      id = R.id.device_info_fragment_space;
      LinearLayout deviceInfoFragmentSpace = ViewBindings.findChildViewById(rootView, id);
      if (deviceInfoFragmentSpace == null) {
        break missingId;
      }

      id = R.id.image_fragment_space;
      LinearLayout imageFragmentSpace = ViewBindings.findChildViewById(rootView, id);
      if (imageFragmentSpace == null) {
        break missingId;
      }

      id = R.id.interact_fragment_space;
      LinearLayout interactFragmentSpace = ViewBindings.findChildViewById(rootView, id);
      if (interactFragmentSpace == null) {
        break missingId;
      }

      id = R.id.top_fragment_space;
      LinearLayout topFragmentSpace = ViewBindings.findChildViewById(rootView, id);
      if (topFragmentSpace == null) {
        break missingId;
      }

      // The cast expects the layout root to be a CoordinatorLayout; any other root type fails here
      // with ClassCastException.
      return new ActivitySmartexpBinding((CoordinatorLayout) rootView, alarmFragmentSpace,
          bottomFragmentSpace, deviceInfoFragmentSpace, imageFragmentSpace, interactFragmentSpace,
          topFragmentSpace);
    }
    // getResourceName turns the numeric id into its resource name for the message, and the
    // NullPointerException below is how a missing view is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
