/*
 * Holds typed references to the five views of the process_fragment layout and to the
 * MoteSearchViewModel they display. It also offers static factories that inflate or bind that
 * layout through the data-binding runtime. Each overload without a component argument passes
 * DataBindingUtil's default component on to its counterpart. The counterpart hands the layout id
 * to ViewDataBinding, which creates the concrete binding for that layout. Storing the view model
 * is left to the subclass's setViewmodel, which writes the protected field that getViewmodel
 * reads.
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
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lorvinex.motesearch.MoteSearchViewModel;
import com.lorvinex.smartexp.R;

public abstract class ProcessFragmentBinding extends ViewDataBinding {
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

  @Bindable
  protected MoteSearchViewModel mViewmodel;

  /**
   * _localFieldCount tells the base class how many observable sources the subclass tracks. The
   * view arguments are stored as given, in the order the subclass pulls them from its mapped
   * array.
   */
  protected ProcessFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageButton processCancel, AppCompatTextView processPercent,
      ProgressBar processProgress, ConstraintLayout processProgressLayout,
      AppCompatTextView processStatus) {
    super(_bindingComponent, _root, _localFieldCount);
    this.processCancel = processCancel;
    this.processPercent = processPercent;
    this.processProgress = processProgress;
    this.processProgressLayout = processProgressLayout;
    this.processStatus = processStatus;
  }

  public abstract void setViewmodel(@Nullable MoteSearchViewModel viewmodel);

  @Nullable
  public MoteSearchViewModel getViewmodel() {
    return mViewmodel;
  }

  @NonNull
  public static ProcessFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument overload with the default component. When root is non-null
    // and attachToRoot is true, the inflated view is added to root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ProcessFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflation and binding happen together here, so the returned object already holds all five
    // view references.
    return ViewDataBinding.<ProcessFragmentBinding>inflateInternal(inflater, R.layout.process_fragment, root, attachToRoot, component);
  }

  @NonNull
  public static ProcessFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root view is never attached and the caller must add it.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ProcessFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passing a null root and false means no parent layout params are applied to the inflated
    // root.
    return ViewDataBinding.<ProcessFragmentBinding>inflateInternal(inflater, R.layout.process_fragment, null, false, component);
  }

  public static ProcessFragmentBinding bind(@NonNull View view) {
    // Binds to a view that already exists instead of inflating a new one, using the default
    // component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ProcessFragmentBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from process_fragment, because the layout id passed
    // here selects which binding the runtime builds.
    return (ProcessFragmentBinding)bind(component, view, R.layout.process_fragment);
  }
}
