/*
 * Shows a dialog in which the user reviews a candidate position before saving it onto the shared
 * static device. The candidate starts as the last known location from AppData and is replaced
 * whenever a local location broadcast arrives. setLocation records it and redraws the labels that
 * compare it with the device's current location. The receiver is registered in onCreate and
 * removed in onDestroy, so it lives as long as the fragment, not just the shown dialog. A manual
 * button opens the manual-entry dialog, whose saved position comes back through the same
 * broadcast, and a settings button opens the system location settings.
 */
package com.lorvinex.smartexp.device;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvinex.smartexp.AppData;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.smartexp.SmartexpActivity;

import java.util.Objects;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

import timber.log.Timber;

public class EditLocationDialogFragment extends DialogFragment {

  protected View view;

  private TextView currentLocationView;
  private TextView fromView;
  private TextView bearingFromLabel;
  private TextView toView;
  private TextView bearingToLabel;
  private Button manualBtn;
  private Button settingsBtn;

  /**
   * Shared by every instance and read by the manual button, setLocation and the save handler; save
   * writes to it only while it is still the app's accessed device.
   */
  public static volatile Device device;

  /**
   * Candidate position; null means none is known yet, which keeps Save disabled and the target
   * labels hidden.
   */
  private Location currentLocation;

  /**
   * True after a location from the "user" provider was accepted; while true, later phone fixes are
   * ignored so they cannot overwrite a typed position.
   */
  private boolean lastEntryWasManual = false;

  private final Lazy<AppData> appData = KoinJavaComponent.inject(AppData.class);

  /**
   * Runs once the dialog appears, because the button does not exist before then; later changes are
   * applied by the location receiver.
   */
  private final DialogInterface.OnShowListener onShowListener =
      d -> ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(currentLocation != null);

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    registerReceivers();
  }

  @Override
  public void onDestroy() {
    unregisterReceivers();
    super.onDestroy();
  }

  /**
   * Register all receivers
   */
  protected void registerReceivers() {
    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(requireContext());
    IntentFilter onCurrentLocationChangedFilter = new IntentFilter("com.lorvinex.service.action.LOCATION_BROADCAST");
    lbm.registerReceiver(onCurrentLocationChanged, onCurrentLocationChangedFilter);
  }

  /**
   * Unregister all receivers
   */
  protected void unregisterReceivers() {
    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(requireContext());
    lbm.unregisterReceiver(onCurrentLocationChanged);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    SmartexpActivity activity = (SmartexpActivity) getActivity();

    // A mismatch is only logged; the dialog still opens, and the save handler repeats the check
    // and skips the write.
    if (device != SmartApp.instance().getAccessedDevice()) Timber.e("device != SmartApp.instance().getAccessedDevice()");

    LayoutInflater inflater = requireActivity().getLayoutInflater();
    view = inflater.inflate(R.layout.edit_location_dialog, null);
    currentLocationView = view.findViewById(R.id.location_edit_current);
    fromView = view.findViewById(R.id.location_edit_from_label);
    bearingFromLabel = view.findViewById(R.id.location_edit_bearing_from_label);
    toView = view.findViewById(R.id.location_edit_to_label);
    bearingToLabel = view.findViewById(R.id.location_edit_bearing_to_label);
    manualBtn = view.findViewById(R.id.location_edit_manual);
    settingsBtn = view.findViewById(R.id.location_edit_location_settings);

    // Seeds the dialog with the last known fix; with lastEntryWasManual still false, a location
    // without accuracy is titled as a fix without accuracy.
    setLocation(appData.getValue().getLastLocation());

    AlertDialog dialog = new AlertDialog.Builder(Objects.requireNonNull(activity))
        .setTitle(R.string.device_edit_location_dialog_title)
        .setPositiveButton(R.string.save, (d, w) -> {

          Timber.d("set new device position");
          //set new device position. If the accessed device is still the same and the location is available
          if (device == SmartApp.instance().getAccessedDevice() && currentLocation != null && device != null)
          {
            // Reads the volatile field once so the write goes to the same object that was checked.
            Device dev = device;
            dev.setLocation(currentLocation, true);
          }

        })
        .setNegativeButton(R.string.cancel, (d, w) -> {

          Timber.d("cancel setting new device position");

          //do nothing

        })
        .setView(view)
        .create();

    dialog.setOnShowListener(onShowListener);

    return dialog;
  }

  //called whenever the current location has changed
  private final BroadcastReceiver onCurrentLocationChanged = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      // Reads the position from AppData rather than from the intent extra; the manual dialog
      // stores its value there before broadcasting.
      Location loc = appData.getValue().getLastLocation();

      // only set location when no manual location is already set or the updated location comes from "user" provider
      if (loc == null || !"user".equals(loc.getProvider())) {
        // Example: after a typed position, a GPS fix returns here and the typed value stays; a
        // second typed position passes and is shown.
        if (lastEntryWasManual)
          return;
      }

      // Set only by locations from the "user" provider.
      lastEntryWasManual = loc != null && "user".equals(loc.getProvider());

      // Save is enabled or disabled here because the show listener runs only once.
      setLocation(loc);
      ((AlertDialog) Objects.requireNonNull(getDialog())).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(currentLocation != null);
    }
  };

  private final View.OnClickListener manualClicked = new View.OnClickListener() {
    @Override
    public void onClick(View v) {

      Location acc = null;

      if(device != null) {
        acc = device.getLocation();
      }

      Location loc = null;

      // Prefers a copy of the candidate, so setting a bearing below does not change
      // currentLocation; without a candidate, the device's own location object is handed over.
      if (currentLocation != null)
        loc = new Location(currentLocation);
      else if (acc != null)
        loc = acc;

      // Fills a missing bearing from the device. Example: a fix with no bearing and a device
      // bearing of 120 reaches the manual dialog with bearing 120.
      if (loc != null && acc != null && !loc.hasBearing()) {
        if (acc.hasBearing())
          loc.setBearing(acc.getBearing());
      }

      ManualLocationDialogFragment df = new ManualLocationDialogFragment();
      // Set before show, because the manual dialog reads it in onCreateDialog.
      ManualLocationDialogFragment.savedLoc = loc; //pass the location to the manual location dialog fragment
      df.show(getParentFragmentManager(), "manual_location_dialog");
    }
  };

  /**
   * Registered in a field initializer, which runs at construction, before the fragment is created,
   * as registerForActivityResult requires.
   */
  ActivityResultLauncher<Intent> startForResult = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      result -> {

      });

  private final View.OnClickListener settingsClicked = view -> {
    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    startForResult.launch(intent);
  };


  /**
   * Called to set or update the current location
   * @param loc Location to use for "current"
   */
  public void setLocation(@Nullable Location loc)
  {
    currentLocation = loc;

    Location dev_loc = null;

    if(device != null) {
      dev_loc = device.getLocation();
    }

    // Formats the candidate for the target labels; the next two calls build the
    // device-versus-candidate strings, with the red style passed as the second appearance.
    Spanned fromLocation = Device.getLocationStringFromLocation(requireContext(), currentLocation, true, R.style.TextAppearance_AppTheme_Body1_Mono_Medium, false);
    Spanned fromBearing = Device.getBearingStringFromLocation(currentLocation, R.style.TextAppearance_AppTheme_Body1_Mono_Medium);

    Spanned compareLocation = Device.getComparedLocationString(requireContext(), dev_loc, currentLocation, true, R.style.TextAppearance_AppTheme_Body1_Mono_Medium, R.style.TextAppearance_AppTheme_Body1_Mono_Medium_Red, false);
    Spanned compareBearing = Device.getComparedBearingString(dev_loc, currentLocation, true, R.style.TextAppearance_AppTheme_Body1_Mono_Medium, R.style.TextAppearance_AppTheme_Body1_Mono_Medium_Red);

    String currentTitle = "";

    // Accuracy takes precedence, so 12.6 m is shown as 13. Otherwise a manual entry and a fix
    // without accuracy each get their own text, and null gets the "none" text.
    if (currentLocation != null) {
      if (currentLocation.hasAccuracy()) {
        currentTitle = String.format(SmartApp.instance().getActivity().getString(R.string.device_edit_location_dialog_current),
            Math.round(currentLocation.getAccuracy()));
      } else {
        if (this.lastEntryWasManual) {
          currentTitle = SmartApp.instance().getActivity().getString(R.string.device_edit_location_dialog_current_manual);
        } else {
          currentTitle = SmartApp.instance().getActivity().getString(R.string.device_edit_location_dialog_current_wo_accuracy);
        }
      }
    } else {
      currentTitle = SmartApp.instance().getActivity().getString(R.string.device_edit_location_dialog_current_none);
    }

    currentLocationView.setText(currentTitle);

    // The "from" labels show the comparison against the device location; the "to" labels below
    // show the candidate alone.
    fromView.setText(compareLocation);
    bearingFromLabel.setText(compareBearing);

    if (currentLocation != null) {
      toView.setVisibility(View.VISIBLE);
      bearingToLabel.setVisibility(View.VISIBLE);

      toView.setText(fromLocation);
      bearingToLabel.setText(fromBearing);
    } else {
      toView.setVisibility(View.INVISIBLE);
      bearingToLabel.setVisibility(View.INVISIBLE);

      settingsBtn.setVisibility(View.VISIBLE);
    }

    // Listeners are reattached on each call; setOnClickListener replaces the previous one, so this
    // has no further effect.
    manualBtn.setOnClickListener(manualClicked);
    settingsBtn.setOnClickListener(settingsClicked);
  }

}
