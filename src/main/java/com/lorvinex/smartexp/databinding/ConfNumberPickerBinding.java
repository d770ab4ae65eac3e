/*
 * Wraps the conf_number_picker layout: a NumberPicker inside a LinearLayout root. The inflate
 * overloads inflate the layout and pass the root to bind. bind finds the picker by id and either
 * builds the binding or throws NullPointerException naming the missing id.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;

public final class ConfNumberPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final NumberPicker confDialogNumberPicker;

  /**
   * Private, so the picker field is set only after bind has confirmed the lookup.
   */
  private ConfNumberPickerBinding(@NonNull LinearLayout rootView,
      @NonNull NumberPicker confDialogNumberPicker) {
    this.rootView = rootView;
    this.confDialogNumberPicker = confDialogNumberPicker;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConfNumberPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConfNumberPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation, so the View handed to bind is the layout root itself. The
    // optional addView comes afterwards and needs a non-null parent.
    View root = inflater.inflate(R.layout.conf_number_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConfNumberPickerBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the error.
    int id;
    missingId: {
      // The single required child; if it is absent, control falls through to the error path with
      // this id.
      id = R.id.conf_dialog_number_picker;
      NumberPicker confDialogNumberPicker = ViewBindings.findChildViewById(rootView, id);
      if (confDialogNumberPicker == null) {
        break missingId;
      }

      // A root of any type other than LinearLayout makes this cast throw ClassCastException.
      return new ConfNumberPickerBinding((LinearLayout) rootView, confDialogNumberPicker);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
