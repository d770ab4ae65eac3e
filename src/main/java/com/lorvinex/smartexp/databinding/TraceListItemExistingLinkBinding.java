/*
 * View binding for a trace list row that shows an existing link between two ends. The row has a
 * "from" side and a "to" side, and each side has an arrow icon, an info block, and LQI and RSSI
 * text views with their labels. A separator view and a link info layout sit alongside them. bind
 * searches the root for fourteen children in a fixed order, stopping at the first one that is
 * absent and throwing a NullPointerException with its resource name. The root ConstraintLayout
 * also fills traceListItemExistingLink, so both refer to the same object. inflate inflates
 * R.layout.trace_list_item_existing_link, optionally attaches the root to a parent, and then calls
 * bind.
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

public final class TraceListItemExistingLinkBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The "from" side group: this arrow, its info block, and the LQI and RSSI values with their
   * label text views.
   */
  @NonNull
  public final AppCompatImageView traceFromArrow;

  @NonNull
  public final ConstraintLayout traceFromInfoBlock;

  @NonNull
  public final AppCompatTextView traceListFromLqi;

  @NonNull
  public final AppCompatTextView traceListFromLqiLabel;

  @NonNull
  public final AppCompatTextView traceListFromRssi;

  @NonNull
  public final AppCompatTextView traceListFromRssiLabel;

  /**
   * Refers to the same view as rootView. It is taken from the root rather than found by id.
   */
  @NonNull
  public final ConstraintLayout traceListItemExistingLink;

  @NonNull
  public final ConstraintLayout traceListLinkInfoLayout;

  /**
   * The "to" side group mirrors the "from" fields: LQI and RSSI values, their labels, an arrow and
   * an info block.
   */
  @NonNull
  public final AppCompatTextView traceListToLqi;

  @NonNull
  public final AppCompatTextView traceListToLqiLabel;

  @NonNull
  public final AppCompatTextView traceListToRssi;

  @NonNull
  public final AppCompatTextView traceListToRssiLabel;

  /**
   * Held as a plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View traceSeparator;

  @NonNull
  public final AppCompatImageView traceToArrow;

  @NonNull
  public final ConstraintLayout traceToInfoBlock;

  /**
   * Parameters follow the same order as the fields. bind passes them positionally, so reordering
   * here requires the same change at the constructor call.
   */
  private TraceListItemExistingLinkBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView traceFromArrow,
      @NonNull ConstraintLayout traceFromInfoBlock,
      @NonNull AppCompatTextView traceListFromLqi,
      @NonNull AppCompatTextView traceListFromLqiLabel,
      @NonNull AppCompatTextView traceListFromRssi,
      @NonNull AppCompatTextView traceListFromRssiLabel,
      @NonNull ConstraintLayout traceListItemExistingLink,
      @NonNull ConstraintLayout traceListLinkInfoLayout,
      @NonNull AppCompatTextView traceListToLqi, @NonNull AppCompatTextView traceListToLqiLabel,
      @NonNull AppCompatTextView traceListToRssi,
      @NonNull AppCompatTextView traceListToRssiLabel, @NonNull View traceSeparator,
      @NonNull AppCompatImageView traceToArrow,
      @NonNull ConstraintLayout traceToInfoBlock) {
    this.rootView = rootView;
    this.traceFromArrow = traceFromArrow;
    this.traceFromInfoBlock = traceFromInfoBlock;
    this.traceListFromLqi = traceListFromLqi;
    this.traceListFromLqiLabel = traceListFromLqiLabel;
    this.traceListFromRssi = traceListFromRssi;
    this.traceListFromRssiLabel = traceListFromRssiLabel;
    this.traceListItemExistingLink = traceListItemExistingLink;
    this.traceListLinkInfoLayout = traceListLinkInfoLayout;
    this.traceListToLqi = traceListToLqi;
    this.traceListToLqiLabel = traceListToLqiLabel;
    this.traceListToRssi = traceListToRssi;
    this.traceListToRssiLabel = traceListToRssiLabel;
    this.traceSeparator = traceSeparator;
    this.traceToArrow = traceToArrow;
    this.traceToInfoBlock = traceToInfoBlock;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TraceListItemExistingLinkBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached row that is not added to any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TraceListItemExistingLinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false, so the returned view is the layout root that bind expects. Any attaching
    // happens afterwards.
    View root = inflater.inflate(R.layout.trace_list_item_existing_link, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TraceListItemExistingLinkBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with id holding that view's ID.
    int id;
    // id is reassigned before every lookup, so when a break fires it holds the id of the view just
    // searched for. For example, if everything through trace_list_from_rssi_label is found but
    // trace_list_link_info_layout is absent, the error names trace_list_link_info_layout.
    missingId: {
      id = R.id.trace_from_arrow;
      AppCompatImageView traceFromArrow = ViewBindings.findChildViewById(rootView, id);
      if (traceFromArrow == null) {
        break missingId;
      }

      id = R.id.trace_from_info_block;
      ConstraintLayout traceFromInfoBlock = ViewBindings.findChildViewById(rootView, id);
      if (traceFromInfoBlock == null) {
        break missingId;
      }

      id = R.id.trace_list_from_lqi;
      AppCompatTextView traceListFromLqi = ViewBindings.findChildViewById(rootView, id);
      if (traceListFromLqi == null) {
        break missingId;
      }

      id = R.id.trace_list_from_lqi_label;
      AppCompatTextView traceListFromLqiLabel = ViewBindings.findChildViewById(rootView, id);
      if (traceListFromLqiLabel == null) {
        break missingId;
      }

      // The "from" value and label lookups run before any "to" lookups, so a row missing views on
      // both sides reports a "from" view first.
      id = R.id.trace_list_from_rssi;
      AppCompatTextView traceListFromRssi = ViewBindings.findChildViewById(rootView, id);
      if (traceListFromRssi == null) {
        break missingId;
      }

      id = R.id.trace_list_from_rssi_label;
      AppCompatTextView traceListFromRssiLabel = ViewBindings.findChildViewById(rootView, id);
      if (traceListFromRssiLabel == null) {
        break missingId;
      }

      // Set from the root by cast in the middle of the sequence. It performs no search, so it
      // cannot cause a break, but a root that is not a ConstraintLayout throws ClassCastException
      // here before the remaining lookups.
      ConstraintLayout traceListItemExistingLink = (ConstraintLayout) rootView;

      id = R.id.trace_list_link_info_layout;
      ConstraintLayout traceListLinkInfoLayout = ViewBindings.findChildViewById(rootView, id);
      if (traceListLinkInfoLayout == null) {
        break missingId;
      }

      id = R.id.trace_list_to_lqi;
      AppCompatTextView traceListToLqi = ViewBindings.findChildViewById(rootView, id);
      if (traceListToLqi == null) {
        break missingId;
      }

      id = R.id.trace_list_to_lqi_label;
      AppCompatTextView traceListToLqiLabel = ViewBindings.findChildViewById(rootView, id);
      if (traceListToLqiLabel == null) {
        break missingId;
      }

      id = R.id.trace_list_to_rssi;
      AppCompatTextView traceListToRssi = ViewBindings.findChildViewById(rootView, id);
      if (traceListToRssi == null) {
        break missingId;
      }

      id = R.id.trace_list_to_rssi_label;
      AppCompatTextView traceListToRssiLabel = ViewBindings.findChildViewById(rootView, id);
      if (traceListToRssiLabel == null) {
        break missingId;
      }

      // The separator is found as a plain View, so any view type with this id satisfies the
      // lookup.
      id = R.id.trace_separator;
      View traceSeparator = ViewBindings.findChildViewById(rootView, id);
      if (traceSeparator == null) {
        break missingId;
      }

      id = R.id.trace_to_arrow;
      AppCompatImageView traceToArrow = ViewBindings.findChildViewById(rootView, id);
      if (traceToArrow == null) {
        break missingId;
      }

      // This is the last lookup. Passing it means all fourteen children were found and the binding
      // can be built.
      id = R.id.trace_to_info_block;
      ConstraintLayout traceToInfoBlock = ViewBindings.findChildViewById(rootView, id);
      if (traceToInfoBlock == null) {
        break missingId;
      }

      // The root is cast a second time for the rootView argument; it is the same object already
      // held in traceListItemExistingLink.
      return new TraceListItemExistingLinkBinding((ConstraintLayout) rootView, traceFromArrow,
          traceFromInfoBlock, traceListFromLqi, traceListFromLqiLabel, traceListFromRssi,
          traceListFromRssiLabel, traceListItemExistingLink, traceListLinkInfoLayout,
          traceListToLqi, traceListToLqiLabel, traceListToRssi, traceListToRssiLabel,
          traceSeparator, traceToArrow, traceToInfoBlock);
    }
    // Reached only by a break, so id names the first view, in lookup order, that the root did not
    // contain.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
