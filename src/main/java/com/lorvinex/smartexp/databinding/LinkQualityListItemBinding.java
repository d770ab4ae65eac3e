/*
 * Binds a layout whose root is a single TextView. bind makes no child lookups and instead casts
 * the root itself, so getRoot and linkQualityListItem refer to the same view object.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lorvinex.smartexp.R;

public final class LinkQualityListItemBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView linkQualityListItem;

  private LinkQualityListItemBinding(@NonNull TextView rootView,
      @NonNull TextView linkQualityListItem) {
    this.rootView = rootView;
    this.linkQualityListItem = linkQualityListItem;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static LinkQualityListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LinkQualityListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.link_quality_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LinkQualityListItemBinding bind(@NonNull View rootView) {
    // A null root raises a NullPointerException with the message rootView, not a missing-id
    // message, since no id is looked up here.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the root is not a TextView.
    TextView linkQualityListItem = (TextView) rootView;

    return new LinkQualityListItemBinding((TextView) rootView, linkQualityListItem);
  }
}
