/*
 * Wraps the search_menu layout, whose root FrameLayout is itself the search button, so both fields
 * refer to one view. inflate inflates the layout detached and adds the root to the parent when
 * asked, then passes it to bind, which only checks for null and casts.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lorvinex.smartexp.R;

public final class SearchMenuBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout searchButton;

  private SearchMenuBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout searchButton) {
    this.rootView = rootView;
    this.searchButton = searchButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false lets the parent supply layout params, and a null parent
    // combined with attachToParent true throws.
    View root = inflater.inflate(R.layout.search_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchMenuBinding bind(@NonNull View rootView) {
    // An explicit null check is made because this method has no child lookups that would fail
    // first.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Both fields refer to the root view itself, since the layout has no child views to find.
    FrameLayout searchButton = (FrameLayout) rootView;

    return new SearchMenuBinding((FrameLayout) rootView, searchButton);
  }
}
