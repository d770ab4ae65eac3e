/*
 * Holds the root ConstraintLayout and four child views of the process_indefinite layout, which are
 * looked up by id without any data expressions. Both inflate overloads inflate the layout detached
 * and add the root to the parent themselves when asked. They then go through bind, which finds
 * each view and stops at the first id that is missing.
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

/**
 * Both fields reference views inside the same inflated tree, and getRoot returns the top of that
 * tree.
 */
public final class ProcessIndefiniteBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageButton processIndefiniteCancel;

  @NonNull
  public final ProgressBar processIndefiniteProgress;

  @NonNull
  public final ProgressBar processIndefiniteProgressLinear;

  @NonNull
  public final AppCompatTextView processIndefiniteStatus;

  private ProcessIndefiniteBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageButton processIndefiniteCancel,
      @NonNull ProgressBar processIndefiniteProgress,
      @NonNull ProgressBar processIndefiniteProgressLinear,
      @NonNull AppCompatTextView processIndefiniteStatus) {
    this.rootView = rootView;
    this.processIndefiniteCancel = processIndefiniteCancel;
    this.processIndefiniteProgress = processIndefiniteProgress;
    this.processIndefiniteProgressLinear = processIndefiniteProgressLinear;
    this.processIndefiniteStatus = processIndefiniteStatus;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProcessIndefiniteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProcessIndefiniteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false applies the parent's layout params without
    // attaching. Attachment happens on the next lines instead, and asking to attach with a null
    // parent throws a NullPointerException.
    View root = inflater.inflate(R.layout.process_indefinite, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProcessIndefiniteBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its id before searching, so a break out of this block leaves id holding the
    // view that was not found.
    missingId: {
      id = R.id.process_indefinite_cancel;
      AppCompatImageButton processIndefiniteCancel = ViewBindings.findChildViewById(rootView, id);
      if (processIndefiniteCancel == null) {
        break missingId;
      }

      id = R.id.process_indefinite_progress;
      ProgressBar processIndefiniteProgress = ViewBindings.findChildViewById(rootView, id);
      if (processIndefiniteProgress == null) {
        break missingId;
      }

      id = R.id.process_indefinite_progress_linear;
      ProgressBar processIndefiniteProgressLinear = ViewBindings.findChildViewById(rootView, id);
      if (processIndefiniteProgressLinear == null) {
        break missingId;
      }

      id = R.id.process_indefinite_status;
      AppCompatTextView processIndefiniteStatus = ViewBindings.findChildViewById(rootView, id);
      if (processIndefiniteStatus == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, which relies on that being the layout's root element
      // type.
      return new ProcessIndefiniteBinding((ConstraintLayout) rootView, processIndefiniteCancel,
          processIndefiniteProgress, processIndefiniteProgressLinear, processIndefiniteStatus);
    }
    // getResourceName turns the numeric id into its package:type/name form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
