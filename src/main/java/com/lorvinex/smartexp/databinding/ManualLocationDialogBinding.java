/*
 * Binds a dialog layout for entering a location by hand: three text fields for bearing, latitude
 * and longitude, each paired with its surrounding input layout, under a ConstraintLayout root.
 * inflate creates the tree and bind resolves all six views once, in a fixed order. Callers then
 * read and annotate input through the fields. If any view is missing, bind stops at the first gap
 * and throws a NullPointerException naming its resource.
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
import com.google.android.material.textfield.TextInputLayout;

public final class ManualLocationDialogBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each text field is exposed alongside its TextInputLayout wrapper. The Material library shows
   * hint and error text on the wrapper, not on the edit field.
   */
  @NonNull
  public final TextInputEditText locationManualBearing;

  @NonNull
  public final TextInputLayout locationManualBearingLayout;

  @NonNull
  public final TextInputEditText locationManualLat;

  @NonNull
  public final TextInputLayout locationManualLatLayout;

  @NonNull
  public final TextInputEditText locationManualLon;

  @NonNull
  public final TextInputLayout locationManualLonLayout;

  /**
   * Private; only bind calls it, after all six lookups have succeeded.
   */
  private ManualLocationDialogBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextInputEditText locationManualBearing,
      @NonNull TextInputLayout locationManualBearingLayout,
      @NonNull TextInputEditText locationManualLat,
      @NonNull TextInputLayout locationManualLatLayout,
      @NonNull TextInputEditText locationManualLon,
      @NonNull TextInputLayout locationManualLonLayout) {
    this.rootView = rootView;
    this.locationManualBearing = locationManualBearing;
    this.locationManualBearingLayout = locationManualBearingLayout;
    this.locationManualLat = locationManualLat;
    this.locationManualLatLayout = locationManualLatLayout;
    this.locationManualLon = locationManualLon;
    this.locationManualLonLayout = locationManualLonLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ManualLocationDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ManualLocationDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied after inflation. A true value with a null parent fails in addView.
    View root = inflater.inflate(R.layout.manual_location_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ManualLocationDialogBinding bind(@NonNull View rootView) {
    // Always the id of the current lookup, so a break leaves the failing one here.
    int id;
    missingId: {
      // Checks run in this order: bearing, its layout, lat, its layout, lon, its layout. When
      // several views are missing, only the first in this order is reported.
      id = R.id.location_manual_bearing;
      TextInputEditText locationManualBearing = ViewBindings.findChildViewById(rootView, id);
      if (locationManualBearing == null) {
        break missingId;
      }

      id = R.id.location_manual_bearing_layout;
      TextInputLayout locationManualBearingLayout = ViewBindings.findChildViewById(rootView, id);
      if (locationManualBearingLayout == null) {
        break missingId;
      }

      id = R.id.location_manual_lat;
      TextInputEditText locationManualLat = ViewBindings.findChildViewById(rootView, id);
      if (locationManualLat == null) {
        break missingId;
      }

      id = R.id.location_manual_lat_layout;
      TextInputLayout locationManualLatLayout = ViewBindings.findChildViewById(rootView, id);
      if (locationManualLatLayout == null) {
        break missingId;
      }

      id = R.id.location_manual_lon;
      TextInputEditText locationManualLon = ViewBindings.findChildViewById(rootView, id);
      if (locationManualLon == null) {
        break missingId;
      }

      id = R.id.location_manual_lon_layout;
      TextInputLayout locationManualLonLayout = ViewBindings.findChildViewById(rootView, id);
      if (locationManualLonLayout == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout or the cast throws ClassCastException.
      return new ManualLocationDialogBinding((ConstraintLayout) rootView, locationManualBearing,
          locationManualBearingLayout, locationManualLat, locationManualLatLayout, locationManualLon,
          locationManualLonLayout);
    }
    // For example, a missing latitude layout gives a message ending in
    // id/location_manual_lat_layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
