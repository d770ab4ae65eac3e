/*
 * Wraps the conf_param_list_item layout, whose FlexboxLayout root holds two AppCompatTextViews.
 * The inflate overloads inflate the layout and pass the root to bind. bind treats the root itself
 * as the confParamListItem view and looks up only the two text views by id. It throws
 * NullPointerException naming the first missing one.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;
import com.google.android.flexbox.FlexboxLayout;

public final class ConfParamListItemBinding implements ViewBinding {
  @NonNull
  private final FlexboxLayout rootView;

  /**
   * The same object as rootView, since bind passes the root cast to FlexboxLayout for both.
   */
  @NonNull
  public final FlexboxLayout confParamListItem;

  @NonNull
  public final AppCompatTextView confParamListName;

  @NonNull
  public final AppCompatTextView confParamListValue;

  private ConfParamListItemBinding(@NonNull FlexboxLayout rootView,
      @NonNull FlexboxLayout confParamListItem, @NonNull AppCompatTextView confParamListName,
      @NonNull AppCompatTextView confParamListValue) {
    this.rootView = rootView;
    this.confParamListItem = confParamListItem;
    this.confParamListName = confParamListName;
    this.confParamListValue = confParamListValue;
  }

  @Override
  @NonNull
  public FlexboxLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConfParamListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConfParamListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind receives the FlexboxLayout root. When attachToParent is true,
    // parent must be non-null for the addView call.
    View root = inflater.inflate(R.layout.conf_param_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConfParamListItemBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the error.
    FlexboxLayout confParamListItem = (FlexboxLayout) rootView;
    int id;
    // Lookups search only below the root, which is why the root is taken by cast above rather than
    // found by id. The name view is checked before the value view.
    missingId: {
      id = R.id.conf_param_list_name;
      AppCompatTextView confParamListName = ViewBindings.findChildViewById(rootView, id);
      if (confParamListName == null) {
        break missingId;
      }

      id = R.id.conf_param_list_value;
      AppCompatTextView confParamListValue = ViewBindings.findChildViewById(rootView, id);
      if (confParamListValue == null) {
        break missingId;
      }

      // Both root arguments are the same FlexboxLayout; this cast cannot fail once the earlier one
      // has succeeded.
      return new ConfParamListItemBinding((FlexboxLayout) rootView, confParamListItem,
          confParamListName, confParamListValue);
    }
    // Reached only when a text-view lookup returned null, so id is one of the two text view ids.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
