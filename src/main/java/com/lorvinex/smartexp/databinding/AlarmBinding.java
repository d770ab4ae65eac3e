/*
 * Declares the views of the alarm layout, including the binding of the included title layout, and
 * the view model variable it displays, while leaving setViewmodel to a subclass. The static
 * inflate and bind overloads all end in ViewDataBinding.inflateInternal or bind with
 * R.layout.alarm. The overloads without a component argument pass
 * DataBindingUtil.getDefaultComponent(), and the deprecated ones take the component from the
 * caller.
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

import com.lorvinex.alarm.AlarmViewModel;
import com.lorvinex.smartexp.R;

public abstract class AlarmBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatTextView alarmLabel;

  @NonNull
  public final ConstraintLayout alarmLayout;

  @NonNull
  public final ConstraintLayout alarmTitle;

  /**
   * Binding of the included title layout, so that layout's views are reached through header rather
   * than as fields here.
   */
  @NonNull
  public final TitleBinding header;

  @NonNull
  public final ProgressBar noAlarmEnableProgress;

  /**
   * Stays null until setViewmodel assigns it, and getViewmodel returns it as is.
   */
  @Bindable
  protected AlarmViewModel mViewmodel;

  /**
   * _localFieldCount tells the base class how many observable slots the subclass will track.
   */
  protected AlarmBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatTextView alarmLabel, ConstraintLayout alarmLayout, ConstraintLayout alarmTitle,
      TitleBinding header, ProgressBar noAlarmEnableProgress) {
    super(_bindingComponent, _root, _localFieldCount);
    this.alarmLabel = alarmLabel;
    this.alarmLayout = alarmLayout;
    this.alarmTitle = alarmTitle;
    this.header = header;
    this.noAlarmEnableProgress = noAlarmEnableProgress;
  }

  public abstract void setViewmodel(@Nullable AlarmViewModel viewmodel);

  @Nullable
  public AlarmViewModel getViewmodel() {
    return mViewmodel;
  }

  @NonNull
  public static AlarmBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static AlarmBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.alarm into root, attaching it only when attachToRoot is
    // true, and returns the binding made for that layout.
    return ViewDataBinding.<AlarmBinding>inflateInternal(inflater, R.layout.alarm, root, attachToRoot, component);
  }

  @NonNull
  public static AlarmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static AlarmBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<AlarmBinding>inflateInternal(inflater, R.layout.alarm, null, false, component);
  }

  @NonNull
  public static AlarmBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static AlarmBinding bind(@NonNull View view, @Nullable Object component) {
    // Casts the result of ViewDataBinding.bind for R.layout.alarm, so the view must come from that
    // layout.
    return (AlarmBinding)bind(component, view, R.layout.alarm);
  }
}
