/*
 * View binding for the trace list screen. Its RelativeLayout root holds a RecyclerView, a toggle
 * MaterialButton, a stats text view and a title ConstraintLayout. inflate inflates
 * R.layout.trace_list, optionally attaches it, and hands the root to bind. bind looks up the four
 * children in a fixed order, returns a binding holding them, and stops at the first child that is
 * absent.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;
import com.google.android.material.button.MaterialButton;

public final class TraceListBinding implements ViewBinding {
  /**
   * Private and reached through getRoot, which returns the RelativeLayout type.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final MaterialButton toggleTrace;

  @NonNull
  public final AppCompatTextView traceStats;

  @NonNull
  public final ConstraintLayout traceTitle;

  private TraceListBinding(@NonNull RelativeLayout rootView, @NonNull RecyclerView list,
      @NonNull MaterialButton toggleTrace, @NonNull AppCompatTextView traceStats,
      @NonNull ConstraintLayout traceTitle) {
    this.rootView = rootView;
    this.list = list;
    this.toggleTrace = toggleTrace;
    this.traceStats = traceStats;
    this.traceTitle = traceTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TraceListBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a root that is not attached to any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TraceListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps the returned view equal to the layout root, which
    // bind needs.
    View root = inflater.inflate(R.layout.trace_list, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TraceListBinding bind(@NonNull View rootView) {
    // On a missing view, breaks out with id holding that view's ID.
    int id;
    // Each step assigns id before its lookup, so a break leaves id holding the view that failed.
    // For example, if list is found but toggle_trace is absent, id equals R.id.toggle_trace and
    // the message names that view.
    missingId: {
      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.toggle_trace;
      MaterialButton toggleTrace = ViewBindings.findChildViewById(rootView, id);
      if (toggleTrace == null) {
        break missingId;
      }

      id = R.id.trace_stats;
      AppCompatTextView traceStats = ViewBindings.findChildViewById(rootView, id);
      if (traceStats == null) {
        break missingId;
      }

      id = R.id.trace_title;
      ConstraintLayout traceTitle = ViewBindings.findChildViewById(rootView, id);
      if (traceTitle == null) {
        break missingId;
      }

      // The cast requires the root to be a RelativeLayout; any other type throws
      // ClassCastException.
      return new TraceListBinding((RelativeLayout) rootView, list, toggleTrace, traceStats,
          traceTitle);
    }
    // Reached only through a break, so id names the first missing view in lookup order.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
