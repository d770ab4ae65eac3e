/*
 * Keeps process-wide state as a singleton reachable through instance(): device tables, pending
 * identifiers, firmware images, certificate and key-exchange maps, the current activity and the
 * accessed device. onCreate registers the instance, starts Koin, builds the state through
 * resetAll, applies the theme and posts delayedInit to the main looper. Static permission helpers
 * check each permission group and, when app data allows it and no request is pending, prompt for
 * it. Switching the accessed device saves and syncs the previous device's session changes, and the
 * firmware helpers scan a private directory for images and choose the newest one fitting a device.
 */
package com.lorvinex.smartexp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.lorvinex.AppModuleKt;
import com.lorvinex.confparam.param.ConfParam;
import com.lorvinex.image.ImageHolderFragment;
import com.lorvinex.message.ActiveMessage;
import com.lorvinex.modeluge.FirmwareImage;
import com.lorvinex.modeluge.FirmwareImageParser;
import com.lorvinex.modeluge.FirmwareImagesAdapter;
import com.lorvinex.server.SynchroFragment;
import com.lorvinex.smartexp.db.entity.DeviceEntity;
import com.lorvinex.smartexp.device.Device;
import com.lorvinex.trace.TraceListFragment;
import com.lorvinex.util.AppPreferences;
import com.lorvinex.util.ThemeHelper;
import com.lorvinex.util.Utility;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.Lazy;

import org.koin.android.java.KoinAndroidApplication;
import org.koin.core.context.DefaultContextExtKt;
import org.koin.core.logger.Level;
import org.koin.java.KoinJavaComponent;
import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

/**
 * Application class holding lists of devices and firmware images and shared application state.
 */

public class SmartApp extends LoggingApplication {

    /**
     * Application context stored in onCreate; null until then.
     */
    public static Context context;

    public enum Permission {LOCATION, STORAGE, BLUETOOTH}

    /**
     * Request codes passed to requestPermissions; the activity's result callback receives them
     * back and can tell which group an answer belongs to.
     */
    public static final int LOCATION_PERMISSIONS_KEY = 24435;

    public static final int STORAGE_PERMISSIONS_KEY = 29725;
    public static final String[] STORAGE_PERMISSIONS = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};

    public static final int BLUETOOTH_PERMISSIONS_KEY = 25712;
    /**
     * Empty below Android 12 (S); onCreate fills it with the scan and connect permissions on S and
     * later, where they are requested at runtime.
     */
    public static String[] BLUETOOTH_PERMISSIONS = new String[0];


    /**
     * Lazy injection looks the object up on first getValue, so it works only after startKoin has
     * run in onCreate.
     */
    private static final Lazy<AppData> appData = KoinJavaComponent.inject(AppData.class);


    public SparseArray<byte[]> nodeCerts;
    /**
     * resetAll sets this and nodeCerts to null, and onCreate calls resetAll, so both start out
     * null until assigned elsewhere. Weak references let a key-exchange fragment be collected
     * while still listed.
     */
    public SparseArray<WeakReference<KeyExchangeFragment>> keyExchanges;

    public SynchroFragment synchroFragment; //sync service fragment

    public StatusFragmentManager statusFragManager;

    public volatile boolean activityRunning;

    private static SmartApp instanceHolder;
    /**
     * Set through setActivity and may be null when no activity is registered.
     */
    private volatile SmartexpActivity activity;

    /*Exported data for tables
     */
    public final List<Device> claimedDevices = new ArrayList<Device>();
    public final List<Device> unclaimedDevices = new ArrayList<Device>();
    public final Set<String> pendingGuids = new HashSet<String>();

    public FirmwareImagesAdapter fwImagesAdapter;

    public volatile List<FirmwareImage> fwImageFullList; //Full list of firmware images


    protected volatile Device accessedDevice;

    private final Lazy<AppPreferences> appPrefs = KoinJavaComponent.inject(AppPreferences.class);

    /**
     * Shallow copies: callers can iterate the result while the source list changes, but the Device
     * objects are shared.
     */
    public List<Device> devicesAdapterSnapshot() {
        return new ArrayList<Device>(claimedDevices);
    }

    public List<Device> unclaimedDevicesAdapterSnapshot() {
        return new ArrayList<Device>(unclaimedDevices);
    }

    // reinitializes application data
    public void softReset() {
        // Connector address and channel preferences go back to 0 before the in-memory tables are
        // emptied.
        appPrefs.getValue().setConnectorAddress(0);
        appPrefs.getValue().setCurrentChannel(0);

        claimedDevices.clear();
        unclaimedDevices.clear();
        pendingGuids.clear();

        // Existing list and adapter objects are cleared in place rather than replaced, so code
        // holding references to them sees the empty state; new ones are created only when absent.
        if (fwImageFullList != null)
            fwImageFullList.clear();
        else
            fwImageFullList = new ArrayList<FirmwareImage>();

        if (fwImagesAdapter == null) {
            fwImagesAdapter = new FirmwareImagesAdapter(FirmwareImage.FW_IMAGE_COMPARATOR);
		} else {
            fwImagesAdapter.clear();
		}

        accessedDevice = null;
		// Static state in the image and trace fragments is reset as well, since static fields
		// outlive the fragment instances.
		ImageHolderFragment.lastBitmap = null;
		ImageHolderFragment.lastDetectorSetting = null;
        ImageHolderFragment.state = 1;
		TraceListFragment.sent = 0;
        TraceListFragment.received = 0;
    }

    // reinitializes firmware images list
    void resetFirmware() {
        // Unlike softReset, fwImageFullList is left untouched; only the adapter is emptied or
        // created.
        if (fwImagesAdapter == null) {
            fwImagesAdapter = new FirmwareImagesAdapter(FirmwareImage.FW_IMAGE_COMPARATOR);
		} else {
            fwImagesAdapter.clear();
		}
    }

    protected void resetAll() {
        Timber.d("resetAll");
        // clear devices tables and all data
        softReset();

        // clear communication attributes
        keyExchanges = null;
        // Runs after softReset; with synchroFragment null, the force-sync helpers only log a
        // warning until a new one is assigned.
        nodeCerts = null;

        synchroFragment = null;
    }

    public static SmartApp instance() {
        // Null before onCreate runs.
        return instanceHolder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Build.VERSION_CODES.S
            List<String> tmp = new ArrayList<>();

            tmp.add("android.permission.BLUETOOTH_SCAN");
            tmp.add("android.permission.BLUETOOTH_CONNECT");

            // toArray receives the empty array, so a new two-element array replaces it.
            BLUETOOTH_PERMISSIONS = tmp.toArray(BLUETOOTH_PERMISSIONS);
        }

        // The instance and context are set, and Koin started, before resetAll, because softReset
        // reads preferences through the injected appPrefs and needs Koin running.
        instanceHolder = this;
        context = this.getApplicationContext();

        // initialize Koin
        DefaultContextExtKt.startKoin(
                KoinAndroidApplication
                        .create(this, Level.ERROR)
                        .modules(AppModuleKt.getAppModule())
        );

        // builds all service data
        resetAll();

        // Created before delayedInit is posted, since delayedInit uses it.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // applying theme needs to be done before inflation of the initial view
        ThemeHelper.INSTANCE.applyTheme(appPrefs.getValue().getTheme());

        // some initialization steps are postponed so they run
        // after onCreate() has completed.
        new Handler().post(this::delayedInit);
    }

    /**
     * With readAgain false, setDefaultValues writes each file's defaults only if they have not
     * been applied before, leaving user changes alone. When a sync user is stored, the result of
     * Utility.getHash with "SHA-256" becomes the analytics user id.
     */
    private void delayedInit() {
        // Initialize preferences
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.main_preferences, false);
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.advanced_preferences, false);
        PreferenceManager.setDefaultValues(getApplicationContext(), R.xml.developer_preferences, false);

        if (appPrefs.getValue().getSyncUser() != null) {
            String hash = Utility.getHash(appPrefs.getValue().getSyncUser(), "SHA-256");
            firebaseAnalytics.setUserId(hash);
        }
    }

    /**
     * Resets all application data
     */
    public void apocalypse() {
        // RetainedFragment.onDestroy calls this; it does the same as resetAll apart from the
        // warning.
        Timber.w("abandon all hope, this is the apocalypse!");
        resetAll();
    }


    /**
     * checks if LOCATION, STORAGE or BLUETOOTH permissions have been granted
     *
     * @param permission LOCATION, STORAGE or BLUETOOTH
     * @param activity   activity to use for obtaining needed features
     * @return state of the requested feature access granted
     */
    public static boolean checkPermissions(@NonNull Permission permission, Context activity) {
        // Storage counts as granted on Android 10 (Q) and later, and Bluetooth below Android 12
        // (S), without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && permission == Permission.STORAGE) {
            return true;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && permission == Permission.BLUETOOTH) {
            return true;
        }

        boolean allowed = true;

        // A null context skips the checks and reports granted.
        if (activity != null) {
            String[] thePermissions;

            switch (permission) {

                case LOCATION:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        thePermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        };
                    } else {
                        thePermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                        };
                    }
                    break;

                case STORAGE:
                    thePermissions = STORAGE_PERMISSIONS;
                    break;

                case BLUETOOTH:
                    thePermissions = BLUETOOTH_PERMISSIONS;
                    break;

                default:
                    thePermissions = null;
                    break;
            }

            // Every permission in the group must be granted: on Q and later, LOCATION with fine
            // and coarse granted but background denied yields false.
            for (String p : thePermissions) {
                int perm = ActivityCompat.checkSelfPermission(activity, p);

                allowed &= perm == PackageManager.PERMISSION_GRANTED;
            }
        }

        return allowed;
    }



    /**
     * Checks if requested permissions are granted and requests if neccessary
     *
     * Does nothing if already asking for permissions or permissions are granted.
     *
     * @param permission permissions to check for
     * @param activity   activity to use for obtaining needed features
     * @return results of current permission check
     */
    public static boolean requirePermissions(@NonNull Permission permission, Activity activity) {
        // Returns the result of this check, taken before any prompt; the request completes
        // asynchronously, so this call returns false even if the user goes on to grant access.
        boolean allowed = checkPermissions(permission, activity);

        if (activity != null && !allowed) {
            // Defaults to true, but every enum constant has a case, so the app-data flag decides.
            boolean allowed_to_request = true;

            switch (permission) {

                case LOCATION:
                    allowed_to_request = appData.getValue().getLocationEnabled();
                    break;

                case STORAGE:
                    allowed_to_request = appData.getValue().getStorageEnabled();
                    break;

                case BLUETOOTH:
                    allowed_to_request = appData.getValue().getBluetoothEnabled();
                    break;
            }

            // A prompt starts only when its group is enabled in app data and no request is already
            // pending.
            if (allowed_to_request && !appData.getValue().getPermissionRequestPending())
                getPermissions(permission, activity);
        }

        return allowed;
    }


    /**
     * Prompts user for permissions to access Location, Storage or Bluetooth
     *
     * @param permission LOCATION, STORAGE or BLUETOOTH
     * @param activity   permissions prompt parent
     */
    private static void getPermissions(@NonNull Permission permission, Activity activity) {
        if (activity != null) {
            String[] defPermissions = null;
            int key = 0;

            switch (permission) {
                case LOCATION:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        defPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION,};
                    } else {
                        defPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION};
                    }
                    key = LOCATION_PERMISSIONS_KEY;
                    break;

                case STORAGE:
                    defPermissions = STORAGE_PERMISSIONS;
                    key = STORAGE_PERMISSIONS_KEY;
                    break;

                case BLUETOOTH:
                    defPermissions = BLUETOOTH_PERMISSIONS;
                    key = BLUETOOTH_PERMISSIONS_KEY;
                    break;
            }
            // The pending flag is set before prompting, so requirePermissions starts no second
            // request while it stays set.
            appData.getValue().setPermissionRequestPending(true);
            ActivityCompat.requestPermissions(activity, defPermissions, key);
        }
    }

    public SmartexpActivity getActivity() {
        return activity;
    }

    private FirebaseAnalytics firebaseAnalytics;


    public void setActivity(SmartexpActivity activity) {
        this.activity = activity;
    }

    /**
     * @return the accessedDevice
     */
    public Device getAccessedDevice() {
        return accessedDevice;
    }

    public List<ConfParam> getConfParams() {
        return appPrefs.getValue().getDeviceConfigParams();
    }

    /**
     * resetFirmware runs on every call, even when the same device is passed again, which then
     * returns without further work.
     */
    public void setAccessedDevice(Device accessedDevice) {
        resetFirmware();

        if (this.accessedDevice == accessedDevice) {
            return;
        }

        if (this.accessedDevice != null) {

            // Session flags are cleared before the work they trigger: a modified device is saved
            // through the repository with a callback that forces a device commit, and a configured
            // one forces a configuration commit. Both only log a warning if synchroFragment is
            // null.
            if (this.accessedDevice.modifiedThisSession) {
                this.accessedDevice.modifiedThisSession = false;
                appData.getValue().getRepository().updateDevice(new DeviceEntity(this.accessedDevice), () -> {
                    if (synchroFragment != null) {
                        synchroFragment.forceCommitDevices();
                    } else {
                        Timber.w("no synchroFragment found");
                    }
                });
            }

            if (this.accessedDevice.configuredThisSession) {
                this.accessedDevice.configuredThisSession = false;
                if (synchroFragment != null) {
                    synchroFragment.forceCommitDeviceConfigurations();
                } else {
                    Timber.w("no synchroFragment found");
                }
            }
        }

        // The new device, possibly null, is stored only after the previous one has been handled.
        this.accessedDevice = accessedDevice;
    }

    public void forceDeviceConfigurationSync() {
        if (synchroFragment != null) {
            synchroFragment.forceCommitDeviceConfigurations();
        } else {
            Timber.w("no synchroFragment found");
        }
    }

    public void forceDeviceSync() {
        if (synchroFragment != null) {
            synchroFragment.forceCommitDevices();
        } else {
            Timber.w("no synchroFragment found");
        }
    }

    /**
     * Copies the accessed device's parameters into preferences; accessedDevice must be non-null
     * here.
     */
    public void SetConfParams() {
        appPrefs.getValue().setDeviceConfigParams(accessedDevice.getParams());
    }

    public void SetConfParams(List<ConfParam> params) {
        appPrefs.getValue().setDeviceConfigParams(params);
    }

    public void ClearConfParams() {
        appPrefs.getValue().setDeviceConfigParams(Collections.emptyList());
    }

    public void setAccessedDeviceLastContact(ActiveMessage msg) {

        // Last contact is updated only when the message comes from the accessed device, matched by
        // id; a null message or no accessed device does nothing.
        if (msg != null && accessedDevice != null && msg.src == accessedDevice.getId()) {
            accessedDevice.setLastContactNow();

        }
    }

    /**
     * Trial is valid for 2016-11-16 to 2016-11-25
     *
     * @return true if trial is over
     */
    public boolean getTrialOver() {
        boolean trialOver;

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date trialStart = null, trialEnd = null;

        try {
            trialStart = format.parse("2016-11-16");
            trialEnd = format.parse("2016-11-25");
        } catch (ParseException e) {

        }

        // The stored install date is read, and on the first call the current time is saved as the
        // install date, so later calls compare against it.
        Date lastLaunch = appPrefs.getValue().getInstallDate();

        if (lastLaunch == null) {
            lastLaunch = new Date();
            appPrefs.getValue().setInstallDate(lastLaunch);
        }

        // True when the install date falls before the window start or after its end; a date inside
        // the window gives false.
        trialOver = lastLaunch.before(trialStart);
        trialOver |= lastLaunch.after(trialEnd);

        return trialOver;
    }


    /**
     * refresh list of firmware image files in firmwares directory
     */
    public void refreshFirmwareImageList() {
        FirmwareImage fi;

        // Files in the private firmware directory are compared by File equality with fromFile of
        // already listed images, so only new files are parsed. For example, with three files of
        // which one is listed, two are parsed and added.
        File files[] = getDir("firmware", MODE_PRIVATE).listFiles();

        for (File f : files) {
            boolean fileListed = false;
            for (FirmwareImage fwImage : instanceHolder.fwImageFullList) {
                if (f.equals(fwImage.fromFile)) {
                    fileListed = true;
                    break;
                }
            }
            if (!fileListed) {
                Timber.i("adding firmware image file: %s", f.getName());
                try {
                    fi = new FirmwareImage();
                    // fromFile is set after parsing so the next refresh recognises the file; a
                    // file that fails to parse is deleted and logged instead.
                    fi = FirmwareImageParser.parseFirmwareImage(new FileInputStream(f), fi, false);
                    fi.fromFile = f;
                    instanceHolder.fwImageFullList.add(fi);
                } catch (XmlPullParserException | IOException e) {
                    if (!f.delete()) {
                        Timber.w("File '%s' delete failed!", f.getName());
                    }
                    Timber.e(e);
                }
            } else {
                Timber.i("already listed firmware image file: %s", f.getName());
            }
        }
    }

    /**
     * Finds newest firmware image for given device
     */
    public FirmwareImage latestFirmwareImage(Device device) {
        // Returns null when no image matches. Candidates must match the device type and, unless
        // the device reports hardware version 0, its hardware version.
        FirmwareImage fwImage = null;
        for (FirmwareImage fwCandidate : instanceHolder.fwImageFullList) {
            if (fwCandidate.device_type_identificator.shortValue() == device.infoMessage.deviceType) {
                if (device.infoMessage.hardwareVersion == 0 || fwCandidate.device_hardware_version.intValue() == device.infoMessage.hardwareVersion) {
                    // Versions compare major, then minor, then bugfix: 2.4.0 beats 2.1.3 on minor,
                    // and an equal bugfix with equal major and minor replaces the current pick, so
                    // the later of two identical versions wins.
                    if (fwImage == null || fwCandidate.sw_major_version > fwImage.sw_major_version ||
                            (fwCandidate.sw_major_version.equals(fwImage.sw_major_version) &&
                                    fwCandidate.sw_minor_version > fwImage.sw_minor_version) ||
                            (fwCandidate.sw_major_version.equals(fwImage.sw_major_version) &&
                                    fwCandidate.sw_minor_version.equals(fwImage.sw_minor_version) &&
                                    fwCandidate.sw_bugfix_version >= fwImage.sw_bugfix_version)) {
                        fwImage = fwCandidate;
                    }
                }
            }
        }
        return fwImage;
    }

}
