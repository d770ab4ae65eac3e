/*
 * Keeps direct references to the five views of the conf_869_radio_freq layout, so callers reach
 * them without repeated lookups. Both inflate overloads end in bind, and bind can also be called
 * on a root that is already inflated. bind searches for each child by id and builds the binding
 * only when all five are found. If one is missing, it throws and names that view.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class Conf869RadioFreqBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout detail869;

  @NonNull
  public final AppCompatTextView freq869;

  @NonNull
  public final ListView list869;

  @NonNull
  public final AppCompatSeekBar seekbar869;

  @NonNull
  public final SwitchMaterial switch869;

  /**
   * Private, so every instance comes from bind, which has already checked that none of the five
   * views is null.
   */
  private Conf869RadioFreqBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout detail869,
      @NonNull AppCompatTextView freq869, @NonNull ListView list869,
      @NonNull AppCompatSeekBar seekbar869, @NonNull SwitchMaterial switch869) {
    this.rootView = rootView;
    this.detail869 = detail869;
    this.freq869 = freq869;
    this.list869 = list869;
    this.seekbar869 = seekbar869;
    this.switch869 = switch869;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Conf869RadioFreqBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no container, so the root gets no layout parameters from a parent and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Conf869RadioFreqBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent so the inflater can build layout parameters for the root, but never attaches
    // here. With attaching, inflate would return the parent instead of the layout root, and bind
    // would then search the wrong view.
    View root = inflater.inflate(R.layout.conf_869_radio_freq, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Conf869RadioFreqBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up so a missing view can be named in the error.
    int id;
    // Lookups run in this order, and the first one that returns null breaks out of the labeled
    // block, skipping the constructor. For example, if freq869 is absent, id still holds
    // R.id.freq869 when control reaches the error below.
    missingId: {
      id = R.id.detail869;
      LinearLayout detail869 = ViewBindings.findChildViewById(rootView, id);
      if (detail869 == null) {
        break missingId;
      }

      id = R.id.freq869;
      AppCompatTextView freq869 = ViewBindings.findChildViewById(rootView, id);
      if (freq869 == null) {
        break missingId;
      }

      id = R.id.list869;
      ListView list869 = ViewBindings.findChildViewById(rootView, id);
      if (list869 == null) {
        break missingId;
      }

      id = R.id.seekbar869;
      AppCompatSeekBar seekbar869 = ViewBindings.findChildViewById(rootView, id);
      if (seekbar869 == null) {
        break missingId;
      }

      id = R.id.switch869;
      SwitchMaterial switch869 = ViewBindings.findChildViewById(rootView, id);
      if (switch869 == null) {
        break missingId;
      }

      // The root must be a LinearLayout. Any other root type makes this cast throw
      // ClassCastException instead of the missing-view error.
      return new Conf869RadioFreqBinding((LinearLayout) rootView, detail869, freq869, list869,
          seekbar869, switch869);
    }
    // getResourceName turns the numeric id into its full resource name (package, type and entry)
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
