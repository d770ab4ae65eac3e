/*
 * Declares the typed view holder for the pre-login screen layout: one final field per view with an
 * id, a bindable PreLoginViewModel slot, and static factories that either inflate
 * activity_pre_login or attach to a view already inflated from it. The two-argument and
 * four-argument inflate overloads and the two-argument bind call ViewDataBinding helpers keyed by
 * R.layout.activity_pre_login; the shorter overloads only add the library's default component and
 * delegate. ActivityPreLoginBindingImpl, below, extends this class and supplies the viewmodel
 * setter and the logic that keeps the views in step.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lorvinex.auth.ui.prelogin.PreLoginViewModel;
import com.lorvinex.smartexp.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Every view field is assigned exactly once in the constructor from views the subclass has already
 * located, so callers can read them right after inflate or bind without null checks.
 */
public abstract class ActivityPreLoginBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatImageView accountIcon;

  @NonNull
  public final AppCompatTextView accountName;

  @NonNull
  public final Barrier buttonBarrier;

  @NonNull
  public final AppCompatTextView buttonDivider;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final Button loginPasskey;

  @NonNull
  public final Button loginPassword;

  @NonNull
  public final View offlineDividerLine;

  @NonNull
  public final TextInputEditText server;

  @NonNull
  public final TextView serverError;

  @NonNull
  public final ProgressBar serverInfoLoading;

  @NonNull
  public final TextInputLayout serverLayout;

  @NonNull
  public final MaterialButton useOfflineMode;

  /**
   * Holds the current viewmodel; getViewmodel returns it as is and setViewmodel in the subclass
   * writes it, so it stays null until a caller sets one.
   */
  @Bindable
  protected PreLoginViewModel mViewmodel;

  /**
   * _localFieldCount is the number of observable slots the subclass tracks;
   * ActivityPreLoginBindingImpl passes 6, one per LiveData it observes.
   */
  protected ActivityPreLoginBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageView accountIcon, AppCompatTextView accountName, Barrier buttonBarrier,
      AppCompatTextView buttonDivider, ConstraintLayout container, ProgressBar loading,
      Button loginPasskey, Button loginPassword, View offlineDividerLine, TextInputEditText server,
      TextView serverError, ProgressBar serverInfoLoading, TextInputLayout serverLayout,
      MaterialButton useOfflineMode) {
    super(_bindingComponent, _root, _localFieldCount);
    this.accountIcon = accountIcon;
    this.accountName = accountName;
    this.buttonBarrier = buttonBarrier;
    this.buttonDivider = buttonDivider;
    this.container = container;
    this.loading = loading;
    this.loginPasskey = loginPasskey;
    this.loginPassword = loginPassword;
    this.offlineDividerLine = offlineDividerLine;
    this.server = server;
    this.serverError = serverError;
    this.serverInfoLoading = serverInfoLoading;
    this.serverLayout = serverLayout;
    this.useOfflineMode = useOfflineMode;
  }

  public abstract void setViewmodel(@Nullable PreLoginViewModel viewmodel);

  @Nullable
  public PreLoginViewModel getViewmodel() {
    return mViewmodel;
  }

  /**
   * attachToParent keeps its usual LayoutInflater meaning: when true the inflated root is added to
   * parent, when false parent only supplies layout parameters.
   */
  @NonNull
  public static ActivityPreLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityPreLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    return ViewDataBinding.<ActivityPreLoginBinding>inflateInternal(inflater, R.layout.activity_pre_login, parent, attachToParent, component);
  }

  /**
   * Inflates with no parent and without attaching, so the caller must place getRoot() itself, for
   * example by passing it to setContentView.
   */
  @NonNull
  public static ActivityPreLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityPreLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityPreLoginBinding>inflateInternal(inflater, R.layout.activity_pre_login, null, false, component);
  }

  /**
   * Expects a view that was inflated from activity_pre_login, since the overload below casts
   * whatever binding it finds to this type.
   */
  public static ActivityPreLoginBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityPreLoginBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityPreLoginBinding)bind(component, view, R.layout.activity_pre_login);
  }
}
