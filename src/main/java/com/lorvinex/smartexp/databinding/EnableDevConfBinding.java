/*
 * Binds the enable_dev_conf layout, which has a ConstraintLayout root, to its single required
 * child, a TextInputEditText. inflate creates the view and passes it to bind. bind looks the child
 * up by id and throws with that id's name if it is absent.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;
import com.google.android.material.textfield.TextInputEditText;

public final class EnableDevConfBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextInputEditText enableDevConfSecretEdit;

  private EnableDevConfBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextInputEditText enableDevConfSecretEdit) {
    this.rootView = rootView;
    this.enableDevConfSecretEdit = enableDevConfSecretEdit;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EnableDevConfBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EnableDevConfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.enable_dev_conf, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EnableDevConfBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      id = R.id.enable_dev_conf_secret_edit;
      // A view under this id that is not a TextInputEditText throws ClassCastException at this
      // assignment instead of giving null.
      TextInputEditText enableDevConfSecretEdit = ViewBindings.findChildViewById(rootView, id);
      if (enableDevConfSecretEdit == null) {
        break missingId;
      }

      return new EnableDevConfBinding((ConstraintLayout) rootView, enableDevConfSecretEdit);
    }
    // With only one lookup, id here is always R.id.enable_dev_conf_secret_edit.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
