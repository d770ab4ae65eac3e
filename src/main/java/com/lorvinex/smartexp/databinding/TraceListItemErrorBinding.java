/*
 * View binding for an error row in the trace list, rooted at a ConstraintLayout with one label
 * text view. bind looks up the label by id and reuses the root view as traceListItemError. If the
 * label is absent, bind throws a NullPointerException carrying the label's resource name. inflate
 * inflates R.layout.trace_list_item_error and then binds it.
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

public final class TraceListItemErrorBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView traceListErrorLabel;

  /**
   * Refers to the same object as rootView.
   */
  @NonNull
  public final ConstraintLayout traceListItemError;

  private TraceListItemErrorBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatTextView traceListErrorLabel,
      @NonNull ConstraintLayout traceListItemError) {
    this.rootView = rootView;
    this.traceListErrorLabel = traceListErrorLabel;
    this.traceListItemError = traceListItemError;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TraceListItemErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TraceListItemErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here, and adding to the parent is done separately, so bind always receives
    // the layout's root.
    View root = inflater.inflate(R.layout.trace_list_item_error, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TraceListItemErrorBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with id holding that view's ID.
    int id;
    missingId: {
      // The label is the only lookup, so a missing-id error from this binding always names
      // trace_list_error_label.
      id = R.id.trace_list_error_label;
      AppCompatTextView traceListErrorLabel = ViewBindings.findChildViewById(rootView, id);
      if (traceListErrorLabel == null) {
        break missingId;
      }

      // Taken from the root by cast rather than by search. A root that is not a ConstraintLayout
      // throws ClassCastException.
      ConstraintLayout traceListItemError = (ConstraintLayout) rootView;

      return new TraceListItemErrorBinding((ConstraintLayout) rootView, traceListErrorLabel,
          traceListItemError);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
