/*
 * Shows the details of the device that SmartApp holds as the accessed device: its name, hex ID,
 * GUID, location and bearing relative to the phone, type, signal and battery. It also lets the
 * user rename the device, edit its location and run device actions from the options menu.
 * Receivers registered in onCreate and removed in onDestroy handle local broadcasts: name and
 * location changes persist the device and trigger a sync, location-service fixes may auto-save a
 * new device location, key-exchange events set kexInProgress, and session changes rebuild the
 * menu. If the device has been silent for over 30 seconds, a new location waits in pendingLocation
 * until RtcViewModel's reply applies it or its timeout discards it.
 */
package com.lorvinex.smartexp.device;

import static org.koin.java.KoinJavaComponent.inject;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvinex.ViewModelFactory;
import com.lorvinex.auth.data.LoginRepository;
import com.lorvinex.feature.certFetching.CertFetchingRepository;
import com.lorvinex.image.ImageLoaderFragment;
import com.lorvinex.modeluge.ModelugeConst;
import com.lorvinex.reboot.RebootViewModel;
import com.lorvinex.rtc.RtcViewModel;
import com.lorvinex.security.DSecJNI;
import com.lorvinex.smartexp.AppData;
import com.lorvinex.smartexp.KeyExchangeFragment;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.smartexp.SmartexpActivity;
import com.lorvinex.smartexp.db.entity.DeviceEntity;
import com.lorvinex.util.AppPreferences;
import com.lorvinex.util.Utility;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;

import kotlin.Lazy;

import timber.log.Timber;

public class DeviceInfoFragment extends Fragment {

    /**
     * The inflated root; it is cleared in onDestroyView together with the other view fields, while
     * the fragment itself is retained.
     */
    public View view;

    /**
     * Koin lazy injections; each dependency is resolved on its first getValue call, which happens
     * in onViewCreated, the receivers or setLocationText.
     */
    private Lazy<AppPreferences> appPrefs = inject(AppPreferences.class);
    private Lazy<AppData> appData = inject(AppData.class);
    private Lazy<LoginRepository> loginRepository = inject(LoginRepository.class);
    private Lazy<CertFetchingRepository> certFetchingRepository = inject(CertFetchingRepository.class);
    private TextView locationText;
    private TextView bearingText;
    private ImageButton locationEditBtn;
    /**
     * Set from key-exchange broadcasts. While it is true, the unclaim and certificate-fetch menu
     * items show a snackbar instead of acting.
     */
    private boolean kexInProgress = false;

    private RebootViewModel rebootViewModel;
    private RtcViewModel rtcViewModel;

    /**
     * A location waiting for confirmation that the device is in range. onCurrentLocationChanged
     * sets it; deviceInRange applies and clears it, and deviceOutOfRange just clears it.
     */
    private Location pendingLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.d("onCreate (" + this.hashCode() + ")");

        // Retaining the instance keeps kexInProgress, pendingLocation and the registered receivers
        // across configuration changes, because only the view is recreated.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Registered here rather than with the view, so broadcasts are still tracked while no view
        // exists; setLocationText checks the view fields for null for that reason.
        registerReceivers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Timber.d("onCreateView (" + this.hashCode() + ")");

        super.onCreateView(inflater, container, savedInstanceState);

        TextView deviceName;
        TextView deviceId;

        // Read once per view creation. A null device leaves the layout with its default content
        // and attaches no listeners.
        final Device device = SmartApp.instance().getAccessedDevice();

        view = inflater.inflate(R.layout.device_info, container, false);

        if (device != null) {

            deviceName = view.findViewById(R.id.device_name_edit);
            deviceName.setText(device.getName());
            // Added after setText, so filling in the current name does not count as an edit. The
            // watcher only flags a change; the rename itself waits until focus leaves the field.
            deviceName.addTextChangedListener(nameEditTextWatcher);
            deviceName.setOnEditorActionListener(editorActionListener);
            deviceName.setOnFocusChangeListener(nameEditFocusChangeListener);

            deviceId = view.findViewById(R.id.device_id_text);
            // Formats the ID as uppercase hex padded to at least four digits; for example, 42
            // becomes 002A.
            deviceId.setText(String.format("%04X", device.getId()));

            deviceId = view.findViewById(R.id.device_guid_text);
            deviceId.setText((device.getGUID()));

            locationText = view.findViewById(R.id.device_location_text);
            bearingText = view.findViewById(R.id.device_bearing_text);

            setLocationText();

            locationEditBtn = view.findViewById(R.id.device_location_edit_button);
            locationEditBtn.setOnClickListener(locationEditClicked);
            TooltipCompat.setTooltipText(locationEditBtn, requireContext().getString(R.string.device_location_edit_btn));

            ImageView deviceTypePict = view.findViewById(R.id.device_type_image);
            deviceTypePict.setImageResource(device.getTypeDrawableRes());

            TextView deviceTypeText = view.findViewById(R.id.device_type_text);
            deviceTypeText.setText(device.getTypeStringRes());

            ImageView deviceSignalImg = view.findViewById(R.id.device_signal_image);
            deviceSignalImg.setImageResource(device.getSignalDrawableRes());

            TextView deviceSignalText = view.findViewById(R.id.device_signal_text);
            deviceSignalText.setText((device.getSignalStringRes()));

            ImageView deviceBattImg = view.findViewById(R.id.device_battery_image);
            deviceBattImg.setImageResource(device.getBatteryDrawable());

            TextView deviceBattText = view.findViewById(R.id.device_battery_text);
            deviceBattText.setText(device.getBatteryPercentStr());
        } else {
            Timber.e("Device is NULL!");
        }

        if (container != null) {
            container.recomputeViewAttributes(view);
        }

        return view;
    }

    /**
     * Set by the text watcher and cleared after a sync, so losing focus without typing sends
     * nothing.
     */
    private boolean nameModified = false;

    private TextWatcher nameEditTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            nameModified = true;
        }
    };

    /**
     * Returning false leaves the IME action to the default handling. Clearing focus here is what
     * triggers the name sync in nameEditFocusChangeListener.
     */
    private TextView.OnEditorActionListener editorActionListener = (view, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
            view.clearFocus();
        }
        return false;
    };

    private final View.OnFocusChangeListener nameEditFocusChangeListener = (v, hasFocus) -> {
        if (!hasFocus && nameModified) {
            Device device = SmartApp.instance().getAccessedDevice();

            if (device != null && v instanceof TextView) {

                String name = ((TextView) v).getText().toString();

                // An emptied field is sent as a null name rather than an empty string.
                if (name.isEmpty()) {
                    name = null;
                }

                Timber.d("Name field lost focus, syncing name: %s", name);

                device.setName(name, true);

                // Reset only after a sync. If no device is accessed, the flag stays set and the
                // next focus loss tries again.
                nameModified = false;
            }
        }
    };

    private View.OnClickListener locationEditClicked = view -> {
        EditLocationDialogFragment editLocationDialog = new EditLocationDialogFragment();
        // The dialog reads its device from a static field, which is set here just before the
        // dialog is shown.
        EditLocationDialogFragment.device = SmartApp.instance().getAccessedDevice();
        editLocationDialog.show(getParentFragmentManager(), "edit_location_dialog");
    };

    protected BroadcastReceiver communicationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("SECURITY_KEY_EXCHANGE".equals(action)) {
                Bundle extras = intent.getExtras();
                // requireNonNull makes an intent without extras fail at this point; a missing key
                // reads as 0 through getInt.
                int addr = Objects.requireNonNull(extras).getInt("addr");
                int statusCode = extras.getInt("statusCode");

                // Events for any address other than the accessed device are ignored. Any status
                // other than KE_DONE counts as an ongoing exchange.
                if (SmartApp.instance().getAccessedDevice() != null && addr == SmartApp.instance().getAccessedDevice().getId()) {
                    if (statusCode == DSecJNI.KE_DONE) {
                        kexInProgress = false;
                    } else {
                        kexInProgress = true;
                    }
                }
            } else if ("SECURITY_KEY_EXCHANGE_NOT_NECESSARY".equals(action)) {
                Bundle extras = intent.getExtras();
                int addr = Objects.requireNonNull(extras).getInt("addr");

                // Clears the flag only when a KeyExchangeFragment for that address is still
                // reachable through the weak map. A missing entry or a collected fragment leaves
                // the flag unchanged, and the address is not compared with the accessed device.
                if (SmartApp.instance().keyExchanges != null) {
                    WeakReference<KeyExchangeFragment> fragmentWeakReference = SmartApp.instance().keyExchanges.get(addr);
                    KeyExchangeFragment keyExchangeFragment = fragmentWeakReference != null ? fragmentWeakReference.get() : null;

                    if (keyExchangeFragment != null) {
                        kexInProgress = false;
                    }
                }
            } else if ("SECURITY_KEY_EXCHANGE_IN_PROGRESS".equals(action)) {
                // Unlike SECURITY_KEY_EXCHANGE, this action sets the flag without checking an
                // address.
                kexInProgress = true;
            }
        }
    };

    /**
     * Persists the accessed device after both name and location changes, then commits it to the
     * server. Only a location change refreshes the text.
     */
    private BroadcastReceiver onDeviceDataChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Device device = SmartApp.instance().getAccessedDevice();
            final String action = intent.getAction();

            if ("device_location_changed".equals(action)) {
                setLocationText();
            }

            if (device != null) {
                // Each broadcast builds a fresh DeviceEntity from the current device state, and
                // forceDeviceSync is passed in as the callback. This runs for both registered
                // actions and is skipped when no device is accessed.
                appData.getValue().getRepository().updateDevice(new DeviceEntity(device), () -> SmartApp.instance().forceDeviceSync());
            }
        }
    };

    /**
     * Called when an RTC reply arrives, meaning the device answered. It applies the held location
     * if there is one and then always clears it, so a later reply cannot apply it again.
     */
    public void deviceInRange() {
        Device accessedDevice = SmartApp.instance().getAccessedDevice();

        if (pendingLocation != null && accessedDevice != null) {
            Timber.i("Setting device location to %s", Utility.getLocationString(requireContext(), pendingLocation, false));

            accessedDevice.setLocation(pendingLocation, true);
        }

        pendingLocation = null;
    }

    /**
     * Called on RTC timeout. It drops the held location, so a device that did not answer keeps its
     * previous location.
     */
    public void deviceOutOfRange() {
        pendingLocation = null;
    }

    private BroadcastReceiver onCurrentLocationChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Device device = SmartApp.instance().getAccessedDevice();

            // Nothing is saved unless location autosave is enabled in preferences; the location
            // text is still refreshed at the end in every case.
            if (device != null && appPrefs.getValue().getEnableDeviceLocationAutosave()) {
                final Location oldLocation = device.getLocation();
                final Location newLocation = intent.getParcelableExtra("com.lorvinex.service.extra.LOCATION");

                // Fixes whose provider is "user" are never auto-saved.
                if (newLocation != null && !newLocation.getProvider().equals("user")) {
                    // Accepts the fix in three cases. First, the device has no location. Second,
                    // the old location is not user-entered and the new fix is more than 200 m
                    // away. Third, the device location was modified this session, the fix is more
                    // accurate, and the old provider is none of server, user or database. For
                    // example, an old gps fix 150 m away with 30 m accuracy is replaced by one
                    // with 10 m accuracy only when locationModified and modifiedThisSession are
                    // both true.
                    if (oldLocation == null ||
                            (
                                    !oldLocation.getProvider().equals("user") && newLocation.distanceTo(oldLocation) > 200.0f
                            ) || (
                                    device.locationModified && device.modifiedThisSession && newLocation.getAccuracy() < oldLocation.getAccuracy()
                                            && !oldLocation.getProvider().equals("server")
                                            && !oldLocation.getProvider().equals("user") && !oldLocation.getProvider().equals("database")
                            )) {
                        // Re-evaluates each condition separately so the log shows which one
                        // triggered the update; the null checks keep it working when there was no
                        // previous location.
                        Timber.i("Auto updating device location from: " + Utility.getLocationString(requireContext(), oldLocation, false) +
                                " to: " + Utility.getLocationString(requireContext(), newLocation, false) +
                                " distance: " + (oldLocation != null ? newLocation.distanceTo(oldLocation) : "inf") + " accuracy:" + newLocation.getAccuracy() +
                                " because [" + "no location=" + (oldLocation == null) + " or " +
                                "distance=" + (oldLocation != null && !oldLocation.getProvider().equals("user") && newLocation.distanceTo(oldLocation) > 200.0f) + " or " +
                                "better accuracy=" + (oldLocation != null && device.locationModified && device.modifiedThisSession && newLocation.getAccuracy() < oldLocation.getAccuracy()
                                && !oldLocation.getProvider().equals("server") && !oldLocation.getProvider().equals("user") && !oldLocation.getProvider().equals("database")) +
                                "]" + " current provider: " + (oldLocation == null ? null : oldLocation.getProvider()));

                        // Copies only longitude, latitude, accuracy and altitude into a new
                        // Location with the same provider, so the fix's time, bearing and speed
                        // are not carried over.
                        Location adjustedLocation = new Location(newLocation.getProvider());

                        adjustedLocation.setLongitude(newLocation.getLongitude());
                        adjustedLocation.setLatitude(newLocation.getLatitude());
                        adjustedLocation.setAccuracy(newLocation.getAccuracy());
                        adjustedLocation.setAltitude(newLocation.getAltitude());

                        // After more than 30 seconds without contact, an RTC query is sent and the
                        // location waits in pendingLocation for the reply or the timeout.
                        // Otherwise it is saved immediately. A newer fix arriving before the reply
                        // replaces the pending one.
                        if (device.getSecondsSinceLastContact() > 30) {
                            Timber.d("Checking if device " + Integer.toHexString(device.getId()) + " is still in range");

                            rtcViewModel.get();

                            pendingLocation = adjustedLocation;
                        } else {
                            device.setLocation(adjustedLocation, true);
                        }
                    }
                }
            }

            setLocationText();
        }
    };

    private BroadcastReceiver onSessionStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Update options menu according to the session state.
            Timber.d("Session state changed, refreshing menu");
            // getActivity can be null here because the receivers stay registered until onDestroy,
            // including while the fragment is detached.
            Activity activity = getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.device_info, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_conf_params) {
            ((SmartexpActivity) requireActivity()).openConfParams();
        } else if (item.getItemId() == R.id.menu_trace) {
            ((SmartexpActivity) requireActivity()).openTrace();
        } else if (item.getItemId() == R.id.menu_modeluge) {
            ((SmartexpActivity) requireActivity()).openModeluge(ModelugeConst.AMID_MODELUGE);
        } else if (item.getItemId() == R.id.menu_cam_modeluge) {
            ((SmartexpActivity) requireActivity()).openModeluge(ModelugeConst.AMID_CAM_MODELUGE);
        } else if (item.getItemId() == R.id.menu_cert_upload) {
            ((SmartexpActivity) requireActivity()).openCertUpload();
        } else if (item.getItemId() == R.id.menu_modem_log) {
            ((SmartexpActivity) requireActivity()).openModemLog();
        } else if (item.getItemId() == R.id.menu_reboot) {
            // The outcome arrives through the rebooted and timeout observers set up in
            // onViewCreated.
            rebootViewModel.reboot();
        } else if (item.getItemId() == R.id.menu_unclaim) {
            Device device = SmartApp.instance().getAccessedDevice();

            if (device != null) {
                // Unclaim and certificate fetch are both refused during a key exchange, using the
                // same message.
                if (kexInProgress) {
                    ((SmartexpActivity) requireActivity()).showDismissibleSnackbar(R.string.unclaim_kex_ongoing);
                } else {
                    showUnclaimDialog(device.getId(), device.getGUID(), device.getTypeString());
                }
            }
        } else if (item.getItemId() == R.id.menu_fetch) {
            final Device device = SmartApp.instance().getAccessedDevice();

            if (device != null) {
                if (kexInProgress) {
                    ((SmartexpActivity) requireActivity()).showDismissibleSnackbar(R.string.unclaim_kex_ongoing);
                } else {
                    ((SmartexpActivity) requireActivity()).startFetchCertByDeviceCert(device.getId(), device.getGUID(), 1);
                }
            }
        }

        // Every branch ends here, so false is returned even for items that were handled.
        return false;
    }

    /**
     * The unclaim runs only from the positive button, using the ID, GUID and type captured when
     * the menu item was chosen.
     */
    private void showUnclaimDialog(final int id, final String guid, String deviceType) {
        AlertDialog alertDialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.unclaim_device)
                .setMessage(R.string.unclaim_device_description)
                .setPositiveButton(R.string.ok, (dialog, id1) -> {
                    ((SmartexpActivity) requireActivity()).unClaimDevice(id, guid, deviceType);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.cancel, (dialog, id1) -> dialog.dismiss())
                .create();

        // The dialog's buttons can only be looked up once it is shown, so their color is set in
        // the show listener; both buttons get the warning color.
        alertDialog.setOnShowListener(dialog -> {
            Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

            if (button != null) {
                button.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_warning));
            }

            button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

            if (button != null) {
                button.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_warning));
            }
        });

        alertDialog.show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // One factory feeds both view models and captures the device that is accessed at view
        // creation.
        final ViewModelFactory modelFactory = new ViewModelFactory(
                appPrefs.getValue(),
                appData.getValue(),
                loginRepository.getValue(),
                certFetchingRepository.getValue(),
                SmartApp.instance(),
                SmartApp.instance().getAccessedDevice(),
                null,
                this,
                null);

        rebootViewModel = new ViewModelProvider(this, modelFactory).get(RebootViewModel.class);

        // Observers are tied to the view lifecycle, so they stop with each destroyed view even
        // though the fragment is retained; only true values produce a snackbar.
        rebootViewModel.getDeviceRebooted().observe(getViewLifecycleOwner(), rebooted -> {
            if (rebooted) {
                Timber.d("reboot command acked");

                SmartApp.instance().getActivity().showSnackbar(R.string.reboot_cmd_acked, -1);
            }
        });
        rebootViewModel.getDeviceRebootTimeout().observe(getViewLifecycleOwner(), timedOut -> {
            if (timedOut) {
                Timber.d("reboot command timed out");

                SmartApp.instance().getActivity().showSnackbar(R.string.reboot_cmd_timeout, -1);
            }
        });

        rtcViewModel = new ViewModelProvider(this, modelFactory).get(RtcViewModel.class);

        // Together with the rtc observer below, this decides pendingLocation: a timeout drops it
        // through deviceOutOfRange, and a non-null reply applies it through deviceInRange.
        rtcViewModel.getRtcTimeout().observe(getViewLifecycleOwner(), timedOut -> {
            if (timedOut) {
                Timber.e("Device rtc timeout");

                deviceOutOfRange();
            }
        });

        rtcViewModel.getRtc().observe(getViewLifecycleOwner(), rtc -> {
            if (rtc != null) {
                Timber.d("Device rtc: %s", new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US).format(rtc.getTime()));

                deviceInRange();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        final Activity activity = getActivity();

        if (activity != null) {
            activity.invalidateOptionsMenu();
        }

        // Logs a screen-view event to Firebase Analytics on every resume, with the class name and
        // a fixed screen name.
        final Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, this.getClass().getSimpleName());
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "device details");

        FirebaseAnalytics.getInstance(requireContext().getApplicationContext()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    @Override
    public void onStop() {
        Timber.d("onPause (" + this.hashCode() + ")");

        super.onStop();
    }

    @Override
    public void onDestroyView() {

        Timber.d("onDestroyView (" + this.hashCode() + ")");

        // Only view references are cleared; the retained fragment keeps its flags, pending
        // location and receivers.
        view = null;
        locationText = null;
        bearingText = null;
        locationEditBtn = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy (" + this.hashCode() + ")");

        // Cancels any picture request from the ImageLoaderFragment that the status fragment
        // manager finds, before the screen goes away.
        ImageLoaderFragment imageLoaderFragment = (ImageLoaderFragment) SmartApp.instance().statusFragManager.findInstanceOf(ImageLoaderFragment.class);
        if (imageLoaderFragment != null) {
            imageLoaderFragment.cancelGetPicture();
        }

        unregisterReceivers();

        // Runs after the receivers are unregistered, so none of this fragment's receivers can run
        // once the accessed device is cleared.
        SmartApp.instance().setAccessedDevice(null);

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Timber.d("onDetach (" + this.hashCode() + ")");

        super.onDetach();
    }

    protected void registerReceivers() {
        // requireContext needs the fragment to be attached; onCreate is called after attachment.
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(requireContext());

        // Name and location changes share one receiver, which refreshes the text only for location
        // changes.
        IntentFilter intentFilter = new IntentFilter("device_name_changed");
        intentFilter.addAction("device_location_changed");

        broadcastManager.registerReceiver(onDeviceDataChanged, intentFilter);

        // Fixes from the location service go to onCurrentLocationChanged, which decides whether to
        // save them.
        intentFilter = new IntentFilter("com.lorvinex.service.action.LOCATION_BROADCAST");
        broadcastManager.registerReceiver(onCurrentLocationChanged, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction("SECURITY_KEY_EXCHANGE");
        intentFilter.addAction("SECURITY_KEY_EXCHANGE_NOT_NECESSARY");
        intentFilter.addAction("SECURITY_KEY_EXCHANGE_IN_PROGRESS");

        broadcastManager.registerReceiver(communicationReceiver, intentFilter);

        intentFilter = new IntentFilter("SESSION_STATE_CHANGED");
        broadcastManager.registerReceiver(onSessionStateChanged, intentFilter);
    }

    /**
     * Mirrors registerReceivers.
     */
    protected void unregisterReceivers() {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(requireContext());

        broadcastManager.unregisterReceiver(onDeviceDataChanged);
        broadcastManager.unregisterReceiver(onCurrentLocationChanged);
        broadcastManager.unregisterReceiver(onSessionStateChanged);
        broadcastManager.unregisterReceiver(communicationReceiver);
    }

    /**
     * Compares the device location with the phone's last known location from AppData, passing a
     * normal and a red text appearance to the helpers. The null checks let receivers call this
     * while no view exists.
     */
    private void setLocationText() {
        Device device = SmartApp.instance().getAccessedDevice();

        if (device != null) {
            if (locationText != null) {
                locationText.setText(Device.getComparedLocationString(requireContext(), device.getLocation(),
                        appData.getValue().getLastLocation(),
                        true, R.style.TextAppearance_AppTheme_Body1,
                        R.style.TextAppearance_AppTheme_Body1_Red, true));
            }

            if (bearingText != null) {
                bearingText.setText(Device.getComparedBearingString(device.getLocation(),
                        appData.getValue().getLastLocation(),
                        true, R.style.TextAppearance_AppTheme_Body1,
                        R.style.TextAppearance_AppTheme_Body1_Red));
            }
        }
    }
}
