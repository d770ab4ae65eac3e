/*
 * Wraps the conf_boolean_edit layout, whose single required child is a SwitchMaterial under a
 * RelativeLayout root. The inflate overloads inflate the layout and pass the root to bind. bind
 * finds the switch by id and throws NullPointerException naming the id when it is absent.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class ConfBooleanEditBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SwitchMaterial confDialogBooleanCheck;

  /**
   * Private, so instances come only from bind, after the switch lookup has succeeded.
   */
  private ConfBooleanEditBinding(@NonNull RelativeLayout rootView,
      @NonNull SwitchMaterial confDialogBooleanCheck) {
    this.rootView = rootView;
    this.confDialogBooleanCheck = confDialogBooleanCheck;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConfBooleanEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConfBooleanEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and added by hand. This way bind always receives the layout
    // root and not the parent, and parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.conf_boolean_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConfBooleanEditBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the error.
    int id;
    // Only one lookup happens, so on failure id is always the switch's id.
    missingId: {
      id = R.id.conf_dialog_boolean_check;
      SwitchMaterial confDialogBooleanCheck = ViewBindings.findChildViewById(rootView, id);
      if (confDialogBooleanCheck == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a RelativeLayout.
      return new ConfBooleanEditBinding((RelativeLayout) rootView, confDialogBooleanCheck);
    }
    // The message carries the resource name of the missing id rather than its integer value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
