/*
 * Holds the four views of the siren layout: the status text, the status layout, the progress bar
 * and the toggle button. It also holds the SirenViewModel those views display. Static factories
 * inflate or bind the layout through the data-binding runtime. Each overload without a component
 * passes DataBindingUtil's default component to the overload that hands the layout id to
 * ViewDataBinding. Storing the view model is left to the subclass's setViewmodel, which writes the
 * protected field that getViewmodel returns.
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
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lorvinex.siren.SirenViewModel;
import com.lorvinex.smartexp.R;
import com.google.android.material.button.MaterialButton;

public abstract class SirenBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatTextView sirenStatus;

  @NonNull
  public final ConstraintLayout sirenStatusLayout;

  @NonNull
  public final ProgressBar sirenStatusProgress;

  @NonNull
  public final MaterialButton sirenToggle;

  @Bindable
  protected SirenViewModel mViewmodel;

  /**
   * _localFieldCount tells the base class how many observable sources the subclass watches, and
   * the views are stored unchanged.
   */
  protected SirenBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatTextView sirenStatus, ConstraintLayout sirenStatusLayout,
      ProgressBar sirenStatusProgress, MaterialButton sirenToggle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.sirenStatus = sirenStatus;
    this.sirenStatusLayout = sirenStatusLayout;
    this.sirenStatusProgress = sirenStatusProgress;
    this.sirenToggle = sirenToggle;
  }

  public abstract void setViewmodel(@Nullable SirenViewModel viewmodel);

  @Nullable
  public SirenViewModel getViewmodel() {
    // Returns null when no view model has been set.
    return mViewmodel;
  }

  @NonNull
  public static SirenBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // When root is non-null and attachToRoot is true, the inflated view is added to root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SirenBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // The siren layout id determines which concrete binding is created and returned.
    return ViewDataBinding.<SirenBinding>inflateInternal(inflater, R.layout.siren, root, attachToRoot, component);
  }

  @NonNull
  public static SirenBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the caller attaches the root.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SirenBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // A null root with false means no parent layout params are applied.
    return ViewDataBinding.<SirenBinding>inflateInternal(inflater, R.layout.siren, null, false, component);
  }

  public static SirenBinding bind(@NonNull View view) {
    // Binds a view that already exists instead of inflating a new one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static SirenBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from the siren layout.
    return (SirenBinding)bind(component, view, R.layout.siren);
  }
}
