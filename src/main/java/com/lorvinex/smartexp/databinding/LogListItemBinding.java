/*
 * Binds a log row layout: a LinearLayout root with one text view for the entry. bind finds the
 * text child and then exposes the root twice, once through getRoot and once as logEntryLayout.
 * Both names refer to the same object.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;

public final class LogListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatTextView logEntry;

  @NonNull
  public final LinearLayout logEntryLayout;

  private LogListItemBinding(@NonNull LinearLayout rootView, @NonNull AppCompatTextView logEntry,
      @NonNull LinearLayout logEntryLayout) {
    this.rootView = rootView;
    this.logEntry = logEntry;
    this.logEntryLayout = logEntryLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LogListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LogListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation does not attach here. addView below does, and it needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.log_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LogListItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Only log_entry is looked up. The layout field is not searched for because it is the root
      // view itself.
      id = R.id.log_entry;
      AppCompatTextView logEntry = ViewBindings.findChildViewById(rootView, id);
      if (logEntry == null) {
        break missingId;
      }

      // Same object as rootView. The cast throws ClassCastException if the root is not a
      // LinearLayout.
      LinearLayout logEntryLayout = (LinearLayout) rootView;

      return new LogListItemBinding((LinearLayout) rootView, logEntry, logEntryLayout);
    }
    // Reachable only when log_entry is absent, so the message always names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
