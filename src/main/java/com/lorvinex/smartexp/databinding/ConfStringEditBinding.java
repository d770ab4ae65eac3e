/*
 * Wraps the conf_string_edit layout: a TextInputEditText inside a LinearLayout root. The inflate
 * overloads inflate the layout and call bind. bind looks the edit field up by id, then builds the
 * binding or throws NullPointerException naming that id.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;
import com.google.android.material.textfield.TextInputEditText;

public final class ConfStringEditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText confDialogStringEdit;

  /**
   * Private, so the edit field is assigned only after bind has found it.
   */
  private ConfStringEditBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText confDialogStringEdit) {
    this.rootView = rootView;
    this.confDialogStringEdit = confDialogStringEdit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConfStringEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConfStringEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for the root's layout parameters during inflation; the optional attach
    // is done with addView so bind gets the layout root.
    View root = inflater.inflate(R.layout.conf_string_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConfStringEditBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the error.
    int id;
    missingId: {
      // The only required child; a null result sends control to the error path with this id.
      id = R.id.conf_dialog_string_edit;
      TextInputEditText confDialogStringEdit = ViewBindings.findChildViewById(rootView, id);
      if (confDialogStringEdit == null) {
        break missingId;
      }

      // A root other than a LinearLayout makes this cast throw ClassCastException.
      return new ConfStringEditBinding((LinearLayout) rootView, confDialogStringEdit);
    }
    // Produces the readable resource name of the missing id for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
