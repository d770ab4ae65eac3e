/*
 * Wraps the conf_number_edit layout, which has a TextInputEditText and an AppCompatTextView under
 * a LinearLayout root. The inflate overloads inflate the layout and hand the root to bind. bind
 * looks up both children by id, the edit field first. The binding is built only when both are
 * present, and otherwise the first missing id is reported in a NullPointerException.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;
import com.google.android.material.textfield.TextInputEditText;

public final class ConfNumberEditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText confDialogNumEdit;

  @NonNull
  public final AppCompatTextView confDialogNumberRange;

  /**
   * Private, so callers go through inflate or bind, which guarantee both view fields are non-null.
   */
  private ConfNumberEditBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText confDialogNumEdit,
      @NonNull AppCompatTextView confDialogNumberRange) {
    this.rootView = rootView;
    this.confDialogNumEdit = confDialogNumEdit;
    this.confDialogNumberRange = confDialogNumberRange;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConfNumberEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConfNumberEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent without attaching, then adds the root manually. Passing a null
    // parent with attachToParent true fails at addView.
    View root = inflater.inflate(R.layout.conf_number_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConfNumberEditBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the error.
    int id;
    missingId: {
      // Checked first, so if both views are missing, the error names conf_dialog_num_edit.
      id = R.id.conf_dialog_num_edit;
      TextInputEditText confDialogNumEdit = ViewBindings.findChildViewById(rootView, id);
      if (confDialogNumEdit == null) {
        break missingId;
      }

      id = R.id.conf_dialog_number_range;
      AppCompatTextView confDialogNumberRange = ViewBindings.findChildViewById(rootView, id);
      if (confDialogNumberRange == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new ConfNumberEditBinding((LinearLayout) rootView, confDialogNumEdit,
          confDialogNumberRange);
    }
    // By this point id holds whichever lookup failed, and getResourceName converts it to a
    // readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
