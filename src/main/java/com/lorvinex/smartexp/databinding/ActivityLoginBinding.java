/*
 * Holds the login screen's views and its LoginViewModel for data binding. The protected
 * constructor takes the root, the binding component and local field count for the base class, and
 * each view already found by the caller, and stores them in final fields, so callers reach the
 * views directly instead of looking them up. The view model lives in mViewmodel, marked @Bindable,
 * and only the abstract setter changes it.
 */
package com.lorvinex.smartexp.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.lorvinex.auth.ui.login.LoginViewModel;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Binding for the activity_login layout: the login form's views as final fields and the bound
 * LoginViewModel. ActivityLoginBindingImpl supplies setViewmodel and the binding logic; it is
 * created through DataBinderMapperImpl.
 */
public abstract class ActivityLoginBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatImageView accountIcon;

  @NonNull
  public final AppCompatTextView accountName;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final Button login;

  @NonNull
  public final TextInputEditText password;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final TextInputEditText server;

  @NonNull
  public final TextInputLayout serverLayout;

  @NonNull
  public final TextInputEditText username;

  @NonNull
  public final TextInputLayout usernameLayout;

  /**
   * Protected so the subclass can assign it in setViewmodel; null until that is called.
   */
  @Bindable
  protected LoginViewModel mViewmodel;

  protected ActivityLoginBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatImageView accountIcon, AppCompatTextView accountName, ConstraintLayout container,
      ProgressBar loading, Button login, TextInputEditText password,
      TextInputLayout passwordLayout, TextInputEditText server, TextInputLayout serverLayout,
      TextInputEditText username, TextInputLayout usernameLayout) {
    // _bindingComponent and _localFieldCount go unchanged to ViewDataBinding; this constructor
    // itself only assigns the views.
    super(_bindingComponent, _root, _localFieldCount);
    this.accountIcon = accountIcon;
    this.accountName = accountName;
    this.container = container;
    this.loading = loading;
    this.login = login;
    this.password = password;
    this.passwordLayout = passwordLayout;
    this.server = server;
    this.serverLayout = serverLayout;
    this.username = username;
    this.usernameLayout = usernameLayout;
  }

  public abstract void setViewmodel(@Nullable LoginViewModel viewmodel);
}
