/*
 * Runs the app's main screen. It keeps the device list and the per-device screens in fragment
 * containers, turns radio search results into the app-wide claimed and unclaimed device lists, and
 * sets up the connector link over USB serial or Bluetooth through Communication. It also reacts to
 * key-exchange broadcasts, permission results, location settings, network changes and session
 * events. onCreate sets up the shared status-fragment state and posts lateInit, which builds the
 * view models and their observers; onStart binds LocationService and joins the EventBus, and
 * onResume registers the receivers and network callback that onPause removes. commReady,
 * commFailed, commCancelled and setupCommFailed take the connection's outcome, and calcMenuState
 * recomputes the options menu from which fragments are visible.
 */
package com.lorvinex.smartexp;

import static org.koin.java.KoinJavaComponent.inject;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.location.LocationManagerCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.lorvinex.ViewModelFactory;
import com.lorvinex.alarm.AlarmFragment;
import com.lorvinex.auth.SessionValidator;
import com.lorvinex.auth.data.LoginRepository;
import com.lorvinex.auth.ui.prelogin.PreLoginActivity;
import com.lorvinex.auth.ui.profile.ProfileFragment;
import com.lorvinex.cert_upload.CertUploadFragment;
import com.lorvinex.cert_upload.CertUploadProgressFragment;
import com.lorvinex.claiming.ClaimingViewModel;
import com.lorvinex.communication.Communication;
import com.lorvinex.confparam.ConfParamFragment;
import com.lorvinex.confparam.ConfParamsFragment;
import com.lorvinex.event.DevicesUpdatedEvent;
import com.lorvinex.event.NetworkStatusEvent;
import com.lorvinex.event.SessionExpiredEvent;
import com.lorvinex.event.SessionTokenAcquired;
import com.lorvinex.event.StoragePermissionEvent;
import com.lorvinex.feature.certFetching.CertFetchingRepository;
import com.lorvinex.image.ImageHolderFragment;
import com.lorvinex.modeluge.FirmwareImagesManagementFragment;
import com.lorvinex.modeluge.ModelugeDisplayFragment;
import com.lorvinex.modem_log.ModemLogFragment;
import com.lorvinex.motesearch.ConnectorBatteryLowDialog;
import com.lorvinex.motesearch.ConnectorMoteChecker;
import com.lorvinex.motesearch.MoteSearchFragment;
import com.lorvinex.motesearch.MoteSearchViewModel;
import com.lorvinex.motesearch.SetChannelFailedDialog;
import com.lorvinex.motesearch.message.ResultMessage;
import com.lorvinex.security.DSecJNI;
import com.lorvinex.security.KeyExchangeStatusData;
import com.lorvinex.security.message.KeyExchangeDataMessage;
import com.lorvinex.server.SynchroFragment;
import com.lorvinex.server.api.certprovider.CertificateName;
import com.lorvinex.service.LocationService;
import com.lorvinex.siren.SirenFragment;
import com.lorvinex.smartexp.db.EntityCallback;
import com.lorvinex.smartexp.db.entity.DeviceEntity;
import com.lorvinex.smartexp.device.Device;
import com.lorvinex.smartexp.device.DeviceClaimStatus;
import com.lorvinex.smartexp.device.DeviceInfoFragment;
import com.lorvinex.smartexp.device.DevicesFragment;
import com.lorvinex.smartexp.prefs.CertMissingDialogFragment;
import com.lorvinex.smartexp.prefs.MainPrefsFragment;
import com.lorvinex.trace.TraceListFragment;
import com.lorvinex.util.AppPreferences;
import com.lorvinex.util.InternetCheck;
import com.lorvinex.util.Utility;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.Dispatchers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

import timber.log.Timber;

public class SmartexpActivity extends BaseActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
        SharedPreferences.OnSharedPreferenceChangeListener, SetChannelFailedDialog.SetChannelFailedDialogListener {

    /**
     * Private broadcast action shared by the PendingIntent that openUSBDevice hands to
     * UsbManager.requestPermission and by the filter of usbPermissionReceiver; both must use the
     * same string or the grant result never arrives.
     */
    private static final String INTENT_ACTION_GRANT_USB = "com.lorvinex.smartexp.reconeyez.GRANT_USB";

    /**
     * Window in milliseconds for the second back press at the root; onBackPressedCallback posts
     * the reset of doubleBackToExitPressedOnce after this delay.
     */
    public static final int DOUBLE_BACK_EXIT_TIME = 3000;

    /**
     * Group id of the channel items in the search button's context menu; onContextItemSelected
     * uses it to tell channel picks apart, and each item's id carries the channel (11 to 26, or -1
     * for all channels).
     */
    public static final int SEARCH_BUTTON_CONTEXT_MENU_GROUP = 19;
    /**
     * Pause in milliseconds before keyExchangeEnded retries a key exchange that the remote side
     * rejected.
     */
    private static final long KEX_ACCESS_RETRY_DELAY_MS = 2000L;
    /**
     * Limit of automatic retries per address. Traced with 2: stored attempts 0 leads to a retry
     * and stores 1, attempts 1 retries and stores 2, and attempts 2 is not below the limit, so the
     * count is deleted and the failure snackbar shows.
     */
    private static final int MAX_KEX_ACCESS_RETRIES = 2;
    /**
     * Milliseconds the unclaiming status screen stays after a successful unclaim before it is
     * removed and a new search starts.
     */
    private static final long UNCLAIM_RESCAN_DELAY_MS = 3600;
    /**
     * Set by the first back press at the root; cleared after DOUBLE_BACK_EXIT_TIME and on every
     * onResume, so only a second press inside that window finishes the activity.
     */
    public boolean doubleBackToExitPressedOnce = false;
    /**
     * Read by calcMenuState for the reboot item's enabled state. It becomes true when the key
     * exchange with the accessed device reaches KE_DONE or is reported as not necessary, and false
     * while an exchange is in progress or when it ends with any other status.
     */
    protected boolean enableRebootMenuItem = false;
    /**
     * Created lazily by createNewComm with the application context and this activity, then reused
     * for every later Communication instance.
     */
    private CommCallback commCallback;
    /**
     * The current connector link. It is null until createNewComm runs and is set back to null on
     * failure, cancel and in onDestroy; the search menu item and the scan buttons follow its
     * connected and connecting state.
     */
    private Communication comm;
    /**
     * These fragment references are filled by tag lookup after recreation in onCreate. The open*
     * methods create and show a screen only while its field is null, so a field that is already
     * set makes the call do nothing.
     */
    public DevicesFragment devicesFragment;
    public DeviceInfoFragment deviceInfoFragment;
    public AlarmFragment alarmFragment;
    public SirenFragment sirenFragment;
    public ImageHolderFragment imageHolderFragment;
    public ModelugeDisplayFragment modelugeDisplayFragment;
    public TraceListFragment traceListFragment;
    public ConfParamsFragment confParamsFragment;
    public CertUploadFragment certUploadFragment;
    public ModemLogFragment modemLogFragment;
    public ProfileFragment profileFragment;
    /**
     * Latest list of stored device rows, fed by the repository LiveData observed in lateInit;
     * onDevicesUpdatedEvent merges it into the in-memory devices by GUID. It stays empty until the
     * first emission.
     */
    private List<DeviceEntity> dbDevices = new ArrayList<>();

    /**
     * Created in onCreate on the main thread, so posted work runs on the UI looper. onDestroy sets
     * it to null, so every poster checks for null first; tasks that were already posted before
     * that still run.
     */
    public Handler handler;

    /**
     * Static flag that is true between onResume and onPause; delayed retries, searches and
     * connector messages check it before acting.
     */
    private static boolean isRunning;

    /**
     * Assigned in lateInit, so it is only set after that posted step has run;
     * onSharedPreferenceChanged checks it for null.
     */
    private @NonNull FirebaseAnalytics firebaseAnalytics;

    /**
     * Maps a node address to the caId taken from the first key-exchange data chunk (offset 0), so
     * later chunks of the same certificate can find their buffer; onKeyExchangeDataMessage deletes
     * the entry once the buffer is full.
     */
    public SparseIntArray nodeKexCaId = new SparseIntArray();

    /**
     * Per-address count of automatic retries after a REMOTE_REJECTED key exchange; cleared on
     * KE_DONE or when the limit has been used up.
     */
    private final SparseIntArray kexAccessRetries = new SparseIntArray();
    /**
     * Static copy of the last menu given to onCreateOptionsMenu or onPrepareOptionsMenu;
     * updateMenu recomputes it without rebuilding. It is null until the first menu exists, and
     * calcMenuState then skips the menu part.
     */
    private static Menu menu;

    /**
     * Injected lazily; each getValue() resolves the shared instance on first use.
     */
    private final Lazy<AppPreferences> appPrefs = inject(AppPreferences.class);
    private final Lazy<SettingsManager> settingsManager = inject(SettingsManager.class);
    private final Lazy<AppData> appData = inject(AppData.class);
    private final Lazy<LoginRepository> loginRepository = inject(LoginRepository.class);
    private final Lazy<CertFetchingRepository> certFetchRepository = inject(CertFetchingRepository.class);

    /**
     * USB permission progress: Unknown becomes Requested in openUSBDevice, then Granted or Denied
     * in usbPermissionReceiver. Every failure or cancel path resets it to Unknown so the next
     * attempt can ask again.
     */
    private enum UsbPermission {Unknown, Requested, Granted, Denied}

    /**
     * Assigned in lateInit; getAccount and logout use it.
     */
    private AccountManager accountManager;

    private AccountManagerFuture<Bundle> accountManagerFuture;

    private Call<List<CertificateName>> certListCall;

    /**
     * Toolbar logo and title start margin, saved the first time setCustomTitle shows a custom
     * title so that restoring the app title can put them back.
     */
    private Drawable appBarLogo;
    private int titleStartMargin;

    /**
     * Number of search-result entries already handled. The results observer starts at this index
     * so each ResultMessage is handled once; for example, a list of 3 followed by a list of 5
     * handles indexes 3 and 4 the second time. A new search resets it to 0.
     */
    private int searchResultsProcessedCount = 0;

    /**
     * Builds the window: edge-to-edge content, toolbar, back handling, the USB grant receiver and
     * the first fragments on a fresh start, or rebinds the fragment fields by tag after
     * recreation. The slower setup is posted to lateInit.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate (" + this.hashCode() + ")");
        handler = new Handler();
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_smartexp);
        // Registers this as the app's current activity; endSearch, unClaimDevice and choseDevice
        // reach back through SmartApp.instance().getActivity().
        SmartApp.instance().setActivity(this);
        // A fresh start replaces the app-wide status fragment manager and the key-exchange and
        // node-cert tables, dropping whatever an earlier activity left. After recreation they are
        // kept, so exchanges in progress survive a rotation.
        if (savedInstanceState == null) {
            SmartApp.instance().statusFragManager = new StatusFragmentManager();
            SmartApp.instance().keyExchanges = new SparseArray<>();
            SmartApp.instance().nodeCerts = new SparseArray<>();
        }

        // These null checks also cover a saved state arriving in a new process, where the
        // application fields start out null even though savedInstanceState is not.
        if (SmartApp.instance().statusFragManager == null) {
            SmartApp.instance().statusFragManager = new StatusFragmentManager();
        }

        if (SmartApp.instance().keyExchanges == null) {
            SmartApp.instance().keyExchanges = new SparseArray<>();
        }

        if (SmartApp.instance().nodeCerts == null) {
            SmartApp.instance().nodeCerts = new SparseArray<>();
        }

        Toolbar myToolbar = findViewById(R.id.action_bar);
        setSupportActionBar(myToolbar);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Removing before adding keeps the listener registered exactly once.
        fragmentManager.removeOnBackStackChangedListener(onBackStackChangedListener);
        fragmentManager.addOnBackStackChangedListener(onBackStackChangedListener);

        if (savedInstanceState == null) {
            // The RetainedFragment is added with container id 0, so it has no view. It shares one
            // transaction with the device list, which goes into the bottom space only when no
            // added list fragment exists under its tag.
            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            RetainedFragment retainedFragment = new RetainedFragment();
            fragmentTransaction.add(0, retainedFragment, "retained_fragment");

            DevicesFragment df = (DevicesFragment) fragmentManager.findFragmentByTag("device_list_fragment");
            devicesFragment = df;
            if (devicesFragment == null || !devicesFragment.isAdded()) {
                devicesFragment = new DevicesFragment();
                fragmentTransaction.add(R.id.bottom_fragment_space, devicesFragment, "device_list_fragment");
            }

            // commit throws IllegalStateException once the state has been saved; the error is only
            // logged, and the activity continues without the initial fragments.
            try {
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                Timber.e(e);
            }

        } else {
            // After recreation the fragment manager has restored the fragments itself, so only the
            // fields are re-pointed at them by tag; missing tags leave a field null.
            devicesFragment = (DevicesFragment) fragmentManager.findFragmentByTag("device_list_fragment");
            deviceInfoFragment = (DeviceInfoFragment) fragmentManager.findFragmentByTag("device_info_fragment");
            alarmFragment = (AlarmFragment) fragmentManager.findFragmentByTag("alarm_fragment");
            sirenFragment = (SirenFragment) fragmentManager.findFragmentByTag("siren_fragment");
            imageHolderFragment = (ImageHolderFragment) fragmentManager.findFragmentByTag("image_holder_fragment");
            modelugeDisplayFragment = (ModelugeDisplayFragment) fragmentManager.findFragmentByTag("modeluge_display_fragment");
            traceListFragment = (TraceListFragment) fragmentManager.findFragmentByTag("trace_list_fragment");
            confParamsFragment = (ConfParamsFragment) fragmentManager.findFragmentByTag("conf_param_list_fragment");
            profileFragment = (ProfileFragment) fragmentManager.findFragmentByTag("profile_fragment");
        }

        // The layout draws under the system bars, so the toolbar takes the top inset of the system
        // bars and display cutout as its top padding and keeps its other padding. The insets are
        // returned unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(myToolbar, (v, insets) -> {
            Insets systemInsets = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(v.getPaddingLeft(), systemInsets.top, v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });

        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // the grant comes from the system through the PendingIntent made in openUSBDevice
        ContextCompat.registerReceiver(this, usbPermissionReceiver, new IntentFilter(INTENT_ACTION_GRANT_USB), ContextCompat.RECEIVER_NOT_EXPORTED);

        // lateInit runs after onCreate returns. View models, observers, analytics and
        // keep-screen-on only exist from then on, which is why later code checks
        // moteSearchViewModel and firebaseAnalytics for null.
        handler.post(() -> lateInit(savedInstanceState));
    }

    /**
     * Set in onRequestPermissionsResult when the system says a rationale should be shown;
     * onAttachedToWindow then shows the rationale dialog instead of checking the permission state.
     */
    private boolean showBluetoothPermissionRationale = false;
    private boolean showLocationPermissionRationale = false;

    /**
     * Posted from onCreate. It updates the security provider, creates the search and claiming view
     * models with one shared factory, and wires the search observers that keep the app-wide device
     * lists in step with radio results.
     */
    private void lateInit(@Nullable Bundle savedInstanceState) {
        Timber.d("lateInit");
        try {
            // Play services updates the security provider here; if it is missing or needs repair,
            // the error is logged and the platform provider stays in use.
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            Timber.e(e);
        }

        accountManager = AccountManager.get(this);
        ViewModelFactory viewModelFactory = new ViewModelFactory(
                appPrefs.getValue(),
                appData.getValue(),
                loginRepository.getValue(),
                certFetchRepository.getValue(),
                SmartApp.instance(),
                SmartApp.instance().getAccessedDevice(),
                null,
                this,
                null
        );
        // Both view models are scoped to this activity through the same factory; claimingViewModel
        // is used by unClaimDevice.
        moteSearchViewModel = new ViewModelProvider(this, viewModelFactory).get(MoteSearchViewModel.class);
        claimingViewModel = new ViewModelProvider(this, viewModelFactory).get(ClaimingViewModel.class);

        // When the search reports finished, the search status fragment, if one is shown, goes to
        // endSearch, which changes back to the accessed device's channel and then swaps in the
        // synchro fragment.
        moteSearchViewModel.getSearchFinished().observe(this, finished -> {
            if (finished) {
                MoteSearchFragment fragment = (MoteSearchFragment)
                        SmartApp.instance().statusFragManager.findInstanceOf(MoteSearchFragment.class);
                if (fragment != null) {
                    endSearch(fragment);
                }
            }
        });

        moteSearchViewModel.getSearchStarted().observe(this, started -> {
            if (started) {
                // A new search starts counting results from index 0 again.
                searchResultsProcessedCount = 0;
                // reset some values so we can tell which motes were heard from
                synchronized (this) {
                    SmartApp app = (SmartApp) getApplicationContext();
                    app.pendingGuids.clear();

                    for (Device device : app.claimedDevices) {
                        device.searchReset();
                        device.heard = false;
                    }

                    for (Device device : app.unclaimedDevices) {
                        device.searchReset();
                        device.heard = false;
                    }

                    if (devicesFragment != null) {
                        devicesFragment.refreshList();
                    }
                }
            }
        });

        // Walks only the results added since the last emission, matching each by GUID against the
        // claimed list first and then the unclaimed list.
        moteSearchViewModel.getSearchResults().observe(this, result -> {
            for (int i = searchResultsProcessedCount; i < result.size(); i++) {
                final ResultMessage rm = result.get(i);
                final int type = rm.remoteIdentificator;
                final int addr = rm.remoteAddr;
                final int channel = rm.remoteChannel;
                // The signal strength kept is the weaker of the two ends; for example remote -70
                // and initiator -82 give -82.
                final int rssi = Math.min(rm.remoteRssi, rm.initiatorRssi);
                final int battery = rm.remoteBattery;
                final boolean isNewLogic = rm.isNewLogic();
                final boolean isClaimed = rm.isClaimed();
                final String guid = rm.remoteGUID;

                if (type == 3 && !(appPrefs.getValue().getEnableDeveloperConf())) {
                    // type 3 devices are only listed with developer configuration enabled
                    continue;
                }

                Timber.d("searchResult ch:%s mote_id:%04X type:%02X rssi:%-3d bat:%dmV guid:%s",
                        channel, addr, type, rssi, battery, guid);

                SmartApp app = (SmartApp) getApplicationContext();

                Device d = null;
                boolean wasClaimed = false;

                // A GUID found in the claimed list sets wasClaimed, which is compared with the new
                // claim state below to decide whether the device moves between lists.
                for (Device temp : app.claimedDevices) {
                    if (guid.equals(temp.getGUID())) {
                        d = temp;
                        wasClaimed = true;
                        break;
                    }
                }

                // The unclaimed list is searched only when the GUID was not claimed.
                if (d == null) {
                    for (Device temp : app.unclaimedDevices) {
                        if (guid.equals(temp.getGUID())) {
                            d = temp;
                            break;
                        }
                    }
                }

                // A known device has its fields refreshed from the result in place, keeping its
                // stored name and location.
                if (d != null) {
                    // in case somehow the type or guid changed
                    d.heard = true;
                    d.setType(type);
                    d.setChannel(channel);
                    d.updateRSSI(rssi);
                    d.setBattery(battery);
                    d.setLastContactNow();

                    d.setIsClaimed(isClaimed);
                    d.setIsNewLogic(isNewLogic);

                    // Only new-logic devices can be unclaimed: a device that does not use new
                    // logic counts as claimed whatever isClaimed says, and a new-logic device
                    // counts as claimed only when isClaimed is true.
                    boolean isClaimedNow = isClaimed || !isNewLogic;

                    // Moving between the lists keeps each Device in exactly one of them.
                    if (wasClaimed && !isClaimedNow) {
                        // if we find existing device and it's not claimed anymore
                        app.claimedDevices.remove(d);
                        app.unclaimedDevices.add(d);
                    } else if (!wasClaimed && isClaimedNow) {
                        // device that was unclaimed is claimed now
                        app.unclaimedDevices.remove(d);
                        app.claimedDevices.add(d);
                    }

                    if (devicesFragment != null) {
                        devicesFragment.refreshList();
                    }

                } else {
                    // An unknown GUID creates a Device only once per search. A repeat result for
                    // the same GUID is skipped while the database insert for the first one is
                    // still running, because the Device joins a list only in that callback.
                    if (!app.pendingGuids.contains(guid)) {
                        app.pendingGuids.add(guid);
                    } else {
                        continue;
                    }
                    // The id of a new Device is the result's remote address.
                    d = new Device(app);
                    d.setId(addr);
                    d.setGUID(guid);
                    d.setType(type);
                    d.setChannel(channel);
                    d.updateRSSI(rssi);
                    d.setBattery(battery);
                    d.setLastContactNow();

                    d.setIsClaimed(isClaimed);
                    d.setIsNewLogic(isNewLogic);

                    // Only claimed devices get a claim status here; unclaimed ones keep the Device
                    // default.
                    if (d.isClaimed) {
                        d.deviceClaimStatus = DeviceClaimStatus.claimed;
                    }

                    final Device deviceDetail = d;
                    // insertDeviceIfNotExists lets a device seen before keep its stored name,
                    // location, modified flags and state, which onSuccess copies in. On failure
                    // the device is still listed with the search values only; both paths pick the
                    // list by the same rule as isClaimedNow.
                    appData.getValue().getRepository().insertDeviceIfNotExists(new DeviceEntity(d), new EntityCallback<DeviceEntity>() {
                        @Override
                        public void onSuccess(DeviceEntity entity) {
                            deviceDetail.setName(entity.name, false);
                            deviceDetail.nameModified = entity.nameModified != null ? entity.nameModified : false;
                            // A location is built only when both latitude and longitude are
                            // stored; bearing is optional.
                            if (entity.longitude != null && entity.latitude != null) {
                                Location l = new Location("database");
                                l.setLatitude(entity.latitude);
                                l.setLongitude(entity.longitude);
                                if (entity.bearing != null) {
                                    l.setBearing(entity.bearing);
                                }
                                deviceDetail.setLocation(l, false);
                            }
                            deviceDetail.locationModified = entity.locationModified != null ? entity.locationModified : false;
                            deviceDetail.setDeviceState(entity.deviceState);
                            deviceDetail.setModified(entity.modified, false);

                            // Same test as !isClaimedNow above: only a new-logic device without a
                            // claim goes to the unclaimed list.
                            if (!isClaimed && isNewLogic) {
                                app.unclaimedDevices.add(deviceDetail);
                            } else {
                                app.claimedDevices.add(deviceDetail);
                            }

                            if (devicesFragment != null) {
                                devicesFragment.refreshList();
                            }
                        }

                        @Override
                        public void onFail() {
                            if (!isClaimed && isNewLogic) {
                                app.unclaimedDevices.add(deviceDetail);
                            } else {
                                app.claimedDevices.add(deviceDetail);
                            }

                            if (devicesFragment != null) {
                                devicesFragment.refreshList();
                            }
                        }
                    });
                }
            }
            // The count is recorded after the loop, so entries skipped by type or as duplicate
            // GUIDs are not visited again.
            searchResultsProcessedCount = result.size();
        });

        // With a null menu, this first pass only updates the scan buttons of the device list.
        calcMenuState(null);

        firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());

        // Keeps dbDevices current for onDevicesUpdatedEvent.
        appData.getValue().getRepository().getAllDevices().observe(this, devices -> dbDevices = devices);

        // Keeps the display on while this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Timber.d("onStart (" + this.hashCode() + ")");
        EventBus.getDefault().register(this);

        // The bind intent names this package explicitly, and BIND_AUTO_CREATE creates the service
        // if needed; locationServiceBindRequested records the bind so onStop unbinds only once.
        Intent intent = new Intent(this, LocationService.class);
        intent.setPackage(getPackageName());
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        locationServiceBindRequested = true;
    }

    /**
     * Marks the activity as running, restores the status fragments, and registers the preference
     * listener, local receivers, network callback and provider receiver that onPause removes
     * again. It then re-checks internet access and the session.
     */
    @Override
    protected void onResume() {
        Timber.d("onResume (" + this.hashCode() + ")");
        super.onResume();
        // A back press from before the pause must not count as the first of a double press.
        doubleBackToExitPressedOnce = false;
        // App-wide flag that dialog-showing code checks; it stays true until onPause.
        SmartApp.instance().activityRunning = true;
        if (SmartApp.instance().statusFragManager == null) {
            Timber.e("statusFragManager is NULL");
            SmartApp.instance().statusFragManager = new StatusFragmentManager();
        }
        // Pairs with onSave in onSaveInstanceState.
        SmartApp.instance().statusFragManager.onRestore();
        isRunning = true;
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .registerOnSharedPreferenceChangeListener(this);

        // Key-exchange status broadcasts come in locally; communicationReceiver handles all four
        // actions.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SECURITY_NODE_CERT_MISSING");
        intentFilter.addAction("SECURITY_KEY_EXCHANGE");
        intentFilter.addAction("SECURITY_KEY_EXCHANGE_NOT_NECESSARY");
        intentFilter.addAction("SECURITY_KEY_EXCHANGE_IN_PROGRESS");
        LocalBroadcastManager.getInstance(this).registerReceiver(communicationReceiver, intentFilter);

        // The action of this filter is the canonical class name of KeyExchangeDataMessage.
        IntentFilter filter = new IntentFilter(KeyExchangeDataMessage.class.getCanonicalName());
        LocalBroadcastManager.getInstance(this).registerReceiver(onKeyExchangeDataMessage, filter);

        // Location fixes broadcast by LocationService; they are only logged.
        IntentFilter locationFilter = new IntentFilter("com.lorvinex.service.action.LOCATION_BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, locationFilter);

        // The request needs internet capability on any one of the four transports, because
        // transport types in a NetworkRequest are alternatives.
        NetworkRequest req = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .build();
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            connMgr.registerNetworkCallback(req, networkCallback);
        }

        // Two actions are registered, but the receiver acts only on PROVIDERS_CHANGED_ACTION.
        IntentFilter intentFilter1 = new IntentFilter();
        intentFilter1.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        intentFilter1.addAction("android.intent.action.PROVIDER_CHANGED");
        ContextCompat.registerReceiver(this, locationProvidersChangedReceiver, intentFilter1, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Each resume checks reachability again and reports the answer through setOnline.
        InternetCheck.check(this::setOnline, true);

        if (appPrefs.getValue().getDsecCertName() == null
                && bluetoothPermissionDialogFragment == null
                && locationPermissionDialogFragment == null
                && locationServiceDialogFragment == null) {
            appData.getValue().getPermissionRequestPending();
        }

        // On API 30 and later, the mask with value 0 clears the light-status-bar appearance, so
        // status bar icons are drawn light.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsAppearance(
                        0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        }

        SessionValidator.validateSession(this);
    }

    private LocationService locationService = null;
    private boolean locationServiceBound = false;
    private boolean locationServiceBindRequested = false;

    /**
     * Reads the device-wide location switch through the compat helper; this is separate from the
     * app's location permission.
     */
    private boolean isLocationEnabled(Context ctx) {
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }

    /**
     * Starts location updates only when the service is bound, location is switched on, the
     * permission is held and the service reference exists; otherwise it logs and returns.
     * serviceConnection and setLocationStatus(true) call it again later.
     */
    private void getLocation() {
        if (!locationServiceBound) {
            Timber.e("Location service not bound");
            return;
        }

        if (!isLocationEnabled(this)
                || !SmartApp.requirePermissions(SmartApp.Permission.LOCATION, this)) {
            Timber.w("no location permission");
            return;
        }

        if (locationService == null) {
            Timber.w("locationService == null");
            return;
        }

        locationService.startLocationUpdates();
    }


    /**
     * On connect it takes the service from the LocalBinder and tries to start updates at once. On
     * disconnect it clears the reference and the bound flag, so getLocation returns early until a
     * new bind.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            locationService = binder.getService();
            locationServiceBound = true;
            getLocation();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            locationService = null;
            locationServiceBound = false;
        }
    };

    /**
     * On loss, no active Wi-Fi or cellular network means offline at once; otherwise another
     * network remains and reachability is checked again. Each new network also triggers a check.
     */
    protected ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onLost(@NonNull Network network) {
            super.onLost(network);
            if (!isConnected()) {
                setOnline(false);
                return;
            }
            InternetCheck.check(SmartexpActivity.this::setOnline, true);
        }

        @Override
        public void onAvailable(@NonNull Network network) {
            InternetCheck.check(SmartexpActivity.this::setOnline, false);
        }
    };

    /**
     * If both the GPS and network providers are off, setLocationStatus(false) brings up the
     * location dialogs; otherwise checkLocationPermision marks location active when the permission
     * is held.
     */
    private final BroadcastReceiver locationProvidersChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean isGpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (!isNetworkEnabled && !isGpsEnabled) {
                    setLocationStatus(false);
                    Timber.e("locationProvidersChangedReceiver location disabled ");
                } else {
                    checkLocationPermision();
                    Timber.i("locationProvidersChangedReceiver location is enabled : isGpsEnabled = " + isGpsEnabled + " isNetworkEnabled = " + isNetworkEnabled);
                }
            }
        }
    };

    /**
     * Fixes from LocationService are only logged here.
     */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra("com.lorvinex.service.extra.LOCATION");
            if (location != null) {
                Timber.w("Foreground location: %s", location.toString());
            }
        }
    };

    /**
     * Pops a back stack entry if there is one. At the root, the first press sets the flag and
     * shows a hint, and a second press within 3000 ms finishes; for example, presses at 0 s and 2
     * s exit, while a press at 4 s only shows the hint again because the flag was reset at 3 s.
     */
    private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                fragmentManager.popBackStack();
                return;
            }
            if (doubleBackToExitPressedOnce) {
                finish();
                return;
            }
            SmartexpActivity.this.doubleBackToExitPressedOnce = true;
            showSnackbar(R.string.exit_press_back_twice_message, Snackbar.LENGTH_SHORT);
            if (handler != null) {
                handler.postDelayed(() -> doubleBackToExitPressedOnce = false, DOUBLE_BACK_EXIT_TIME);
            }
        }
    };

    /**
     * Each field is non-null while its dialog is shown. The permission code checks these fields so
     * that only one permission or location dialog is up at a time.
     */
    private LocationDialogFragment locationPermissionDialogFragment = null;
    private LocationDialogFragment locationServiceDialogFragment = null;
    /**
     * Set when the location settings resolution comes back with anything other than RESULT_OK;
     * setLocationStatus then shows its own SERVICE dialog instead of asking for the resolution
     * again.
     */
    private boolean userCancelledLocationServiceRequest = false;
    /**
     * Keeps setLocationStatus from starting more than one settings check; only the result of
     * request 214 clears it.
     */
    private boolean locationServiceRequestBuilt = false;

    // override
    public boolean requiresLocation() {
        // True here, so setLocationStatus always treats missing location as a problem for this
        // screen.
        return true;
    }

    // if we change pages, things change, like we might move between image holder and the rest
    @NonNull
    protected FragmentManager.OnBackStackChangedListener onBackStackChangedListener = () -> {
        // After every back stack change the trace list, if present, refreshes its view. Unless
        // preferences are showing, the title is reset and the menu rebuilt.
        TraceListFragment tlf = (TraceListFragment) getSupportFragmentManager().findFragmentByTag("trace_list_fragment");
        if (tlf != null) {
            tlf.updateView();
        }

        MainPrefsFragment mpf = (MainPrefsFragment) getSupportFragmentManager().findFragmentByTag("preferences_fragment");
        if (mpf != null && mpf.isVisible()) {
            return;
        }

        // reset title unless preferences are shown
        setCustomTitle(null);
        // the menu cleared while preferences were shown is built again
        invalidateOptionsMenu();
    };

    /**
     * Handles four local broadcasts: a missing node certificate, key-exchange status, an exchange
     * that is not needed, and an exchange in progress. It also updates the reboot item for the
     * accessed device.
     */
    protected BroadcastReceiver communicationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            String action = intent.getAction();
            if ("SECURITY_NODE_CERT_MISSING".equals(action)) {
                Timber.d("node cert missing! (" + SmartexpActivity.this.hashCode() + ")");
                // The missing-certificate dialog appears only while the activity runs, local
                // certificates are enabled and nobody is logged in; in every other case the
                // broadcast is only logged.
                if (SmartApp.instance().activityRunning
                        && appPrefs.getValue().getUseLocalCert()
                        && !appData.getValue().getTokenManager().isLoggedIn()) {
                    CertMissingDialogFragment dialog =
                            new CertMissingDialogFragment();
                    dialog.show(getSupportFragmentManager(),
                            "node_cert_missing_dialog");
                } else {
                    Timber.e("activity !running");
                }
            } else if ("SECURITY_KEY_EXCHANGE".equals(action)) {
                // Missing extras make requireNonNull throw, so this action must carry its status
                // fields.
                Bundle extras = intent.getExtras();
                int address = Objects.requireNonNull(extras).getInt("addr");
                int caId = extras.getInt("caId");
                int eid = extras.getInt("eid");
                int statusType = extras.getInt("statusType");
                int statusCode = extras.getInt("statusCode");
                KeyExchangeStatusData statusData = (KeyExchangeStatusData) extras.get("statusData");
                if (SmartApp.instance().keyExchanges != null) {
                    // keyExchanges maps an address to a weak reference. Once nothing else holds
                    // the fragment, get() returns null and a new fragment is made for the next
                    // status.
                    WeakReference<KeyExchangeFragment> frag = SmartApp.instance().keyExchanges.get(address);
                    KeyExchangeFragment keyExchangeFragment = null;
                    if (frag != null) {
                        keyExchangeFragment = frag.get();
                    }

                    // do not show key exchange while cert upload is in progress
                    if (certUploadFragmentNotActive()) {
                        // While cert upload progress is shown, no fragment is created or re-added,
                        // but a fragment that still exists keeps receiving status below.
                        if (keyExchangeFragment == null) {
                            keyExchangeFragment = new KeyExchangeFragment();
                            SmartApp.instance().keyExchanges.put(address, new WeakReference<>(keyExchangeFragment));
                        }
                        SmartApp.instance().statusFragManager.addFragment(keyExchangeFragment);
                    }

                    if (keyExchangeFragment != null) {
                        keyExchangeFragment.keyExchangeStatus(address, caId, eid, statusType, statusCode, statusData);
                    }
                }
                // Only the accessed device changes the reboot item. KE_DONE enables it, refreshes
                // the menu and stamps the last contact; any other status disables it without
                // refreshing the menu, so the change shows at the next invalidation.
                if (SmartApp.instance().getAccessedDevice() != null
                        && address == SmartApp.instance().getAccessedDevice().getId()) {
                    if (statusCode == DSecJNI.KE_DONE) {
                        enableRebootMenuItem = true;
                        invalidateOptionsMenu();
                        SmartApp.instance().getAccessedDevice().setLastContactNow();
                    } else {
                        enableRebootMenuItem = false;
                    }
                }
            } else if ("SECURITY_KEY_EXCHANGE_NOT_NECESSARY".equals(action)) {
                // An existing exchange fragment for the address is ended as if it had reached
                // KE_DONE; the reboot item is enabled whether or not a fragment exists.
                Bundle extras = intent.getExtras();
                int address = Objects.requireNonNull(extras).getInt("addr");
                if (SmartApp.instance().keyExchanges != null) {
                    WeakReference<KeyExchangeFragment> frag = SmartApp.instance().keyExchanges.get(address);
                    KeyExchangeFragment keyExchangeFragment = null;
                    if (frag != null) {
                        keyExchangeFragment = frag.get();
                    }
                    if (keyExchangeFragment != null) {
                        keyExchangeEnded(keyExchangeFragment, address, DSecJNI.KE_DONE, new KeyExchangeStatusData.KeyExchangeStatusDataDone(0L));
                    }
                }
                enableRebootMenuItem = true;
                invalidateOptionsMenu();
            } else if ("SECURITY_KEY_EXCHANGE_IN_PROGRESS".equals(action)) {
                // Disables the reboot item while an exchange runs; the menu is not refreshed here.
                Timber.tag("smartExpActivity").i("key exchange in progress");
                enableRebootMenuItem = false;
            }
        }
    };

    /**
     * Assembles a node certificate from key-exchange data chunks into a 96-byte buffer stored in
     * nodeCerts under a key that combines caId and address.
     */
    protected BroadcastReceiver onKeyExchangeDataMessage = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            KeyExchangeDataMessage msg = Objects.requireNonNull(Objects.requireNonNull(intent.getExtras()).getParcelable("message"));
            int addr = msg.src;
            int caId = 0;
            // Only the chunk at offset 0 carries the caId; a caId of 0 means it has to come from
            // nodeKexCaId.
            if (msg.ke_data != null && msg.ke_data.length > 0 && msg.offset == 0) {
                // 0 - caId
                caId = (int)msg.ke_data[0];
            }
            // Later chunks reuse the caId saved from the first one; with none saved, the chunk is
            // dropped and logged.
            if (caId == 0) {
                caId = nodeKexCaId.get(addr);
                if (caId == 0) {
                    Timber.e("Could not find caId for %s",Integer.toHexString(addr));
                    return;
                }
            } else {
                nodeKexCaId.put(addr,caId);
            }
            // caId sits above the 16-bit address; for example caId 3 and address 0x1A2B give key
            // 0x31A2B. startFetchCertByDeviceCert recovers the address from the low 16 bits.
            int index = (caId << 16) | addr;
            Timber.v("Received node cert msg %s", msg);
            // we could do in KeyExchange but would need to make sure receivers are registered to get message
            byte[] nodeCert = null;
            if (SmartApp.instance().nodeCerts != null) {
                nodeCert = SmartApp.instance().nodeCerts.get(index);
            }
            // The buffer is created once per key and reused, so chunks with different offsets fill
            // the same array.
            if (nodeCert == null) {
                // node cert buffer is 96 bytes
                nodeCert = new byte[96];
                if (SmartApp.instance().nodeCerts != null) {
                    SmartApp.instance().nodeCerts.put(index, nodeCert);
                }
            }
            // in theory this might receive and go out of index
            if (msg.ke_data != null){
                for (int i = 0; i < msg.ke_data.length; i++) {
                    // skip bytes that fall outside the buffer
                    if (msg.offset + i < nodeCert.length) {
                        nodeCert[msg.offset + i] = msg.ke_data[i];
                    }
                }
                // The certificate counts as complete when a chunk ends exactly at the buffer end,
                // for example offset 64 plus 32 bytes equals 96. The buffer stays in nodeCerts,
                // and only the caId mapping is removed.
                if (msg.offset + msg.ke_data.length == nodeCert.length){
                    Timber.d("Node "+Integer.toHexString(caId)+" cert complete "+Utility.toHexStringWithSpaces(nodeCert, nodeCert.length));
                    // remove from list so we can try again
                    nodeKexCaId.delete(addr);
                }
            }
        }
    };

    /**
     * Current USB permission state; see the UsbPermission enum.
     */
    private UsbPermission usbPermission = UsbPermission.Unknown;
    /**
     * Both are set in lateInit and stay null before it runs, so callers check moteSearchViewModel
     * for null.
     */
    private MoteSearchViewModel moteSearchViewModel = null;
    private ClaimingViewModel claimingViewModel = null;

    /**
     * Records the user's answer to the USB permission request, with a missing extra counting as
     * Denied, and calls createNewComm again. With Denied, openUSBDevice will not ask again and
     * returns null, so the connection falls back to Bluetooth.
     */
    protected BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(INTENT_ACTION_GRANT_USB)) {
                usbPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        ? UsbPermission.Granted : UsbPermission.Denied;

                createNewComm();
            }
        }
    };

    /**
     * The status fragments are saved before super, matching onRestore in onResume.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        Timber.d("onSaveInstanceState (" + this.hashCode() + ")");
        SmartApp.instance().statusFragManager.onSave();
        super.onSaveInstanceState(outState);
    }

    /**
     * Clears both running flags and undoes every registration made in onResume.
     */
    @Override
    protected void onPause() {
        Timber.d("onPause (" + this.hashCode() + ")");
        super.onPause();
        SmartApp.instance().activityRunning = false;
        isRunning = false;
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .unregisterOnSharedPreferenceChangeListener(this);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(communicationReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onKeyExchangeDataMessage);

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            connMgr.unregisterNetworkCallback(networkCallback);
        }

        unregisterReceiver(locationProvidersChangedReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
    }

    @Override
    protected void onStop() {
        Timber.d("onStop (" + this.hashCode() + ")");
        // unbind only after a bind in onStart; unbinding twice throws IllegalArgumentException
        if (locationServiceBindRequested) {
            unbindService(serviceConnection);
            locationServiceBindRequested = false;
            locationServiceBound = false;
        }
        // Pairs with the register in onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Releases the Communication instance registered under this class's canonical name, the same
     * key createNewComm uses. It clears the handler, detaches from the app and stops location
     * updates if a service reference remains.
     */
    @Override
    protected void onDestroy() {
        Timber.d("onDestroy (" + this.hashCode() + ")");
        Communication.releaseInstance(this.getClass().getCanonicalName());
        comm = null;
        handler = null;
        SmartApp.instance().setActivity(null);
        // Pairs with the registration in onCreate.
        unregisterReceiver(usbPermissionReceiver);
        if (locationService != null) {
            locationService.stopLocationUpdates();
        }
        super.onDestroy();
    }

    // for setting OPTION MENU
    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        // With device info or conf params showing, nothing is inflated and true is returned, so
        // the activity menu stays empty on those screens.
        if (deviceInfoFragment != null && deviceInfoFragment.isVisible()) {
            return true;
        }
        if (confParamsFragment != null && confParamsFragment.isVisible()) {
            return true;
        }
        super.onCreateOptionsMenu(menu);

        // Kept for updateMenu.
        SmartexpActivity.menu = menu;

        Timber.d("onCreateOptionsMenu (" + this.hashCode() + ")");

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_smartexp, menu);

        // The search item uses an action view. A click on its button starts a search with the
        // item, and registerForContextMenu gives the button the channel picker built in
        // onCreateContextMenu.
        MenuItem itemSearch = menu.findItem(R.id.menu_search);
        View searchButton = itemSearch.getActionView().findViewById(R.id.search_button);
        searchButton.setOnClickListener(v -> searchClicked(itemSearch));
        registerForContextMenu(searchButton);

        calcMenuState(menu);
        return true;
    }

    /**
     * Builds the channel picker for the search button: sixteen items for channels 11 to 26, each
     * with its channel as item id, and one item for all channels with id -1, all in
     * SEARCH_BUTTON_CONTEXT_MENU_GROUP.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.search_button) {
            menu.setHeaderTitle(R.string.preference_title_default_channel);
            for (int i = 11; i <= 26; i++) {
                menu.add(SEARCH_BUTTON_CONTEXT_MENU_GROUP, i, Menu.NONE, Integer.toString(i));
            }
            menu.add(SEARCH_BUTTON_CONTEXT_MENU_GROUP, -1, Menu.NONE, getString(R.string.all_channels));
        }
    }

    /**
     * When the window attaches, it shows a pending rationale or re-checks the permission state.
     * Bluetooth comes first, and location is handled only when no Bluetooth dialog is up, so the
     * two dialogs never stack.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (showBluetoothPermissionRationale) {
            if (bluetoothPermissionDialogFragment != null) {
                bluetoothPermissionDialogFragment.dismiss();
                bluetoothPermissionDialogFragment = null;
            }
            bluetoothPermissionDialogFragment = BluetoothPermissionDialogFragment.show(
                    getSupportFragmentManager(),
                    BluetoothPermissionDialogFragment.Type.RATIONALE);
        } else {
            setBluetoothStatus(SmartApp.requirePermissions(SmartApp.Permission.BLUETOOTH, this));
        }

        if (bluetoothPermissionDialogFragment == null) {
            if (showLocationPermissionRationale) {
                if (locationPermissionDialogFragment != null) {
                    locationPermissionDialogFragment.dismiss();
                    locationPermissionDialogFragment = null;
                }
                locationPermissionDialogFragment = LocationDialogFragment.show(
                        getSupportFragmentManager(),
                        LocationDialogFragment.Type.RATIONALE);
            } else {
                setLocationStatus(isLocationEnabled(this)
                        && SmartApp.requirePermissions(SmartApp.Permission.LOCATION, this));
            }
        }
    }

    /**
     * A channel pick is stored as the search channel preference (-1 for all) and a search starts
     * at once.
     */
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        if (item.getGroupId() == SEARCH_BUTTON_CONTEXT_MENU_GROUP) {
            appPrefs.getValue().setSearchChannel(item.getItemId());
            searchClicked(null);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // for setting OPTION MENU
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before each display of the menu and recomputes visibility from the current screens.
        super.onCreateOptionsMenu(menu);
        Timber.d("onPrepareOptionsMenu (" + this.hashCode() + ")");
        calcMenuState(menu);
        SmartexpActivity.menu = menu;
        return true;
    }

    /**
     * Recomputes the stored menu without invalidating it; before any menu exists this only updates
     * the scan buttons.
     */
    public void updateMenu() {
        calcMenuState(menu);
    }

    /**
     * Derives the visibility and enabled state of every menu item from which fragments are
     * visible, the preferences, the accessed device and the connection. The scan buttons of the
     * device list are updated even without a menu.
     */
    private void calcMenuState(Menu menu) {
        Timber.d("calcMenuState (" + this.hashCode() + ")");

        if (menu != null) {
            MainPrefsFragment pf = (MainPrefsFragment) getSupportFragmentManager().findFragmentByTag("preferences_fragment");
            boolean prefsVisible = (pf != null && pf.isVisible());
            // The device screens count as active when none of the conf params, modeluge, trace
            // list or profile fragments is visible.
            boolean devicesActive = (confParamsFragment == null || !confParamsFragment.isVisible()) &&
                    (modelugeDisplayFragment == null || !modelugeDisplayFragment.isVisible()) &&
                    (traceListFragment == null || !traceListFragment.isVisible()) &&
                    (profileFragment == null || !profileFragment.isVisible());

            // The camera modeluge item needs the device screens, device upgrades enabled and an
            // accessed device for which hasTexasRangerCamera is true.
            boolean cameraModelugeEnabled =
                    devicesActive &&
                            appPrefs.getValue().getEnableDeviceUpgrades() &&
                            SmartApp.instance().getAccessedDevice() != null &&
                            SmartApp.instance().getAccessedDevice().hasTexasRangerCamera();

            // The modem log item needs the device screens and an accessed device for which
            // isBridgeWithModem is true.
            boolean modemLogEnabled =
                    devicesActive &&
                            SmartApp.instance().getAccessedDevice() != null &&
                            SmartApp.instance().getAccessedDevice().isBridgeWithModem();

            MenuItem itemPrefs = menu.findItem(R.id.menu_settings);
            if (itemPrefs != null) {
                itemPrefs.setVisible(!prefsVisible);
            }
            MenuItem changeAccount = menu.findItem(R.id.menu_change_account);
            if (changeAccount != null) {
                changeAccount.setVisible(!prefsVisible);
            }

            MenuItem itemConfParams = menu.findItem(R.id.menu_conf_params);
            if (itemConfParams != null) {
                itemConfParams.setVisible(devicesActive);
            }

            MenuItem modelugeParams = menu.findItem(R.id.menu_modeluge);
            if (modelugeParams != null) {
                modelugeParams.setVisible(devicesActive && appPrefs.getValue().getEnableDeviceUpgrades());
            }

            MenuItem camModelugeParams = menu.findItem(R.id.menu_cam_modeluge);
            if (camModelugeParams != null) {
                camModelugeParams.setVisible(cameraModelugeEnabled);
            }

            MenuItem itemTrace = menu.findItem(R.id.menu_trace);
            if (itemTrace != null) {
                // trace screen might be visible
                itemTrace.setVisible(devicesActive || (deviceInfoFragment != null && deviceInfoFragment.isVisible()));
            }

            // Search is offered only while the link is connected and preferences are not showing.
            MenuItem itemSearch = menu.findItem(R.id.menu_search);
            if (itemSearch != null) {
                itemSearch.setVisible(comm != null && comm.isConnected() && !prefsVisible);
            }

            // Reboot is shown on the device screens but can only be tapped once
            // enableRebootMenuItem is true.
            MenuItem itemReboot = menu.findItem(R.id.menu_reboot);
            if (itemReboot != null) {
                itemReboot.setVisible(devicesActive);
                itemReboot.setEnabled(enableRebootMenuItem);
            }

            // Factory reset is enabled only when the conf params fragment exists and reports it as
            // allowed.
            MenuItem itemFactoryReset = menu.findItem(R.id.menu_factory_reset);
            if (itemFactoryReset != null) {
                itemFactoryReset.setEnabled(this.confParamsFragment != null && this.confParamsFragment.factoryResetEnabled());
            }

            boolean certUploadEnabled = devicesActive && appPrefs.getValue().getEnableCertUpload();

            menu.setGroupVisible(R.id.group_cert_upload, certUploadEnabled);

            MenuItem logWindow = menu.findItem(R.id.menu_log_window);
            if (logWindow != null) {
                logWindow.setVisible(this.certUploadFragment != null && this.certUploadFragment.isVisible());
            }

            menu.setGroupVisible(R.id.group_log, devicesActive);

            MenuItem itemModemLog = menu.findItem(R.id.menu_modem_log);
            if (itemModemLog != null) {
                itemModemLog.setVisible(modemLogEnabled);
            }

            // Unclaim is offered only for an accessed device that uses new logic.
            MenuItem itemUnclaim = menu.findItem(R.id.menu_unclaim);
            if (itemUnclaim != null) {
                itemUnclaim.setVisible(SmartApp.instance().getAccessedDevice() != null
                        && SmartApp.instance().getAccessedDevice().isNewLogic);
            }

            // The up arrow shows when the device list is hidden or the profile is shown.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled((devicesFragment != null && !devicesFragment.isVisible()) || (profileFragment != null && profileFragment.isVisible()));
            }

            // While preferences show, the whole menu is cleared after being set;
            // onBackStackChangedListener invalidates the menu on the way back, which builds it
            // again.
            if (prefsVisible) {
                menu.clear();
            }
        }

        // The scan buttons receive the connecting and connected states, both false when there is
        // no link.
        if (devicesFragment != null && devicesFragment.isAdded()) {
             // hook scan buttons to Bluetooth
             devicesFragment.setScanEnabled(comm != null && comm.isConnecting(), comm != null && comm.isConnected());
        }

        // need to call invalidateOptionsMenu() if something changes and menu needs to be redone
        // looks at onPrepareOptionsMenu
    }

    // for setting OPTION MENU
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the home item is handled, by routing it to the back dispatcher; any other item
        // returns false.
        Timber.d("onOptionsItemSelected (" + this.hashCode() + ")");
        // only do back if we clicked back only - not if search lost focus or other menu clicked
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * The result of the location settings resolution (request 214) clears the one-check guard and
     * records whether the user declined. Every result is also passed to comm when one exists.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 214 - location settings resolution request
        if (requestCode == 214) {
            locationServiceRequestBuilt = false;
            userCancelledLocationServiceRequest = (RESULT_OK != resultCode);
        }
        if (comm != null) {
            comm.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * If no preferences fragment exists, it hides every visible screen and puts MainPrefsFragment
     * into the bottom space as one back stack entry. If it exists and firmware image management is
     * on top, the top entry is popped so the preferences root returns. A screen view is logged
     * either way.
     */
    public void preferencesClicked(MenuItem item) {
        MainPrefsFragment mpf = (MainPrefsFragment) getSupportFragmentManager().findFragmentByTag("preferences_fragment");
        if (mpf == null) {
            mpf = new MainPrefsFragment();

            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (deviceInfoFragment != null && deviceInfoFragment.isVisible()) {
                fragmentTransaction.hide(deviceInfoFragment);
            }
            if (alarmFragment != null && alarmFragment.isVisible()) {
                fragmentTransaction.hide(alarmFragment);
            }
            if (sirenFragment != null && sirenFragment.isVisible()) {
                fragmentTransaction.hide(sirenFragment);
            }
            if (imageHolderFragment != null && imageHolderFragment.isVisible()) {
                fragmentTransaction.hide(imageHolderFragment);
            }
            if (modelugeDisplayFragment != null && modelugeDisplayFragment.isVisible()) {
                fragmentTransaction.hide(modelugeDisplayFragment);
            }
            if (traceListFragment != null && traceListFragment.isVisible()) {
                fragmentTransaction.hide(traceListFragment);
            }
            if (certUploadFragment != null && certUploadFragment.isVisible()) {
                fragmentTransaction.hide(certUploadFragment);
            }
            if (modemLogFragment != null && modemLogFragment.isVisible()) {
                fragmentTransaction.hide(modemLogFragment);
            }
            if (profileFragment != null && profileFragment.isVisible()) {
                fragmentTransaction.hide(profileFragment);
            }
            // replace only touches the bottom container, which is why the fragments in other
            // containers are hidden one by one above.
            fragmentTransaction.replace(R.id.bottom_fragment_space, mpf, "preferences_fragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else {
            FirmwareImagesManagementFragment fwMgr = (FirmwareImagesManagementFragment) getSupportFragmentManager().findFragmentByTag("image_management_fragment");
            if (fwMgr != null && fwMgr.isVisible()) {
                FragmentManager fm = getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        }

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, this.getClass().getSimpleName());
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "preferences");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    /**
     * The field is looked up by tag each time, so after the profile has been popped a new one is
     * created; the menu is invalidated so the up arrow and items follow.
     */
    public void openProfile(MenuItem item) {
        profileFragment = (ProfileFragment) getSupportFragmentManager().findFragmentByTag("profile_fragment");
        if (profileFragment == null) {
            profileFragment = new ProfileFragment();
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (deviceInfoFragment != null && deviceInfoFragment.isVisible()) {
                fragmentTransaction.hide(deviceInfoFragment);
            }
            if (alarmFragment != null && alarmFragment.isVisible()) {
                fragmentTransaction.hide(alarmFragment);
            }
            if (sirenFragment != null && sirenFragment.isVisible()) {
                fragmentTransaction.hide(sirenFragment);
            }
            if (imageHolderFragment != null && imageHolderFragment.isVisible()) {
                fragmentTransaction.hide(imageHolderFragment);
            }
            if (modelugeDisplayFragment != null && modelugeDisplayFragment.isVisible()) {
                fragmentTransaction.hide(modelugeDisplayFragment);
            }
            if (traceListFragment != null && traceListFragment.isVisible()) {
                fragmentTransaction.hide(traceListFragment);
            }
            if (certUploadFragment != null && certUploadFragment.isVisible()) {
                fragmentTransaction.hide(certUploadFragment);
            }
            if (modemLogFragment != null && modemLogFragment.isVisible()) {
                fragmentTransaction.hide(modemLogFragment);
            }
            if (confParamsFragment != null && confParamsFragment.isVisible()) {
                fragmentTransaction.hide(confParamsFragment);
            }
            fragmentTransaction.replace(R.id.bottom_fragment_space, profileFragment, "profile_fragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

            invalidateOptionsMenu();
        }
    }

    /**
     * Signs out: it clears the stored server address on the first app account, drops the token and
     * cookies and the sync server and user. It then empties the back stack, tells local listeners
     * the session changed, and starts PreLoginActivity as a new cleared task before finishing.
     */
    public void logout(MenuItem item) {
        Timber.d("logout");
        Account account = getAccount();
        if (account != null) {
            accountManager.setUserData(account, "web_server_address", null);
        }

        appData.getValue().getTokenManager().invalidate();
        appData.getValue().getSecureCookieJar().clearAllCookies();

        appPrefs.getValue().setSyncServer(null);
        appPrefs.getValue().setSyncUser(null);

        FragmentManager fm = getSupportFragmentManager();
        int backStackSize = fm.getBackStackEntryCount();
        // The size is read before the loop, and each popBackStackImmediate removes one entry at
        // once, so the loop empties the stack.
        for (int i = 0; i < backStackSize; i++) {
            fm.popBackStackImmediate();
        }

        Intent localIntent = new Intent("SESSION_STATE_CHANGED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

        Intent preLoginIntent = new Intent(this, PreLoginActivity.class);
        preLoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(preLoginIntent);

        finish();
    }

    /**
     * Returns the first account of the app's account type, or null when there is none; it needs
     * accountManager from lateInit.
     */
    @Nullable
    private Account getAccount() {
        Account[] accounts = accountManager.getAccountsByType(getString(R.string.app_account_type));
        if (accounts.length > 0) {
            return accounts[0];
        } else {
            return null;
        }
    }

    /**
     * Ends a key exchange for an address. It clears the exchange mapping, may schedule an
     * automatic retry after a remote rejection, shows a failure message otherwise, and removes the
     * status fragment a second later unless a new exchange has taken the address.
     */
    public void keyExchangeEnded(final KeyExchangeFragment frag, final int addr, final int statusCode, KeyExchangeStatusData statusData) {
        Timber.tag("dsec").i("key exchange ended");
        boolean autoRetrying = false;
        // 12 - key exchange succeeded, 11 - key exchange failed
        if (statusCode == DSecJNI.KE_DONE) {
            // Success clears the address's retry count.
            kexAccessRetries.delete(addr);
        }
        // Once the mapping is gone, hasActiveKeyExchanges stops counting this exchange and the
        // delayed cleanup below sees null.
        if (SmartApp.instance().keyExchanges != null) {
            SmartApp.instance().keyExchanges.remove(addr);
        }

        // Only a REMOTE_REJECTED failure on the accessed device is retried. The retry runs after
        // KEX_ACCESS_RETRY_DELAY_MS and only if the activity still runs, a link exists and the
        // same device is still accessed.
        if (statusCode == DSecJNI.KE_FAILED
                && statusData.getType() == KeyExchangeStatusData.KeyExchangeStatusType.REMOTE_REJECTED) {
            Device accessedDevice = SmartApp.instance().getAccessedDevice();
            if (accessedDevice != null && accessedDevice.getId() == addr) {
                int attempts = kexAccessRetries.get(addr);
                if (attempts < MAX_KEX_ACCESS_RETRIES) {
                    kexAccessRetries.put(addr, attempts + 1);
                    autoRetrying = true;
                    Timber.w("KEX declined by %04X, auto-retrying (%d/%d)", addr, attempts + 1, MAX_KEX_ACCESS_RETRIES);
                    if (handler != null) {
                        handler.postDelayed(() -> {
                            Device selectedDevice = SmartApp.instance().getAccessedDevice();
                            if (isRunning && comm != null && selectedDevice != null && selectedDevice.getId() == addr) {
                                SmartexpActivityHelpersKt.startKeyExchangeIfNeeded(addr, comm);
                            }
                        }, KEX_ACCESS_RETRY_DELAY_MS);
                    }
                } else {
                    kexAccessRetries.delete(addr);
                }
            }
        }

        // The failure snackbar (5000 ms) is skipped while a retry is pending or the cert upload
        // screen is visible; the message follows the failure type.
        if (statusCode == DSecJNI.KE_FAILED && !autoRetrying) {
            if (certUploadFragment == null || !certUploadFragment.isVisible()) {
                int messageRes;
                switch (statusData.getType()) {
                    case CERT_DOES_NOT_MATCH:
                        messageRes = R.string.key_exchange_failed_mismatch;
                        break;
                    case COULD_NOT_FETCH_CERT:
                        messageRes = R.string.key_exchange_failed_fetch_cert;
                        break;
                    case REMOTE_REJECTED:
                        messageRes = R.string.key_exchange_failed_remote_rejected;
                        break;
                    case TIMEOUT:
                        messageRes = R.string.key_exchange_failed_timeout;
                        break;
                    default:
                        messageRes = R.string.key_exchange_failed;
                        break;
                }
                showSnackbar(getString(messageRes), 5000);
            }
        }

        // The status fragment is removed one second later only if no new exchange for the same
        // address has been registered in the meantime.
        if (handler != null) {
            handler.postDelayed(() -> {
                if (SmartApp.instance().statusFragManager != null
                        && SmartApp.instance().keyExchanges != null) {
                    WeakReference<KeyExchangeFragment> keyExRef = SmartApp.instance().keyExchanges.get(addr);
                    if (keyExRef == null) {
                        SmartApp.instance().statusFragManager.removeFragment(frag);
                    }
                }
            }, 1000L);
        }
    }

    /**
     * True when no CertUploadProgressFragment is among the status fragments.
     */
    public boolean certUploadFragmentNotActive() {
        CertUploadProgressFragment certUploadFragment = (CertUploadProgressFragment)
                SmartApp.instance().statusFragManager.findInstanceOf(CertUploadProgressFragment.class);
        return certUploadFragment == null;
    }

    /**
     * Ignored unless the activity is resumed. It pops the whole back stack back to the device
     * list, then adds the existing search status fragment, or a new one for the saved search
     * channel.
     */
    public void searchClicked(MenuItem item) {
        Timber.i("search clicked");
        if (!isRunning) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        MoteSearchFragment msFragment = (MoteSearchFragment) SmartApp.instance().statusFragManager.findInstanceOf(MoteSearchFragment.class);

        if (msFragment == null) {
            msFragment = MoteSearchFragment.Companion.newInstance(appPrefs.getValue().getSearchChannel());
        }
        SmartApp.instance().statusFragManager.addFragment(msFragment);
    }

    /**
     * Posted so it runs after the current message. It removes the given search fragment, then adds
     * the synchro fragment only when no search, key exchange, cert upload or device verification
     * is active, an app account exists and server sync is enabled; an existing synchro fragment is
     * reused.
     */
    public void removeSearchAddSynchro(final MoteSearchFragment msFragment) {
        if (handler == null) {
            return;
        }
        handler.postDelayed(() -> {
            Timber.w("adding synchro fragment");
            if (msFragment != null) {
                SmartApp.instance().statusFragManager.removeFragment(msFragment);
            }

            MoteSearchFragment mf = (MoteSearchFragment) SmartApp.instance().statusFragManager.findInstanceOf(MoteSearchFragment.class);
            boolean devicesVerifying = devicesFragment != null && devicesFragment.isVerifyingDevices();

            if (mf != null || hasActiveKeyExchanges() || !certUploadFragmentNotActive() || devicesVerifying) {
                Timber.w("skipping synchro, another process is active");
                return;
            }

            if (getAccount() != null && appPrefs.getValue().getEnableServerSync()) {
                SmartApp.instance().synchroFragment = (SynchroFragment) SmartApp.instance().statusFragManager.findInstanceOf(SynchroFragment.class);
                if (SmartApp.instance().synchroFragment  == null) {
                    SmartApp.instance().synchroFragment = new SynchroFragment();
                    SmartApp.instance().statusFragManager.addFragment(SmartApp.instance().synchroFragment);
                }
            }
        }, 0);
    }

    /**
     * True when any registered key exchange fragment is still reachable; a missing or empty table
     * gives false.
     */
    public boolean hasActiveKeyExchanges() {
        SparseArray<WeakReference<KeyExchangeFragment>> fragments = SmartApp.instance().keyExchanges;
        if (fragments == null) {
            return false;
        }
        int size = fragments.size();
        for (int i = 0; i < size; i++) {
            WeakReference<KeyExchangeFragment> ref = fragments.valueAt(i);
            if (ref != null && ref.get() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * With a device accessed, the link first changes to that device's channel and the search
     * fragment is swapped for synchro in the completion; without one the swap happens at once.
     */
    public void endSearch(final MoteSearchFragment msFragment) {
        if (handler == null) {
            return;
        }
        handler.post(() -> {
            if (SmartApp.instance().getAccessedDevice() != null) {
                SmartApp.instance().getActivity().startChangeChannelIfNeeded(SmartApp.instance().getAccessedDevice().channel, () -> {
                    removeSearchAddSynchro(msFragment);
                    return Unit.INSTANCE;
                });
            } else {
                removeSearchAddSynchro(msFragment);
            }
        });
    }

    /**
     * Retries the channel change for the accessed device's channel with a completion that does
     * nothing.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        SmartApp.instance().getActivity().startChangeChannelIfNeeded(SmartApp.instance().getAccessedDevice().channel, () -> Unit.INSTANCE);
    }

    /**
     * Declining the failed channel change closes the activity.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        finish();
    }

    /**
     * Hands the channel change to the Kotlin helper together with the preferences, app, link and
     * completion lambda; the helper decides whether a change is needed.
     */
    public void startChangeChannelIfNeeded(Integer deviceChannel, Function0<Unit> lambda) {
        SmartexpActivityHelpersKt.changeChannelIfNeeded(appPrefs, (SmartApp) getApplicationContext(), appData, this, comm, deviceChannel, lambda);
    }

    // when device is selected from the list, display info for that device
    public void choseDevice(Fragment fragmentFromDevices, Device d) {
        // Makes the device the accessed one and clears the static image and trace state, so
        // nothing from the previous device shows. It then builds its screens in one back stack
        // entry, so a single back press returns to the list.
        if (d != null) {
            Timber.d("device chosen");
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_LIST_ID, d.getGUID());
            params.putString(FirebaseAnalytics.Param.ITEM_LIST_NAME, d.getName());
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, params);

            SmartApp.instance().setAccessedDevice(d);
            ImageHolderFragment.lastBitmap = null;
            ImageHolderFragment.lastDetectorSetting = null;
            ImageHolderFragment.state = 1;
            TraceListFragment.received = 0;
            TraceListFragment.sent = 0;
            TraceListFragment.traceAdapter.submitList(null);

            deviceInfoFragment = new DeviceInfoFragment();
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The calling list fragment is removed, and device info goes into its own space. A
            // detector gets alarm and image holder, a siren gets the siren screen and, on a tall
            // screen, the trace list, and any other traceable device gets the trace list in the
            // alarm space.
            fragmentTransaction.remove(fragmentFromDevices);
            fragmentTransaction.replace(R.id.device_info_fragment_space, deviceInfoFragment, "device_info_fragment");
            if (d.isDetector()) {
                alarmFragment = new AlarmFragment();
                fragmentTransaction.replace(R.id.alarm_fragment_space, alarmFragment, "alarm_fragment");
                fragmentTransaction.replace(R.id.image_fragment_space, new ImageHolderFragment(), "image_holder_fragment");
            } else if (d.isSiren()) {
                sirenFragment = new SirenFragment();
                fragmentTransaction.replace(R.id.alarm_fragment_space, sirenFragment, "siren_fragment");

                // on a tall enough screen both trace and siren fit
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Height in density-independent pixels; for example 1920 px at density 3.0 gives
                // 640, which shows the trace, while 1600 px at 3.0 gives 533, which does not.
                int height = (int) (displayMetrics.heightPixels / displayMetrics.density);

                if (d.isTraceable() && height > 600) {
                    fragmentTransaction.replace(R.id.image_fragment_space, new TraceListFragment(), "trace_list_fragment");
                }
            } else if (d.isTraceable()) {
                fragmentTransaction.replace(R.id.alarm_fragment_space, new TraceListFragment(), "trace_list_fragment");
            }
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

            // A running search is cancelled; otherwise the channel change to the device's channel
            // starts at once.
            if (moteSearchViewModel != null && !moteSearchViewModel.isDone()) {
                Timber.i("trying to cancel search");
                moteSearchViewModel.cancel();
            } else {
                Timber.i("trying to change channel, device channel is: %s", d.channel);
                SmartApp.instance().getActivity().startChangeChannelIfNeeded(d.channel, () -> Unit.INSTANCE);
            }
        } else {
            Timber.tag("activity").w("chosen null device?");
        }
    }

    /**
     * If the accessed device needs its parameters refreshed, a ConfParamFragment status fragment
     * fetches them. The conf params list is created and shown only while its field is null.
     */
    public void openConfParams() {
        Device d = SmartApp.instance().getAccessedDevice();
        if (d == null) {
            Timber.e("No accessed device");
            return;
        }
        if (d.paramsUpdateRequired) {
            ConfParamFragment confParamFragment = (ConfParamFragment) SmartApp.instance().statusFragManager.findInstanceOf(ConfParamFragment.class);
            if (confParamFragment == null) {
                confParamFragment = new ConfParamFragment();
            }
            confParamFragment.getParams();
            SmartApp.instance().statusFragManager.addFragment(confParamFragment);
        }

        if (confParamsFragment == null) {
            confParamsFragment = new ConfParamsFragment();
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (deviceInfoFragment != null && deviceInfoFragment.isVisible()) {
                fragmentTransaction.hide(deviceInfoFragment);
            }
            if (alarmFragment != null && alarmFragment.isVisible()) {
                fragmentTransaction.hide(alarmFragment);
            }
            if (sirenFragment != null && sirenFragment.isVisible()) {
                fragmentTransaction.hide(sirenFragment);
            }
            if (imageHolderFragment != null && imageHolderFragment.isVisible()) {
                fragmentTransaction.hide(imageHolderFragment);
            }
            if (modelugeDisplayFragment != null && modelugeDisplayFragment.isVisible()) {
                fragmentTransaction.hide(modelugeDisplayFragment);
            }
            if (traceListFragment != null && traceListFragment.isVisible()) {
                fragmentTransaction.hide(traceListFragment);
            }
            if (certUploadFragment != null && certUploadFragment.isVisible()) {
                fragmentTransaction.hide(certUploadFragment);
            }
            if (modemLogFragment != null && modemLogFragment.isVisible()) {
                fragmentTransaction.hide(modemLogFragment);
            }
            if (profileFragment != null && profileFragment.isVisible()) {
                fragmentTransaction.hide(profileFragment);
            }
            fragmentTransaction.replace(R.id.bottom_fragment_space, confParamsFragment, "conf_param_list_fragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    /**
     * Shows the trace list in the bottom space, hiding every other visible screen, but only while
     * traceListFragment is null and a device is accessed.
     */
    public void openTrace() {
        if (SmartApp.instance().getAccessedDevice() == null) {
            Timber.e("No accessed device");
            return;
        }
        if (traceListFragment == null) {
            traceListFragment = new TraceListFragment();
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (deviceInfoFragment != null && deviceInfoFragment.isVisible()) {
                fragmentTransaction.hide(deviceInfoFragment);
            }
            if (alarmFragment != null && alarmFragment.isVisible()) {
                fragmentTransaction.hide(alarmFragment);
            }
            if (sirenFragment != null && sirenFragment.isVisible()) {
                fragmentTransaction.hide(sirenFragment);
            }
            if (imageHolderFragment != null && imageHolderFragment.isVisible()) {
                fragmentTransaction.hide(imageHolderFragment);
            }
            if (modelugeDisplayFragment != null && modelugeDisplayFragment.isVisible()) {
                fragmentTransaction.hide(modelugeDisplayFragment);
            }
            if (certUploadFragment != null && certUploadFragment.isVisible()) {
                fragmentTransaction.hide(certUploadFragment);
            }
            if (modemLogFragment != null && modemLogFragment.isVisible()) {
                fragmentTransaction.hide(modemLogFragment);
            }
            if (profileFragment != null && profileFragment.isVisible()) {
                fragmentTransaction.hide(profileFragment);
            }
            fragmentTransaction.replace(R.id.bottom_fragment_space, traceListFragment, "trace_list_fragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    /**
     * Like openTrace, but for the modeluge screen, which receives amId as its AM_ID argument.
     */
    public void openModeluge(int amId) {
        if (SmartApp.instance().getAccessedDevice() == null) {
            Timber.e("No accessed device");
            return;
        }
        if (modelugeDisplayFragment == null) {
            modelugeDisplayFragment = new ModelugeDisplayFragment();
            Bundle amBundle = new Bundle();
            amBundle.putInt("AM_ID", amId);
            modelugeDisplayFragment.setArguments(amBundle);
            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (deviceInfoFragment != null && deviceInfoFragment.isVisible()) {
                fragmentTransaction.hide(deviceInfoFragment);
            }
            if (alarmFragment != null && alarmFragment.isVisible()) {
                fragmentTransaction.hide(alarmFragment);
            }
            if (sirenFragment != null && sirenFragment.isVisible()) {
                fragmentTransaction.hide(sirenFragment);
            }
            if (imageHolderFragment != null && imageHolderFragment.isVisible()) {
                fragmentTransaction.hide(imageHolderFragment);
            }
            if (traceListFragment != null && traceListFragment.isVisible()) {
                fragmentTransaction.hide(traceListFragment);
            }
            if (certUploadFragment != null && certUploadFragment.isVisible()) {
                fragmentTransaction.hide(certUploadFragment);
            }
            if (modemLogFragment != null && modemLogFragment.isVisible()) {
                fragmentTransaction.hide(modemLogFragment);
            }
            if (profileFragment != null && profileFragment.isVisible()) {
                fragmentTransaction.hide(profileFragment);
            }
            fragmentTransaction.replace(R.id.bottom_fragment_space, modelugeDisplayFragment, "modeluge_display_fragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    /**
     * Asks the server for a certificate matching the accessed device's certificate from its last
     * key exchange. The blocking call runs on the network executor; on the main thread, a
     * non-blank certificate is decoded and stored, and anything else shows a failure message.
     */
    public void startFetchCertByDeviceCert(int deviceId, String deviceGUID, int version) {
        showDismissibleSnackbar(R.string.fetching_device_certificate);
        // the device's certificate as its last key exchange brought it (nodeCerts keys carry the
        // address in their low 16 bits)
        byte[] deviceCert = null;
        // The first nodeCerts key whose low 16 bits equal deviceId wins; for example key 0x31A2B
        // matches device 0x1A2B. Without a match an empty string is sent.
        SparseArray<byte[]> certs = SmartApp.instance().nodeCerts;
        for (int i = 0; certs != null && i < certs.size() && deviceCert == null; i++) {
            if ((certs.keyAt(i) & 0xFFFF) == deviceId) deviceCert = certs.valueAt(i);
        }
        final String deviceCertBase64 = deviceCert == null ? "" : android.util.Base64.encodeToString(deviceCert, android.util.Base64.NO_WRAP);
        appData.getValue().getAppExecutors().networkIO().execute(() -> {
            Object result;
            try {
                result = kotlinx.coroutines.BuildersKt.runBlocking(Dispatchers.getIO(), (scope, cont) ->
                        certFetchRepository.getValue().fetchCertificateByDeviceCert(deviceGUID, deviceCertBase64, cont));
            } catch (InterruptedException e) {
                result = null;
            }
            final Object fetched = result;
            appData.getValue().getAppExecutors().mainThread().execute(() -> {
                // the phone keeps the fetched certificate as its own; onSharedPreferenceChanged
                // tells the user it is loaded
                if (fetched instanceof com.lorvinex.auth.data.Result.Success<?> s
                        && s.getData() instanceof com.lorvinex.server.api.webui.v1.model.CertFetchResponse r
                        && !r.getCertificate().isBlank()) {
                    appPrefs.getValue().setDsecCert(android.util.Base64.decode(r.getCertificate(), android.util.Base64.NO_WRAP));
                } else {
                    showDismissibleSnackbar(R.string.cert_fetch_failed);
                }
            });
        });
    }

    /**
     * Shows an UnclaimingFragment status while claimingViewModel unclaims the device. On success
     * the status shows the id as four hex digits (26 becomes 001A), the app is soft-reset, and
     * after UNCLAIM_RESCAN_DELAY_MS the status goes and a search restarts. On error the status
     * goes and a message shows.
     */
    public void unClaimDevice(int deviceId, String deviceGUID, String deviceType) {
        UnclaimingFragment unclaimingFragment = new UnclaimingFragment();

        if (SmartApp.instance().statusFragManager != null) {
            SmartApp.instance().statusFragManager.addFragment(unclaimingFragment);
        }

        claimingViewModel.unClaimDevice(deviceId, deviceGUID, deviceType, () -> {
            String status = getString(R.string.unclaim_success_status, String.format("%04X", deviceId));
            unclaimingFragment.setStatus(status);
            SmartApp.instance().softReset();
            if (handler != null) {
                handler.postDelayed(() -> {
                    if (SmartApp.instance().statusFragManager != null){
                        SmartApp.instance().statusFragManager.removeFragment(unclaimingFragment); // tear the unclaiming screen down
                    }
                    if (isRunning) {
                       SmartApp.instance().getActivity().searchClicked(null); // restart the search
                    }
                }, UNCLAIM_RESCAN_DELAY_MS);
            } else {
                if (SmartApp.instance().statusFragManager != null){
                    SmartApp.instance().statusFragManager.removeFragment(unclaimingFragment); // tear the unclaiming screen down
                }
                SmartApp.instance().getActivity().searchClicked(null); // restart the search
            }
            return Unit.INSTANCE;
        }, e -> {
            Timber.e(e);
            if (SmartApp.instance().statusFragManager != null) {
                SmartApp.instance().statusFragManager.removeFragment(unclaimingFragment); // tear the unclaiming screen down
            }
            showDismissibleSnackbar(R.string.unclaim_failed);
            return Unit.INSTANCE;
        });
    }

    /**
     * Like openTrace, but for the cert upload screen.
     */
    public void openCertUpload() {
        if (SmartApp.instance().getAccessedDevice() == null) {
            Timber.e("No accessed device");
            return;
        }
        if (certUploadFragment == null) {
            certUploadFragment = new CertUploadFragment();

            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (deviceInfoFragment != null && deviceInfoFragment.isVisible()) {
                fragmentTransaction.hide(deviceInfoFragment);
            }
            if (alarmFragment != null && alarmFragment.isVisible()) {
                fragmentTransaction.hide(alarmFragment);
            }
            if (sirenFragment != null && sirenFragment.isVisible()) {
                fragmentTransaction.hide(sirenFragment);
            }
            if (imageHolderFragment != null && imageHolderFragment.isVisible()) {
                fragmentTransaction.hide(imageHolderFragment);
            }
            if (modelugeDisplayFragment != null && modelugeDisplayFragment.isVisible()) {
                fragmentTransaction.hide(modelugeDisplayFragment);
            }
            if (traceListFragment != null && traceListFragment.isVisible()) {
                fragmentTransaction.hide(traceListFragment);
            }
            if (modemLogFragment != null && modemLogFragment.isVisible()) {
                fragmentTransaction.hide(modemLogFragment);
            }
            if (profileFragment != null && profileFragment.isVisible()) {
                fragmentTransaction.hide(profileFragment);
            }
            fragmentTransaction.replace(R.id.bottom_fragment_space, certUploadFragment, "cert_upload_fragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    /**
     * Like openTrace, but for the modem log screen.
     */
    public void openModemLog() {
        if (SmartApp.instance().getAccessedDevice() == null) {
            Timber.e("No accessed device");
            return;
        }
        if (modemLogFragment == null) {
            modemLogFragment = new ModemLogFragment();

            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if (deviceInfoFragment != null && deviceInfoFragment.isVisible()) {
                fragmentTransaction.hide(deviceInfoFragment);
            }
            if (alarmFragment != null && alarmFragment.isVisible()) {
                fragmentTransaction.hide(alarmFragment);
            }
            if (sirenFragment != null && sirenFragment.isVisible()) {
                fragmentTransaction.hide(sirenFragment);
            }
            if (imageHolderFragment != null && imageHolderFragment.isVisible()) {
                fragmentTransaction.hide(imageHolderFragment);
            }
            if (modelugeDisplayFragment != null && modelugeDisplayFragment.isVisible()) {
                fragmentTransaction.hide(modelugeDisplayFragment);
            }
            if (traceListFragment != null && traceListFragment.isVisible()) {
                fragmentTransaction.hide(traceListFragment);
            }
            if (certUploadFragment != null && certUploadFragment.isVisible()) {
                fragmentTransaction.hide(certUploadFragment);
            }
            if (profileFragment != null && profileFragment.isVisible()) {
                fragmentTransaction.hide(profileFragment);
            }
            fragmentTransaction.replace(R.id.bottom_fragment_space, modemLogFragment, "modem_log_fragment");
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    /**
     * Posted to the main thread. It can pop the whole back stack to the device list, where an
     * IllegalStateException is logged, then refreshes the menu and soft-resets the app.
     */
    private void handleNoComm(final boolean popBackStack) {
        if (handler == null) {
            return;
        }
        handler.post(() -> {
            if (popBackStack) {
                FragmentManager fm = getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    try {
                        fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    } catch (IllegalStateException e) {
                        Timber.e(e, "IllegalStateException");
                    }
                }
            }
            invalidateOptionsMenu();
            SmartApp.instance().softReset();
        });
    }

    /**
     * Keeps the current screens, drops the link and USB state, and still tries to add synchro.
     */
    public void setupCommFailed() {
        Timber.w("communication setup failed!");
        comm = null;
        usbPermission = UsbPermission.Unknown;
        handleNoComm(false);
        removeSearchAddSynchro(null);
    }

    /**
     * Like setupCommFailed, but also returns to the device list.
     */
    public void commCancelled() {
        Timber.d("communication setup cancelled.");
        comm = null;
        usbPermission = UsbPermission.Unknown;
        handleNoComm(true);
        removeSearchAddSynchro(null);
    }

    /**
     * Checks the connector asynchronously with the phone's and connector's addresses and waits for
     * the answer on the network executor. On the main thread it stores the connector address,
     * warns about its battery (over Bluetooth only) or reports the failed check, then refreshes
     * the menu and starts a search unless required internet is missing.
     */
    public void commReady(boolean isUSB) {
        Timber.d("communication ready.");
        CompletableFuture<?> connectorCheck = new ConnectorMoteChecker(appPrefs.getValue().getMyAddress(),
                appPrefs.getValue().getConnectorAddress(), getApplicationContext(), Dispatchers.getDefault())
                .checkAsync();
        appData.getValue().getAppExecutors().networkIO().execute(() -> {
            Pair<?, ?> checkResult;
            try {
                checkResult = (Pair<?, ?>) connectorCheck.get();
            } catch (ExecutionException | InterruptedException e) {
                Timber.e(e);
                checkResult = null;
            }
            final Pair<?, ?> connectorInfo = checkResult;
            appData.getValue().getAppExecutors().mainThread().execute(() -> {
                if (connectorInfo != null) {
                    // first - connector address, second - connector battery
                    int connectorAddress = (Integer) connectorInfo.getFirst();
                    int connectorBattery = (Integer) connectorInfo.getSecond();
                    Timber.i("connector test successful (src: " + Integer.toHexString(connectorAddress) + " battery: "
                            + connectorBattery + ")");
                    // A fullness level of 1 is the case that shows the low-battery dialog; any
                    // other level only shows the percentage.
                    int batteryPercent = Utility.batteryPercentConnector(connectorBattery);
                    if (isRunning && !isUSB) {
                        if (Utility.batteryFullness(batteryPercent) == 1) {
                            if (SmartApp.instance().activityRunning) {
                                new ConnectorBatteryLowDialog(batteryPercent)
                                        .show(getSupportFragmentManager(), "connector_battery_low_dialog");
                            } else {
                                Timber.e("activity !running");
                            }
                        } else {
                            showSnackbar(String.format(getString(R.string.connector_check_battery_toast), batteryPercent),
                                    Snackbar.LENGTH_SHORT);
                        }
                    } else {
                        Timber.e("!isRunning @ checkConnectorSuccess");
                    }
                    appPrefs.getValue().setConnectorAddress(connectorAddress);
                } else {
                    Timber.i("connector test failed - timeout");
                    showSnackbar(R.string.connector_check_failed, Snackbar.LENGTH_SHORT);
                }
                invalidateOptionsMenu();
                if (!isOnline() && requiresInternetConnection()) {
                    return;
                }
                searchClicked(null);
            });
        });
    }

    /**
     * Drops the link and USB state and returns to the device list; unlike the two setup paths, it
     * adds no synchro.
     */
    public void commFailed() {
        Timber.e("communication failed!");
        comm = null;
        usbPermission = UsbPermission.Unknown;
        handleNoComm(true);
    }

    /**
     * A normal close only logs; the link reference is left as it is.
     */
    public void commClosed() {
        Timber.d("communication closed normally.");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Cancels a running search, then reuses or creates the Communication registered under this
     * class's name. With no certificate name and no sync server it only warns; a link that is
     * connected or connecting is left alone. Otherwise USB is tried first and Bluetooth is the
     * fallback, with a BluetoothFragment status. The menu is refreshed every time.
     */
    public void createNewComm() {
        if (moteSearchViewModel != null && !moteSearchViewModel.isDone()) {
            moteSearchViewModel.cancel();
        }
        if (commCallback == null) {
            Timber.d("createNewComm commCallback == null");
            commCallback = new CommCallback(getApplicationContext(), this);
        }
        // Create a new instance of the communication if one has not already been setup
        comm = Communication.getInstance(this.getClass().getCanonicalName());
        if (comm == null) {
            Timber.d("createNewComm comm == null");
            comm = Communication.createInstance(this.getClass().getCanonicalName(), commCallback, appPrefs.getValue().getConnectorBtNamePattern(), new ActiveMessageFactory());
        }

        if (appPrefs.getValue().getDsecCertName() == null && appPrefs.getValue().getSyncServer() == null) {
            Timber.d("createNewComm getDsecCertName == null");
            showSnackbar(R.string.node_cert_missing, Snackbar.LENGTH_LONG);
        } else if (comm.isConnected() || comm.isConnecting()) {
            Timber.d("createNewComm isConnected");
        } else {
            final UsbSerialPort port = openUSBDevice();
            if (port != null) {
                Timber.d("createNewComm port != null");
                comm.setupCommunication(port);
            } else {
                Timber.d("createNewComm port == null");
                comm.setupCommunication();
                try {
                    // A null status fragment manager ends in the NullPointerException catch, which
                    // logs it; the Bluetooth setup has already started by then.
                    BluetoothFragment bluetoothFragment = (BluetoothFragment) SmartApp.instance().statusFragManager.findInstanceOf(BluetoothFragment.class);
                    if (bluetoothFragment == null) {
                        bluetoothFragment = new BluetoothFragment();
                        SmartApp.instance().statusFragManager.addFragment(bluetoothFragment);
                    }
                } catch (NullPointerException e) {
                    Timber.e(e, "NullPointerException");
                }
            }
        }
        invalidateOptionsMenu();
    }

    /**
     * Cancels a setup in progress; without a link it does nothing.
     */
    public void cancelCommConnecting() {
        if (comm != null) {
            comm.cancelSetupCommunication();
        }
    }

    public boolean isCommConnected() {
        return (comm != null) && comm.isConnected();
    }

    /**
     * Every snackbar below is made from the toolbar view; Snackbar.make finds a suitable parent
     * from it, and each one is allowed more than one line of text.
     */
    public void showSnackbar(int messageID, final int actionID, final View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.action_bar), messageID, Snackbar.LENGTH_LONG);
        allowMultilineSnackbar(snackbar);
        snackbar.setAction(actionID, listener);
        snackbar.show();
    }

    public void showSnackbar(int messageID) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.action_bar), messageID, Snackbar.LENGTH_LONG);
        allowMultilineSnackbar(snackbar);
        snackbar.show();
    }

    /**
     * The action's listener is empty; tapping the action dismisses the snackbar.
     */
    public void showDismissibleSnackbar(int messageID) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.action_bar), messageID, Snackbar.LENGTH_LONG);
        allowMultilineSnackbar(snackbar);
        snackbar.setAction(R.string.dismiss, view -> {});
        snackbar.show();
    }
    public void showDismissibleSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.action_bar), message, Snackbar.LENGTH_LONG);
        allowMultilineSnackbar(snackbar);
        snackbar.setAction(R.string.dismiss, view -> {});
        snackbar.show();
    }

    public void showSnackbar(int messageID, int duration) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.action_bar), messageID, duration);
        allowMultilineSnackbar(snackbar);
        snackbar.show();
    }

    /**
     * The message is formatted from the resource with formatArgs.
     */
    public void showSnackbar(int messageID, int duration, Object ... formatArgs) {
        String msg = getString(messageID, formatArgs);
        Snackbar snackbar = Snackbar.make(findViewById(R.id.action_bar), msg, duration);
        allowMultilineSnackbar(snackbar);
        snackbar.show();
    }

    /**
     * Snackbar.make throws IllegalArgumentException when the given view has no suitable parent, so
     * this variant logs instead of failing.
     */
    public void showSnackbar(View view, int messageID) {
        try {
            Snackbar snackbar = Snackbar.make(view, messageID, Snackbar.LENGTH_LONG);
            allowMultilineSnackbar(snackbar);
            snackbar.show();
        } catch (IllegalArgumentException e) {
            Timber.e(e);
        }
    }

    public void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.action_bar), message, Snackbar.LENGTH_LONG);
        allowMultilineSnackbar(snackbar);
        snackbar.show();
    }

    public void showSnackbar(String message, int duration) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.action_bar), message, duration);
        allowMultilineSnackbar(snackbar);
        snackbar.show();
    }

    public void showSnackbar(String message, String buttonText, final View.OnClickListener onClickListener, int duration) {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.action_bar), message, duration).setAction(buttonText, onClickListener);
        allowMultilineSnackbar(snackbar);
        snackbar.show();
    }

    public void showSnackbar(View view, String message) {
        try {
            Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
            allowMultilineSnackbar(snackbar);
            snackbar.show();
        } catch (IllegalArgumentException e) {
            Timber.e(e);
        }
    }

    /**
     * Lets the first TextView found in the snackbar's view tree wrap onto several lines.
     */
    private void allowMultilineSnackbar(Snackbar snackbar) {
        TextView tv = firstTextView(snackbar.getView());
        if (tv != null) {
            tv.setSingleLine(false);
        }
    }

    /**
     * Depth-first, pre-order search that returns the view itself if it is a TextView, else the
     * first match among its children in order, or null.
     */
    @Nullable
    private static TextView firstTextView(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                TextView found = firstTextView(vg.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Looks up a fragment by tag; returns null if none is found.
     */
    public Fragment getFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    // this will be callback once we know if we got permissions
    // then we try to setup communication via Bluetooth
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Clears the pending-request flag first so the status methods can show dialogs again. A
        // denied request with no rationale to show means a permanent denial, so the feature is
        // marked disabled; with a rationale, onAttachedToWindow shows it next time.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        appData.getValue().setPermissionRequestPending(false);
        switch(requestCode){
            case 24435: // location
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showLocationPermissionRationale = false;
                    // A granted permission still leaves the location switch to check.
                    setLocationStatus(isLocationEnabled(this));
                } else {
                    showLocationPermissionDeniedDialog();
                    // permission denied, disable the functionality that depends on this permission
                    if (permissions.length > 0) {
                        showLocationPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                        if (!showLocationPermissionRationale) {
                            appData.getValue().setLocationEnabled(false);
                            setLocationStatus(false);
                        }
                    }
                }
                break;
            case 25712: // bluetooth
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showBluetoothPermissionRationale = false;
                    setBluetoothStatus(true);
                } else {
                    if (permissions.length > 0) {
                        showBluetoothPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
                        if (!showBluetoothPermissionRationale) {
                            appData.getValue().setBluetoothEnabled(false);
                            setBluetoothStatus(false);
                        }
                    }
                }
                break;
            case 29725: // storage
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage results go to subscribers as a StoragePermissionEvent either way.
                    EventBus.getDefault().post(new StoragePermissionEvent(true));
                } else {
                    showSnackbar(R.string.permission_storage_denied);
                    EventBus.getDefault().post(new StoragePermissionEvent(false));
                    if (permissions.length > 0) {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                            appData.getValue().setStorageEnabled(false);
                        }
                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * Explains the denial, with the app title inserted into the message, and offers a shortcut to
     * the app's settings page.
     */
    private void showLocationPermissionDeniedDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.permission_location_denied)
                .setMessage(String.format(getText(R.string.location_permission_error_message).toString(),
                        getText(R.string.title_activity_smartexp)))
                .setPositiveButton(R.string.settings, (dialog, which) -> openLocationSettings())
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .create()
                .show();
    }

    /**
     * Opens this app's details page in system settings; if no activity handles it, a snackbar asks
     * the user to grant the permission by hand.
     */
    private void openLocationSettings() {
        try {
            Intent settingsIntent = new Intent();
            settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(settingsIntent);
        } catch (ActivityNotFoundException e) {
            Timber.e(e);
            showSnackbar("Unable to open settings, please enable location permission manually");
        }
    }

    /**
     * Non-null while the Bluetooth permission dialog is shown.
     */
    private BluetoothPermissionDialogFragment bluetoothPermissionDialogFragment = null;

    /**
     * When Bluetooth is unavailable while the activity runs, it shows the error dialog, unless a
     * permission request is pending or a location dialog is up. Otherwise it dismisses the dialog
     * and, if there is no link and either internet is not required or the user is logged in,
     * starts createNewComm.
     */
    private void setBluetoothStatus(boolean enabled) {
        Timber.w("BT enabled:%s", enabled);
        if (!enabled && SmartApp.instance().activityRunning) {
            if (!appData.getValue().getPermissionRequestPending()
                    && locationPermissionDialogFragment == null
                    && locationServiceDialogFragment == null) {
                if (bluetoothPermissionDialogFragment != null) {
                    bluetoothPermissionDialogFragment.dismiss();
                    bluetoothPermissionDialogFragment = null;
                }
                bluetoothPermissionDialogFragment = BluetoothPermissionDialogFragment.show(
                        getSupportFragmentManager(),
                        BluetoothPermissionDialogFragment.Type.ERROR);

            }
        } else {
            if (bluetoothPermissionDialogFragment != null) {
                bluetoothPermissionDialogFragment.dismiss();
                bluetoothPermissionDialogFragment = null;
            }
            // we haven't setup communication yet
            if (comm == null && (!requiresInternetConnection() || appData.getValue().getTokenManager().isLoggedIn())) {
                createNewComm();
            }
        }
    }

    /**
     * Marks location active only when the permission is held; otherwise nothing changes.
     */
    private void checkLocationPermision() {
        if (SmartApp.requirePermissions(SmartApp.Permission.LOCATION, this)) {
            setLocationStatus(true);
        }
    }

    // handle a location service or location permission issue
    private void setLocationStatus(boolean active) {
        // Missing location is handled only while the activity runs, and only if no permission
        // request is pending and no Bluetooth dialog is up.
        if (!active && requiresLocation() && SmartApp.instance().activityRunning) {
            if (appData.getValue().getPermissionRequestPending() || bluetoothPermissionDialogFragment != null) {
                return;
            }
            // With the location switch off, the permission dialog gives way to the service
            // problem. A user who already declined the resolution gets the SERVICE dialog,
            // otherwise one Play services settings check is started.
            if (!isLocationEnabled(this)) {
                if (locationPermissionDialogFragment != null) {
                    locationPermissionDialogFragment.dismiss();
                    locationPermissionDialogFragment = null;
                }
                if (userCancelledLocationServiceRequest) {
                    locationServiceDialogFragment = LocationDialogFragment.show(
                            getSupportFragmentManager(),
                            LocationDialogFragment.Type.SERVICE);
                } else {
                    if (!locationServiceRequestBuilt) {
                        locationServiceRequestBuilt = true;
                        // High-accuracy request with 10 s interval, 5 s fastest and 30 s maximum
                        // wait, used only to ask the settings client whether the current settings
                        // satisfy it.
                        LocationRequest req = LocationRequest.create()
                                .setInterval(TimeUnit.SECONDS.toMillis(10))
                                .setFastestInterval(TimeUnit.SECONDS.toMillis(5))
                                .setMaxWaitTime(TimeUnit.SECONDS.toMillis(30))
                                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                                .addLocationRequest(req);

                        SettingsClient client = LocationServices.getSettingsClient(this);
                        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

                        // Settings that already satisfy the request need no action.
                        task.addOnSuccessListener(this, response -> {
                        });
                        task.addOnFailureListener(this, e -> {
                            // A resolvable failure opens the system dialog with request 214, whose
                            // answer arrives in onActivityResult. A failure that cannot be fixed
                            // here shows the SERVICE dialog; other status codes are ignored.
                            int statusCode = ((ApiException) e).getStatusCode();
                            switch (statusCode) {
                                case CommonStatusCodes.RESOLUTION_REQUIRED:
                                    try {
                                        ResolvableApiException rae = (ResolvableApiException) e;
                                        // bring up the dialog, user input arrives in onActivityResult
                                        rae.startResolutionForResult(SmartexpActivity.this, 214);
                                    } catch (IntentSender.SendIntentException sie) {
                                        Timber.e("PendingIntent unable to execute request.");
                                        locationServiceDialogFragment = LocationDialogFragment.show(
                                                getSupportFragmentManager(),
                                                LocationDialogFragment.Type.SERVICE);
                                    }
                                    break;
                                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                    String errorMessage = "Location settings are inadequate, and cannot be fixed here. Fix in Settings.";
                                    Timber.e(errorMessage);
                                    locationServiceDialogFragment = LocationDialogFragment.show(
                                            getSupportFragmentManager(),
                                            LocationDialogFragment.Type.SERVICE);
                            }
                        });

                        task.addOnCanceledListener(() -> {
                            Timber.w("checkLocationSettings -> onCanceled");
                            locationServiceDialogFragment = LocationDialogFragment.show(
                                    getSupportFragmentManager(),
                                    LocationDialogFragment.Type.SERVICE);
                        });
                    }
                }
            } else {
                // The switch is on, so the missing piece is the permission: the service dialog is
                // dismissed and the PERMISSION dialog shown.
                userCancelledLocationServiceRequest = false;
                // if we turn on location after the fact, let's dismiss locationServiceDialog
                if (locationServiceDialogFragment != null) {
                    locationServiceDialogFragment.dismiss();
                    locationServiceDialogFragment = null;
                }
                locationPermissionDialogFragment = LocationDialogFragment.show(
                        getSupportFragmentManager(),
                        LocationDialogFragment.Type.PERMISSION);
            }
        } else if (active && SmartApp.instance().activityRunning) {
            getLocation();
        }

        // Whenever location is active, both location dialogs are dismissed.
        if (active) {
            if (locationPermissionDialogFragment != null) {
                locationPermissionDialogFragment.dismiss();
                locationPermissionDialogFragment = null;
            }
            if (locationServiceDialogFragment != null) {
                userCancelledLocationServiceRequest = false;
                locationServiceDialogFragment.dismiss();
                locationServiceDialogFragment = null;
            }
        }
    }

    /**
     * Merges stored rows into the in-memory devices by GUID; for a GUID present in both lists, the
     * unclaimed entry wins because it is put into the map last. The list refreshes only if at
     * least one row matched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDevicesUpdatedEvent(DevicesUpdatedEvent evt) {
        Timber.d("onDevicesUpdatedEvent");
        SmartApp app = (SmartApp) getApplicationContext();
        boolean found = false;
        synchronized (this) {
            Map<String, Device> devices = new HashMap<>();
            for (Device device : app.claimedDevices) {
                devices.put(device.guid, device);
            }
            for (Device device : app.unclaimedDevices) {
                devices.put(device.guid, device);
            }

            for (DeviceEntity entity : dbDevices) {
                Device device = devices.get(entity.guid);
                if (device != null) {
                    Device db = new Device(entity, this);
                    Timber.d("updating device <" + device + "> with <" + db + ">");
                    device.synchCopyFrom(db, evt.getForceUpdate());
                    found = true;
                }
            }
        }
        if (found) {
            if (devicesFragment != null) {
                devicesFragment.refreshList();
            }
        }
    }

    /**
     * Refreshes the menu and tells local listeners the session changed. It starts a link if none
     * exists and Bluetooth permission is held, and starts telemetry with the token when a sync
     * server is set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionTokenAcquiredEvent(SessionTokenAcquired evt) {
        Timber.w("Session token acquired");
        invalidateOptionsMenu();

        Intent localIntent = new Intent("SESSION_STATE_CHANGED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

        if (comm == null && SmartApp.checkPermissions(SmartApp.Permission.BLUETOOTH, this)) {
            createNewComm();
        }

        String server = appPrefs.getValue().getSyncServer();
        if (server != null && !server.isEmpty()) {
            SmartApp.instance().initOpenTelemetry(server, evt.getToken());
        }
    }

    /**
     * Unlike logout, this keeps the sync preferences and account data; it drops the token and
     * cookies and goes to pre-login with CLEAR_TOP.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionExpiredEvent(final SessionExpiredEvent evt) {
        Timber.w("Session expired: %s", evt.getExpiredToken());

        Intent localIntent = new Intent("SESSION_STATE_CHANGED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

        appData.getValue().getTokenManager().invalidate();
        appData.getValue().getSecureCookieJar().clearAllCookies();

        Intent preLoginIntent = new Intent(this, PreLoginActivity.class);
        preLoginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(preLoginIntent);

        finish();
    }

    /**
     * Shows the about dialog only while the activity runs.
     */
    @SuppressWarnings("UnusedParameters")
    public void aboutClicked(final MenuItem menuItem) {
        if (SmartApp.instance().activityRunning) {
            AboutDialogFragment.show(getSupportFragmentManager(), this);
        } else {
            Timber.e("activity !running");
        }
    }

    /**
     * Opens the support address in a viewer, only while the activity runs.
     */
    @SuppressWarnings("UnusedParameters")
    public void supportClicked(final MenuItem menuItem) {
        if (SmartApp.instance().activityRunning) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_support))));
        } else {
            Timber.e("activity !running");
        }
    }

    /**
     * Stores the state and posts a NetworkStatusEvent. Offline with internet required while
     * running shows the connection dialog, where an IllegalStateException is logged and reported.
     * Online with a synchro fragment, sync enabled and no search running triggers an immediate
     * sync.
     */
    private void setOnline(boolean online) {
        Timber.d("setOnline:%s", online);
        appData.getValue().setOnline(online);
        EventBus.getDefault().post(new NetworkStatusEvent(online));
        if (!online && requiresInternetConnection() && SmartApp.instance().activityRunning) {
            try {
                NetworkConnectionDialogFragment.show(getSupportFragmentManager());
            } catch (IllegalStateException e) {
                Timber.e(e);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        if (online && SmartApp.instance().synchroFragment != null && appPrefs.getValue().getEnableServerSync()
                && SmartApp.instance().statusFragManager.findInstanceOf(MoteSearchFragment.class) == null) {
            SmartApp.instance().synchroFragment.syncNow();
        }
    }

    /**
     * Without a sync server the app runs offline; with one, internet is required only when server
     * sync is enabled.
     */
    public boolean requiresInternetConnection() {
        // offline use has no server to sync with
        if (appPrefs.getValue().getSyncServer() == null) return false;
        return appPrefs.getValue().getEnableServerSync();
    }

    /**
     * Last state stored by setOnline.
     */
    public boolean isOnline() {
        return appData.getValue().getOnline();
    }

    /**
     * True for an active Wi-Fi or cellular network only; other transports count as not connected.
     */
    public boolean isConnected() {
        return getConnectionType(this) > 0;
    }

    /**
     * 0 without a connectivity service, otherwise the code from getConnectionTypeNew.
     */
    private static int getConnectionType(@NonNull Context context) {
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            return getConnectionTypeNew(connMgr);
        }
        return 0;
    }

    /**
     * Returns 2 for Wi-Fi, 1 for cellular, 0 for anything else or when no capabilities come back;
     * Wi-Fi wins when both transports are present.
     */
    private static int getConnectionTypeNew(@NonNull ConnectivityManager connectivityManager) {
        int result = 0;
        Network nw = connectivityManager.getActiveNetwork();
        NetworkCapabilities actNw = connectivityManager.getNetworkCapabilities(nw);
        if (actNw != null) {
            if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                result = 2;
            } else if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                result = 1;
            }
        }
        return result;
    }

    /**
     * Gives the same codes from the NetworkInfo type of the active network.
     */
    private static int getConnectionTypeLegacy(@NonNull ConnectivityManager connectivityManager) {
        int result = 0;
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                result = 2;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                result = 1;
            }
        }
        return result;
    }

    /**
     * Opens a nested preference screen by class name with the preference's extras. It reuses the
     * preferences_fragment tag so the visibility checks for preferences still find it, and adds a
     * back stack entry.
     */
    @Override
    public boolean onPreferenceStartFragment(@NonNull PreferenceFragmentCompat caller, @NonNull Preference pref) {
        final Bundle args = pref.getExtras();
        final Fragment fragment = getSupportFragmentManager()
                .getFragmentFactory()
                .instantiate(
                        getClassLoader(),
                        pref.getFragment());
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);
        // Replace the existing Fragment with the new Fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.bottom_fragment_space, fragment, "preferences_fragment")
                .addToBackStack(null)
                .commit();

        return true;
    }

    /**
     * A non-null title saves the logo and margin once, hides the logo and sets the margin to 0.
     * Null restores the margin and logo text style when a margin was saved, the app title, and the
     * saved logo or the default drawable.
     */
    public void setCustomTitle(@StringRes Integer title) {
        ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) {
		    return;
        }

        Toolbar toolbar = findViewById(R.id.action_bar);
        if (title != null) {
            if (appBarLogo == null) {
                appBarLogo = toolbar.getLogo();
                titleStartMargin = toolbar.getTitleMarginStart();
            }
            actionBar.setLogo(null);
            // removing app title margin, so the title can be centred on screen
            toolbar.setTitleMarginStart(0);
            toolbar.setTitleTextAppearance(this, R.style.app_bar_standard_text);
            actionBar.setTitle(title);
        } else {
            // A margin of 0 means nothing was saved, so the margin and style are left as they are.
            if (titleStartMargin != 0) {
                // set the proper margin back for app title
                toolbar.setTitleMarginStart(titleStartMargin);
                toolbar.setTitleTextAppearance(this, R.style.app_bar_logo_text);
            }
            actionBar.setTitle(R.string.title_activity_smartexp);
            if (appBarLogo != null) {
                actionBar.setLogo(appBarLogo);
            } else {
                actionBar.setLogo(R.drawable.reconeyez_logo_white_new_36);
            }
        }
    }

    /**
     * A loaded certificate confirms itself with a snackbar, which is also how a fetch from
     * startFetchCertByDeviceCert reports success. A locale change updates the analytics language
     * and recreates the activity; a new autosave folder takes over the persisted URI grant.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("dsec_cert".equals(key)) {
            if (appPrefs.getValue().getDsecCert() != null) {
                showSnackbar(R.string.preference_dsec_cert_loaded, Snackbar.LENGTH_SHORT);
            }
        } else if ("locale".equals(key)) {
            if (firebaseAnalytics != null) {
                firebaseAnalytics.setUserProperty("language",
                        sharedPreferences.getString("locale", "en"));
            }
            recreate();
        } else if ("image_autosave_dir_uri".equals(key)) {
            // keep the persisted permission only for the current autosave directory
            Uri imageAutosaveDirUri = appPrefs.getValue().getImageAutosaveDirUri();
            ContentResolver contentResolver = getContentResolver();
            List<UriPermission> persistedUriPermissions = contentResolver.getPersistedUriPermissions();
            for (UriPermission permission : persistedUriPermissions) {
                // URIs are compared by their string form; every persisted grant except the current
                // folder's is released, all of them if the folder was cleared.
                if (imageAutosaveDirUri == null || !permission.getUri().toString().equals(imageAutosaveDirUri.toString())) {
                    contentResolver.releasePersistableUriPermission(
                            permission.getUri(),
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    );
                }
            }
            if (imageAutosaveDirUri != null) {
                contentResolver.takePersistableUriPermission(imageAutosaveDirUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                );
            }
        }
    }

    // this is getting the descriptions of USB and finding if it's the device we want
    private final static int BAUD_RATE = 500000;

    /**
     * Opens the first port of the first USB serial driver at BAUD_RATE, 8N1. It returns null when
     * there is no driver, while permission is being requested, without a connection, or on an I/O
     * error, and createNewComm then uses Bluetooth.
     */
    private UsbSerialPort openUSBDevice() {
        Timber.e("createNewComm openUSBDevice");

        // Find all available drivers from attached devices.
        UsbManager manager = (UsbManager) getSystemService(USB_SERVICE);
        List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager);
        if (availableDrivers.isEmpty()) {
            Timber.e("createNewComm No available drivers");
            Timber.e("No available drivers");
            return null;
        }

        // Open a connection to the first available driver.
        UsbSerialDriver driver = availableDrivers.get(0);

        // without a connection and permission, ask for permission first
        UsbDeviceConnection connection = manager.openDevice(driver.getDevice());
        // Permission is requested only once per Unknown state. The answer comes back to
        // usbPermissionReceiver, which calls createNewComm again.
        if(connection == null && usbPermission == UsbPermission.Unknown && !manager.hasPermission(driver.getDevice())) {
            usbPermission = UsbPermission.Requested;
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            // FLAG_MUTABLE lets the system add EXTRA_PERMISSION_GRANTED, and newer Android versions
            // want an explicit package with it; FLAG_UPDATE_CURRENT reuses the single request code 0
            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(INTENT_ACTION_GRANT_USB).setPackage(getPackageName()), flags);
            manager.requestPermission(driver.getDevice(), usbPermissionIntent);
            Timber.e("createNewComm Requested");
            return null;
        }

        UsbSerialPort port = driver.getPorts().get(0); // Most devices have just one port (port 0)
        try {
            Timber.e("createNewComm No available drivers");
            // with no connection there is no port to use, so the caller falls back to Bluetooth
            if (connection != null) {
                // The port is opened on the connection and set to 500000 baud, 8 data bits, 1 stop
                // bit, no parity.
                port.open(connection);
                port.setParameters(BAUD_RATE, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            } else {
                return null;
            }

            Timber.e("createNewComm" + port.toString()+port.isOpen());
        } catch (IOException e) {
            Timber.e("createNewComm exception" + e.getMessage());
            Timber.e("createNewComm nullhere");
            // On an I/O error the connection is closed and null is returned, so the Bluetooth path
            // takes over.
            connection.close();
            return null;
        }

        return port;
    }

    /**
     * Callback with three outcomes: an error with a message, a failure without detail, or success
     * with a certificate name.
     */
    public interface ICertNameCallback {
        void onError(String error);
        void onFail();
        void onSuccess(String certName);
    }
}
