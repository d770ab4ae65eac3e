/*
 * Declares the data-binding wrapper for the modem_log layout. It exposes the layout's containers,
 * log RecyclerView, three buttons and two nested bindings (header and overlay) as typed fields,
 * plus a bindable ModemLogViewModel slot. The class is abstract: a concrete subclass supplies
 * setViewmodel. The static inflate and bind methods obtain that implementation through
 * ViewDataBinding using the modem_log layout id. The non-deprecated overloads route through the
 * deprecated component-taking ones, passing DataBindingUtil's default component.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvinex.modem_log.ModemLogViewModel;
import com.lorvinex.smartexp.R;
import com.google.android.material.button.MaterialButton;

public abstract class ModemLogBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout bodyWrapper;

  @NonNull
  public final TitleBinding header;

  @NonNull
  public final RecyclerView logList;

  @NonNull
  public final ConstraintLayout logListContainer;

  @NonNull
  public final MaterialButton modemConnectButton;

  @NonNull
  public final ConstraintLayout modemLogBody;

  @NonNull
  public final MaterialButton modemLogButton;

  @NonNull
  public final ConstraintLayout modemLogTitle;

  @NonNull
  public final MaterialButton modemPowerDownButton;

  @NonNull
  public final ProgressOverlayBinding overlay;

  @Bindable
  protected ModemLogViewModel mViewmodel;

  /**
   * Protected; instances come from the static inflate and bind methods, which hand the work to
   * ViewDataBinding for this layout.
   */
  protected ModemLogBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout bodyWrapper, TitleBinding header, RecyclerView logList,
      ConstraintLayout logListContainer, MaterialButton modemConnectButton,
      ConstraintLayout modemLogBody, MaterialButton modemLogButton,
      ConstraintLayout modemLogTitle, MaterialButton modemPowerDownButton,
      ProgressOverlayBinding overlay) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bodyWrapper = bodyWrapper;
    this.header = header;
    this.logList = logList;
    this.logListContainer = logListContainer;
    this.modemConnectButton = modemConnectButton;
    this.modemLogBody = modemLogBody;
    this.modemLogButton = modemLogButton;
    this.modemLogTitle = modemLogTitle;
    this.modemPowerDownButton = modemPowerDownButton;
    this.overlay = overlay;
  }

  /**
   * Abstract; the concrete binding decides how a new view model, or null, is applied to the
   * layout.
   */
  public abstract void setViewmodel(@Nullable ModemLogViewModel viewmodel);

  @Nullable
  public ModemLogViewModel getViewmodel() {
    return mViewmodel;
  }

  @NonNull
  public static ModemLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Uses the default component so callers need not supply one.
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ModemLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    // Unlike the view-binding classes, attaching is left to inflateInternal through
    // attachToParent. The type argument types the result as ModemLogBinding.
    return ViewDataBinding.<ModemLogBinding>inflateInternal(inflater, R.layout.modem_log, parent, attachToParent, component);
  }

  @NonNull
  public static ModemLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ModemLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // The parentless form always passes null and false, so the root is never attached.
    return ViewDataBinding.<ModemLogBinding>inflateInternal(inflater, R.layout.modem_log, null, false, component);
  }

  @NonNull
  public static ModemLogBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ModemLogBinding bind(@NonNull View view, @Nullable Object component) {
    // Passes the modem_log layout id so the framework picks the matching binding, and the result
    // is cast to this type.
    return (ModemLogBinding)bind(component, view, R.layout.modem_log);
  }
}
