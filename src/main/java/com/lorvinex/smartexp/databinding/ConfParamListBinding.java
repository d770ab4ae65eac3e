/*
 * Wraps the conf_param_list layout, which has a RelativeLayout root, a ConstraintLayout, a
 * MaterialButton and a RecyclerView. The inflate overloads inflate the layout and call bind. bind
 * looks the three children up in a fixed order and stops at the first missing one. It then throws
 * NullPointerException with that id's resource name.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;
import com.google.android.material.button.MaterialButton;

public final class ConfParamListBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ConstraintLayout cmListTitle;

  @NonNull
  public final MaterialButton confParamToggleLoad;

  @NonNull
  public final RecyclerView list;

  /**
   * Private, so every instance has passed all three lookups in bind.
   */
  private ConfParamListBinding(@NonNull RelativeLayout rootView,
      @NonNull ConstraintLayout cmListTitle, @NonNull MaterialButton confParamToggleLoad,
      @NonNull RecyclerView list) {
    this.rootView = rootView;
    this.cmListTitle = cmListTitle;
    this.confParamToggleLoad = confParamToggleLoad;
    this.list = list;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConfParamListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConfParamListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; attaching is done separately so bind gets
    // the layout root, and parent must be non-null in that case.
    View root = inflater.inflate(R.layout.conf_param_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConfParamListBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the error.
    int id;
    // Order is cm_list_title, conf_param_toggle_load, list. For example, with only the button
    // missing, the error names conf_param_toggle_load.
    missingId: {
      id = R.id.cm_list_title;
      ConstraintLayout cmListTitle = ViewBindings.findChildViewById(rootView, id);
      if (cmListTitle == null) {
        break missingId;
      }

      id = R.id.conf_param_toggle_load;
      MaterialButton confParamToggleLoad = ViewBindings.findChildViewById(rootView, id);
      if (confParamToggleLoad == null) {
        break missingId;
      }

      // This is the app's own R.id.list, not the platform android.R.id.list, and the view it finds
      // must be a RecyclerView.
      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a RelativeLayout.
      return new ConfParamListBinding((RelativeLayout) rootView, cmListTitle, confParamToggleLoad,
          list);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
