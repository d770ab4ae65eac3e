/*
 * Data-binding base for a layout that holds a title text view and a separator view, with one
 * bindable ViewTitle variable. Each static factory inflates or binds against R.layout.title.
 * Overloads without a component argument pass DataBindingUtil.getDefaultComponent() to the
 * deprecated overload that takes one, and that overload calls into ViewDataBinding. A concrete
 * subclass supplies setViewTitle and writes the value into mViewTitle, which getViewTitle reads
 * back.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lorvinex.ViewTitle;
import com.lorvinex.smartexp.R;

public abstract class TitleBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatTextView title;

  @NonNull
  public final View titleSeparator;

  @Bindable
  protected ViewTitle mViewTitle;

  protected TitleBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatTextView title, View titleSeparator) {
    super(_bindingComponent, _root, _localFieldCount);
    this.title = title;
    this.titleSeparator = titleSeparator;
  }

  /**
   * Implementations store the value and schedule a rebind. They do not write the view directly.
   */
  public abstract void setViewTitle(@Nullable ViewTitle viewTitle);

  @Nullable
  public ViewTitle getViewTitle() {
    return mViewTitle;
  }

  @NonNull
  public static TitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attach set to false yields a detached root, which the caller must add to
    // a hierarchy itself.
    return ViewDataBinding.<TitleBinding>inflateInternal(inflater, R.layout.title, null, false, component);
  }

  @NonNull
  public static TitleBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TitleBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // When root is non-null it is passed to inflateInternal along with attachToRoot.
    return ViewDataBinding.<TitleBinding>inflateInternal(inflater, R.layout.title, root, attachToRoot, component);
  }

  @NonNull
  public static TitleBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TitleBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds a view that is already inflated. The cast holds only if the view came from
    // R.layout.title, whose binding class is a TitleBinding.
    return (TitleBinding)bind(component, view, R.layout.title);
  }
}
