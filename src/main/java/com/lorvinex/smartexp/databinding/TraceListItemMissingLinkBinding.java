/*
 * Binds the views of the missing-link trace list item layout to typed fields, so callers can reach
 * the two arrow images, the separator and the root ConstraintLayout without repeated lookups. Both
 * inflate overloads inflate the layout and pass the root to bind. bind resolves each child by ID
 * and builds the instance. If a child is missing, the lookup stops and throws a
 * NullPointerException that names the missing resource.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;

public final class TraceListItemMissingLinkBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView traceFromArrowRed;

  @NonNull
  public final ConstraintLayout traceListItemMissingLink;

  @NonNull
  public final View traceSeparator;

  @NonNull
  public final AppCompatImageView traceToArrowRed;

  /**
   * Private, so instances only come from bind, which has already confirmed that every view is
   * present.
   */
  private TraceListItemMissingLinkBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView traceFromArrowRed,
      @NonNull ConstraintLayout traceListItemMissingLink, @NonNull View traceSeparator,
      @NonNull AppCompatImageView traceToArrowRed) {
    this.rootView = rootView;
    this.traceFromArrowRed = traceFromArrowRed;
    this.traceListItemMissingLink = traceListItemMissingLink;
    this.traceSeparator = traceSeparator;
    this.traceToArrowRed = traceToArrowRed;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TraceListItemMissingLinkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TraceListItemMissingLinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false, so the parent only supplies layout parameters;
    // when attaching is requested, it happens separately through addView.
    View root = inflater.inflate(R.layout.trace_list_item_missing_link, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TraceListItemMissingLinkBinding bind(@NonNull View rootView) {
    // id holds the view currently looked up, so a missing one can be reported by name.
    int id;
    // Each failed lookup breaks out of this labeled block while id still holds the failing ID, so
    // the code after the block reports exactly that view. Reaching the return means all three
    // children were found.
    missingId: {
      id = R.id.trace_from_arrow_red;
      AppCompatImageView traceFromArrowRed = ViewBindings.findChildViewById(rootView, id);
      if (traceFromArrowRed == null) {
        break missingId;
      }

      // The root is itself the item's ConstraintLayout, so it is cast rather than looked up; a
      // root of any other type fails here with ClassCastException.
      ConstraintLayout traceListItemMissingLink = (ConstraintLayout) rootView;

      id = R.id.trace_separator;
      View traceSeparator = ViewBindings.findChildViewById(rootView, id);
      if (traceSeparator == null) {
        break missingId;
      }

      id = R.id.trace_to_arrow_red;
      AppCompatImageView traceToArrowRed = ViewBindings.findChildViewById(rootView, id);
      if (traceToArrowRed == null) {
        break missingId;
      }

      return new TraceListItemMissingLinkBinding((ConstraintLayout) rootView, traceFromArrowRed,
          traceListItemMissingLink, traceSeparator, traceToArrowRed);
    }
    // getResourceName turns the numeric ID into its resource name for the message, for example the
    // separator's name when trace_separator is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
