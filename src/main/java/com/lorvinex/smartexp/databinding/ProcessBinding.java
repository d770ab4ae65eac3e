/*
 * Holds typed references to the views of the process layout: a cancel button, percent and status
 * text, a progress bar and their container. The inflate methods build the layout and pass it to
 * bind. bind looks up each required child by id and throws on the first one absent, so a
 * ProcessBinding exists only when all five child views were found.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;

public final class ProcessBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageButton processCancel;

  @NonNull
  public final AppCompatTextView processPercent;

  @NonNull
  public final ProgressBar processProgress;

  @NonNull
  public final ConstraintLayout processProgressLayout;

  @NonNull
  public final AppCompatTextView processStatus;

  /**
   * Private, so instances come only from bind after every view has been found.
   */
  private ProcessBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageButton processCancel, @NonNull AppCompatTextView processPercent,
      @NonNull ProgressBar processProgress, @NonNull ConstraintLayout processProgressLayout,
      @NonNull AppCompatTextView processStatus) {
    this.rootView = rootView;
    this.processCancel = processCancel;
    this.processPercent = processPercent;
    this.processProgress = processProgress;
    this.processProgressLayout = processProgressLayout;
    this.processStatus = processStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProcessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProcessBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates without attaching and adds the view afterwards when asked; parent must be non-null
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.process, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProcessBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets each failed lookup break out while id still holds the missing view's
    // id, which is then turned into a resource name for the error.
    missingId: {
      id = R.id.process_cancel;
      AppCompatImageButton processCancel = ViewBindings.findChildViewById(rootView, id);
      if (processCancel == null) {
        break missingId;
      }

      id = R.id.process_percent;
      AppCompatTextView processPercent = ViewBindings.findChildViewById(rootView, id);
      if (processPercent == null) {
        break missingId;
      }

      id = R.id.process_progress;
      ProgressBar processProgress = ViewBindings.findChildViewById(rootView, id);
      if (processProgress == null) {
        break missingId;
      }

      id = R.id.process_progress_layout;
      ConstraintLayout processProgressLayout = ViewBindings.findChildViewById(rootView, id);
      if (processProgressLayout == null) {
        break missingId;
      }

      id = R.id.process_status;
      AppCompatTextView processStatus = ViewBindings.findChildViewById(rootView, id);
      if (processStatus == null) {
        break missingId;
      }

      // The root itself is cast to ConstraintLayout, so binding a root of another type fails with
      // ClassCastException.
      return new ProcessBinding((ConstraintLayout) rootView, processCancel, processPercent,
          processProgress, processProgressLayout, processStatus);
    }
    // Reached only through a break. The message ends with the resource name that getResourceName
    // gives for the missing id, for example the name of process_status when that view alone is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
