/*
 * Binds the edit_location_dialog layout, whose root is a ScrollView, to eleven typed fields: eight
 * text views, two MaterialButtons and a FlexboxLayout. inflate creates the view tree and feeds its
 * root to bind. bind resolves each child id in declaration order and only then builds the instance
 * through the private constructor. A missing child stops the lookups at that id and raises a
 * NullPointerException naming it, so a returned binding never has a null field.
 */
package com.lorvinex.smartexp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvinex.smartexp.R;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.button.MaterialButton;

public final class EditLocationDialogBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final AppCompatTextView locationEditBearingFromLabel;

  @NonNull
  public final AppCompatTextView locationEditBearingToLabel;

  /**
   * The view under location_edit_buttons_layout must actually be a FlexboxLayout, not a stock
   * layout class, or bind throws ClassCastException.
   */
  @NonNull
  public final FlexboxLayout locationEditButtonsLayout;

  @NonNull
  public final AppCompatTextView locationEditCurrent;

  @NonNull
  public final AppCompatTextView locationEditCurrentBearing;

  @NonNull
  public final AppCompatTextView locationEditFromLabel;

  @NonNull
  public final MaterialButton locationEditLocationSettings;

  @NonNull
  public final MaterialButton locationEditManual;

  @NonNull
  public final AppCompatTextView locationEditSaved;

  @NonNull
  public final AppCompatTextView locationEditSavedBearing;

  @NonNull
  public final AppCompatTextView locationEditToLabel;

  /**
   * Only bind calls this, after every lookup has succeeded; the eleven parameters follow the field
   * order.
   */
  private EditLocationDialogBinding(@NonNull ScrollView rootView,
      @NonNull AppCompatTextView locationEditBearingFromLabel,
      @NonNull AppCompatTextView locationEditBearingToLabel,
      @NonNull FlexboxLayout locationEditButtonsLayout,
      @NonNull AppCompatTextView locationEditCurrent,
      @NonNull AppCompatTextView locationEditCurrentBearing,
      @NonNull AppCompatTextView locationEditFromLabel,
      @NonNull MaterialButton locationEditLocationSettings,
      @NonNull MaterialButton locationEditManual, @NonNull AppCompatTextView locationEditSaved,
      @NonNull AppCompatTextView locationEditSavedBearing,
      @NonNull AppCompatTextView locationEditToLabel) {
    this.rootView = rootView;
    this.locationEditBearingFromLabel = locationEditBearingFromLabel;
    this.locationEditBearingToLabel = locationEditBearingToLabel;
    this.locationEditButtonsLayout = locationEditButtonsLayout;
    this.locationEditCurrent = locationEditCurrent;
    this.locationEditCurrentBearing = locationEditCurrentBearing;
    this.locationEditFromLabel = locationEditFromLabel;
    this.locationEditLocationSettings = locationEditLocationSettings;
    this.locationEditManual = locationEditManual;
    this.locationEditSaved = locationEditSaved;
    this.locationEditSavedBearing = locationEditSavedBearing;
    this.locationEditToLabel = locationEditToLabel;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * In the single-argument form there is no parent and no attach, so layout attributes on the XML
   * root are not applied, because there is no container to resolve them against.
   */
  @NonNull
  public static EditLocationDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditLocationDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching here keeps the returned view as the ScrollView root instead of parent; the
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.edit_location_dialog, parent, false);
    // This requires a non-null parent when true; the dialog content is then added as parent's last
    // child.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditLocationDialogBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error below.
    int id;
    missingId: {
      id = R.id.location_edit_bearing_from_label;
      AppCompatTextView locationEditBearingFromLabel = ViewBindings.findChildViewById(rootView, id);
      if (locationEditBearingFromLabel == null) {
        break missingId;
      }

      id = R.id.location_edit_bearing_to_label;
      AppCompatTextView locationEditBearingToLabel = ViewBindings.findChildViewById(rootView, id);
      if (locationEditBearingToLabel == null) {
        break missingId;
      }

      id = R.id.location_edit_buttons_layout;
      // The variable's type drives the unchecked cast inside findChildViewById, so a wrong class
      // under this id throws here instead of yielding null.
      FlexboxLayout locationEditButtonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (locationEditButtonsLayout == null) {
        break missingId;
      }

      id = R.id.location_edit_current;
      AppCompatTextView locationEditCurrent = ViewBindings.findChildViewById(rootView, id);
      if (locationEditCurrent == null) {
        break missingId;
      }

      id = R.id.location_edit_current_bearing;
      AppCompatTextView locationEditCurrentBearing = ViewBindings.findChildViewById(rootView, id);
      if (locationEditCurrentBearing == null) {
        break missingId;
      }

      id = R.id.location_edit_from_label;
      AppCompatTextView locationEditFromLabel = ViewBindings.findChildViewById(rootView, id);
      if (locationEditFromLabel == null) {
        break missingId;
      }

      id = R.id.location_edit_location_settings;
      MaterialButton locationEditLocationSettings = ViewBindings.findChildViewById(rootView, id);
      if (locationEditLocationSettings == null) {
        break missingId;
      }

      id = R.id.location_edit_manual;
      MaterialButton locationEditManual = ViewBindings.findChildViewById(rootView, id);
      if (locationEditManual == null) {
        break missingId;
      }

      id = R.id.location_edit_saved;
      AppCompatTextView locationEditSaved = ViewBindings.findChildViewById(rootView, id);
      if (locationEditSaved == null) {
        break missingId;
      }

      id = R.id.location_edit_saved_bearing;
      AppCompatTextView locationEditSavedBearing = ViewBindings.findChildViewById(rootView, id);
      if (locationEditSavedBearing == null) {
        break missingId;
      }

      id = R.id.location_edit_to_label;
      AppCompatTextView locationEditToLabel = ViewBindings.findChildViewById(rootView, id);
      if (locationEditToLabel == null) {
        break missingId;
      }

      // The ScrollView cast fails with ClassCastException if the given root is some other view.
      // Because several AppCompatTextView arguments sit side by side, a reordering would compile
      // and bind the wrong text views.
      return new EditLocationDialogBinding((ScrollView) rootView, locationEditBearingFromLabel,
          locationEditBearingToLabel, locationEditButtonsLayout, locationEditCurrent,
          locationEditCurrentBearing, locationEditFromLabel, locationEditLocationSettings,
          locationEditManual, locationEditSaved, locationEditSavedBearing, locationEditToLabel);
    }
    // getResourceName gives the full package:id/entry name for the id that broke out of the block,
    // so the message identifies the layout entry rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
