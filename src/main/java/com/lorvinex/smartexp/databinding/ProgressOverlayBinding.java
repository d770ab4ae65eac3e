/*
 * Holds the three views of the progress_overlay layout: the indicator, the text and the overlay
 * container. It also offers static factories that inflate or bind that layout through the
 * data-binding runtime. The layout declares no variable, so there is no setter or getter. Each
 * overload without a component fills in DataBindingUtil's default component and delegates to the
 * overload that passes the layout id to ViewDataBinding.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lorvinex.smartexp.R;

public abstract class ProgressOverlayBinding extends ViewDataBinding {
  @NonNull
  public final ProgressBar progressIndicator;

  @NonNull
  public final ConstraintLayout progressOverlay;

  @NonNull
  public final AppCompatTextView progressText;

  /**
   * The view arguments are stored unchanged, and a subclass supplies them in the order it maps
   * them.
   */
  protected ProgressOverlayBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ProgressBar progressIndicator, ConstraintLayout progressOverlay,
      AppCompatTextView progressText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.progressIndicator = progressIndicator;
    this.progressOverlay = progressOverlay;
    this.progressText = progressText;
  }

  @NonNull
  public static ProgressOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // When root is non-null and attachToRoot is true, the inflated view is added to root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ProgressOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout id selects the concrete binding that the runtime constructs.
    return ViewDataBinding.<ProgressOverlayBinding>inflateInternal(inflater, R.layout.progress_overlay, root, attachToRoot, component);
  }

  @NonNull
  public static ProgressOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the caller must attach the returned root itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ProgressOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null root with false applies no parent layout params.
    return ViewDataBinding.<ProgressOverlayBinding>inflateInternal(inflater, R.layout.progress_overlay, null, false, component);
  }

  public static ProgressOverlayBinding bind(@NonNull View view) {
    // Wraps an existing view instead of inflating one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ProgressOverlayBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view came from progress_overlay.
    return (ProgressOverlayBinding)bind(component, view, R.layout.progress_overlay);
  }
}
