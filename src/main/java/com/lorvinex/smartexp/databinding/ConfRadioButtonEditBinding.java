/*
 * Wraps the conf_radio_button_edit layout, which has a RelativeLayout root, a RadioGroup and three
 * MaterialRadioButtons. The inflate overloads inflate the layout and pass the root to bind. bind
 * resolves the group and then each button by id, in that order. It either builds the binding or
 * throws NullPointerException naming the first id not found.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;
import com.google.android.material.radiobutton.MaterialRadioButton;

public final class ConfRadioButtonEditBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RadioGroup confDialogRadioGroup;

  @NonNull
  public final MaterialRadioButton radioEsim1;

  @NonNull
  public final MaterialRadioButton radioEsim2;

  @NonNull
  public final MaterialRadioButton radioEsim3;

  /**
   * Private, so every instance comes through bind with all four views confirmed non-null.
   */
  private ConfRadioButtonEditBinding(@NonNull RelativeLayout rootView,
      @NonNull RadioGroup confDialogRadioGroup, @NonNull MaterialRadioButton radioEsim1,
      @NonNull MaterialRadioButton radioEsim2, @NonNull MaterialRadioButton radioEsim3) {
    this.rootView = rootView;
    this.confDialogRadioGroup = confDialogRadioGroup;
    this.radioEsim1 = radioEsim1;
    this.radioEsim2 = radioEsim2;
    this.radioEsim3 = radioEsim3;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConfRadioButtonEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConfRadioButtonEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned view is the layout root, then attaches by hand.
    // This requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.conf_radio_button_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConfRadioButtonEditBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the error.
    int id;
    // The group is checked first, then radio_esim1, radio_esim2 and radio_esim3. With the group
    // present and radio_esim2 absent, the error names radio_esim2.
    missingId: {
      id = R.id.conf_dialog_radio_group;
      RadioGroup confDialogRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (confDialogRadioGroup == null) {
        break missingId;
      }

      // Each button is searched from the root, not from the group, so the lookup only needs the
      // button to be somewhere below the root.
      id = R.id.radio_esim1;
      MaterialRadioButton radioEsim1 = ViewBindings.findChildViewById(rootView, id);
      if (radioEsim1 == null) {
        break missingId;
      }

      id = R.id.radio_esim2;
      MaterialRadioButton radioEsim2 = ViewBindings.findChildViewById(rootView, id);
      if (radioEsim2 == null) {
        break missingId;
      }

      id = R.id.radio_esim3;
      MaterialRadioButton radioEsim3 = ViewBindings.findChildViewById(rootView, id);
      if (radioEsim3 == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a RelativeLayout.
      return new ConfRadioButtonEditBinding((RelativeLayout) rootView, confDialogRadioGroup,
          radioEsim1, radioEsim2, radioEsim3);
    }
    // id still holds the failing lookup's id, and it is converted to its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
