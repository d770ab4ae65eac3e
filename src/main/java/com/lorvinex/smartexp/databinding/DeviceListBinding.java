/*
 * Holds typed references to the eleven views of R.layout.device_list under a RelativeLayout root.
 * inflate inflates that layout, may add it to a parent, and hands the root to bind; bind can also
 * be called on an existing root. bind checks the IDs in a fixed order from compose_view to
 * verifying_status and throws on the first one missing, so every public field of a returned
 * instance is set.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.compose.ui.platform.ComposeView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;
import com.google.android.material.button.MaterialButton;

public final class DeviceListBinding implements ViewBinding {
  /**
   * Typed RelativeLayout because bind casts the view it receives to that class before building the
   * instance.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ComposeView composeView;

  @NonNull
  public final MaterialButton deviceListClaimButton;

  @NonNull
  public final AppCompatImageView deviceListEmptyIcon;

  @NonNull
  public final LinearLayout deviceListEmptyState;

  @NonNull
  public final AppCompatTextView deviceListEmptySubtitle;

  @NonNull
  public final AppCompatTextView deviceListEmptyTitle;

  @NonNull
  public final MaterialButton deviceListToggleScan;

  @NonNull
  public final ConstraintLayout deviceListVerifyingBar;

  /**
   * Only the RecyclerView reference is held; this class sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView list;

  @NonNull
  public final ProgressBar verifyingProgress;

  @NonNull
  public final AppCompatTextView verifyingStatus;

  /**
   * The constructor is private and reached only from bind, after all eleven lookups have returned
   * non-null views in this argument order.
   */
  private DeviceListBinding(@NonNull RelativeLayout rootView, @NonNull ComposeView composeView,
      @NonNull MaterialButton deviceListClaimButton,
      @NonNull AppCompatImageView deviceListEmptyIcon,
      @NonNull LinearLayout deviceListEmptyState,
      @NonNull AppCompatTextView deviceListEmptySubtitle,
      @NonNull AppCompatTextView deviceListEmptyTitle, @NonNull MaterialButton deviceListToggleScan,
      @NonNull ConstraintLayout deviceListVerifyingBar, @NonNull RecyclerView list,
      @NonNull ProgressBar verifyingProgress, @NonNull AppCompatTextView verifyingStatus) {
    this.rootView = rootView;
    this.composeView = composeView;
    this.deviceListClaimButton = deviceListClaimButton;
    this.deviceListEmptyIcon = deviceListEmptyIcon;
    this.deviceListEmptyState = deviceListEmptyState;
    this.deviceListEmptySubtitle = deviceListEmptySubtitle;
    this.deviceListEmptyTitle = deviceListEmptyTitle;
    this.deviceListToggleScan = deviceListToggleScan;
    this.deviceListVerifyingBar = deviceListVerifyingBar;
    this.list = list;
    this.verifyingProgress = verifyingProgress;
    this.verifyingStatus = verifyingStatus;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is inflated with attachToRoot false, so parent only supplies layout params.
   * attachToParent as true needs a non-null parent, because addView is called on it.
   */
  @NonNull
  public static DeviceListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.device_list, parent, false);
    // The view is added before bind runs, so a missing ID throws after root is already in parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceListBinding bind(@NonNull View rootView) {
    // The first view that is not found breaks out and is reported by its resource name.
    int id;
    missingId: {
      // id always holds the ID being checked, so the throw can name it. If compose_view is absent,
      // the very first lookup breaks out and the message names compose_view, with no other view
      // checked.
      id = R.id.compose_view;
      ComposeView composeView = ViewBindings.findChildViewById(rootView, id);
      if (composeView == null) {
        break missingId;
      }

      id = R.id.device_list_claim_button;
      MaterialButton deviceListClaimButton = ViewBindings.findChildViewById(rootView, id);
      if (deviceListClaimButton == null) {
        break missingId;
      }

      id = R.id.device_list_empty_icon;
      AppCompatImageView deviceListEmptyIcon = ViewBindings.findChildViewById(rootView, id);
      if (deviceListEmptyIcon == null) {
        break missingId;
      }

      id = R.id.device_list_empty_state;
      LinearLayout deviceListEmptyState = ViewBindings.findChildViewById(rootView, id);
      if (deviceListEmptyState == null) {
        break missingId;
      }

      id = R.id.device_list_empty_subtitle;
      AppCompatTextView deviceListEmptySubtitle = ViewBindings.findChildViewById(rootView, id);
      if (deviceListEmptySubtitle == null) {
        break missingId;
      }

      id = R.id.device_list_empty_title;
      AppCompatTextView deviceListEmptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (deviceListEmptyTitle == null) {
        break missingId;
      }

      id = R.id.device_list_toggle_scan;
      MaterialButton deviceListToggleScan = ViewBindings.findChildViewById(rootView, id);
      if (deviceListToggleScan == null) {
        break missingId;
      }

      id = R.id.deviceListVerifyingBar;
      ConstraintLayout deviceListVerifyingBar = ViewBindings.findChildViewById(rootView, id);
      if (deviceListVerifyingBar == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.verifying_progress;
      ProgressBar verifyingProgress = ViewBindings.findChildViewById(rootView, id);
      if (verifyingProgress == null) {
        break missingId;
      }

      id = R.id.verifying_status;
      AppCompatTextView verifyingStatus = ViewBindings.findChildViewById(rootView, id);
      if (verifyingStatus == null) {
        break missingId;
      }

      // Reached only if no lookup broke out of the block. The root is cast here, so a missing ID
      // is reported before a wrong root type.
      return new DeviceListBinding((RelativeLayout) rootView, composeView, deviceListClaimButton,
          deviceListEmptyIcon, deviceListEmptyState, deviceListEmptySubtitle, deviceListEmptyTitle,
          deviceListToggleScan, deviceListVerifyingBar, list, verifyingProgress, verifyingStatus);
    }
    // The ID left in id by the failed lookup is turned into its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
