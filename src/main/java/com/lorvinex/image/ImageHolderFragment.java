/*
 * Shows the camera image of the accessed device, either embedded in the normal layout or full
 * screen, and drives its loading through a small state machine. The state, the last bitmap and its
 * detector setting are static, so any instance, including the full-screen copy opened by tapping
 * the image, shows the same picture and button labels. A load button click either cancels the
 * running step or starts one. If the device model is unknown, a ConfParamFragment fetches it and
 * gotDeviceModel continues; otherwise getImage hands the work to an ImageLoaderFragment, and
 * results come back through loadDone or loadFailed. Every state assignment is followed by
 * updateView, which draws the image, optionally with a PIR grid fitted over it, and then calls
 * updateButtons to match labels and enabled flags to the state.
 */
package com.lorvinex.image;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.lorvinex.confparam.ConfParamFragment;
import com.lorvinex.confparam.param.ConfDeviceModel;
import com.lorvinex.security.DSecJNI;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.smartexp.SmartexpActivity;
import com.lorvinex.smartexp.device.Device;
import com.lorvinex.util.AppPreferences;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.Objects;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

import timber.log.Timber;

/**
 * Fragment handling the display of the camera image. It uses static values (rather than instance members)
 * so the image and the loading state survive re-creation of the fragment. This is added as separate fragment
 * to layout in order to easily control it's visibility while device data is displayed.
 */
public class ImageHolderFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * UI state; state of the image display, reflecting the current state of other fragments. Start point.
     */
    public static final int STATE_IDLE = 1;
    /**
     * UI state; trying to get the device model
     */
    private static final int STATE_CHECKING_DEVICE_MODEL_THUMB = 2;
    /**
     * UI state; trying to get the device model
     */
    private static final int STATE_CHECKING_DEVICE_MODEL_FULL = 3;
    /**
     * UI state; loading already in progress
     */
    private static final int STATE_LOADING_THUMB = 4;
    /**
     * UI state; loading already in progress
     */
    private static final int STATE_LOADING_FULL = 6;
    /**
     * UI state; loading complete
     */
    private static final int STATE_LOADED_THUMB = 5;
    /**
     * UI state; loading complete
     */
    private static final int STATE_LOADED_FULL = 7;
    /**
     * Public and static, so every instance reads the same value; each assignment in this class is
     * followed by updateView so the buttons follow it.
     */
    public static int state = STATE_IDLE;

    /**
     * Stored last image so it can be restored (and used to generate the overlay)
     */
    public static Bitmap lastBitmap;

    /**
     * Stored last detector setting, used to pick the PIR overlay
     */
    public static ImageConst.DetectorSetting lastDetectorSetting;

    public Handler handler;
    /**
     * These view references are set in onCreateView and cleared in onDestroyView; updateView and
     * updateButtons check view first, so callbacks arriving without a view only update the static
     * state.
     */
    public TouchImageView image;
    public TextView title;
    public View view;
    private Button toggleThumbLoad;
    private Button toggleFullLoad;
    private SwitchMaterial showPIROverlay;

    /**
     * Whether drawing in fullscreen mode
     */
    private boolean fullScreen = false;

    /**
     * Device model. null means not checked.
     */
    private Long deviceModel;

    /**
     * Resolved by Koin on the first getValue() call; it supplies the load-full-image and
     * show-PIR-grid settings read below.
     */
    private Lazy<AppPreferences> appPrefs = KoinJavaComponent.inject(AppPreferences.class);

    @Override
    public void onPause() {
        super.onPause();
        // Receivers live only while the fragment is resumed, so a key exchange failure that
        // arrives while paused does not reset the state.
        this.unregisterReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.registerReceivers();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Timber.d("onAttach (" + this.hashCode() + ")");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate (" + this.hashCode() + ")");

        //This to prevent multiple instances when rotating a device
        this.setRetainInstance(true);
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("onCreateView (" + this.hashCode() + ")");

        super.onCreateView(inflater, container, savedInstanceState);

        ((SmartexpActivity) requireActivity()).imageHolderFragment = this;

        // Being placed in bottom_fragment_space is what marks the full-screen instance created by
        // imageClicked; fullScreen then decides the layout, which buttons show, and whether the
        // PIR grid follows the switch or the preference.
        if (container != null && container.getId() == R.id.bottom_fragment_space) {
            //Full screen

            fullScreen = true;
            view = inflater.inflate(R.layout.image_holder_full, container, false);
        } else {
            view = inflater.inflate(R.layout.image_holder, container, false);
        }

        title = view.findViewById(R.id.title);
        title.setText(R.string.il_camera);

        image = view.findViewById(R.id.image_loader_image);
        // Tapping the image switches between the embedded and the full-screen instance; see
        // imageClicked.
        image.setOnClickListener(imageClicked);
        // Automatically generate the outline from the alpha mask of the view
        image.setClipToOutline(true);

        toggleThumbLoad = view.findViewById(R.id.image_loader_start_thumb_toggle);
        // Both buttons share one listener, which tells thumbnail from full by the clicked view's
        // id.
        toggleThumbLoad.setOnClickListener(toggleClicked);
        toggleFullLoad = view.findViewById(R.id.image_loader_start_full_toggle);
        toggleFullLoad.setOnClickListener(toggleClicked);

        // Full screen only
        showPIROverlay = view.findViewById(R.id.image_loader_show_pir_grid);
        // Only the full-screen instance reads this switch when drawing; the embedded one reads the
        // preference directly.
        showPIROverlay.setChecked(appPrefs.getValue().getShowPIRGrid());
        showPIROverlay.setOnClickListener(showPIRGridClicked);

        // Builds the display from the static bitmap and state, so a new instance immediately shows
        // what the previous one had.
        updateView();

        if (container != null) {
            container.recomputeViewAttributes(view);
        }

        // Registered on the application context's default preferences and unregistered in
        // onDestroyView, so preference changes only cause a redraw while the view exists.
        PreferenceManager.getDefaultSharedPreferences(requireContext().getApplicationContext()).registerOnSharedPreferenceChangeListener(this);

        return view;
    }

    protected void registerReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(requireContext());

        // Register for application events
        IntentFilter filter = new IntentFilter("SECURITY_KEY_EXCHANGE");
        lbm.registerReceiver(onSecurityStatus, filter);
    }

    protected void unregisterReceivers() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(requireContext());

        lbm.unregisterReceiver(onSecurityStatus);
    }

    private View.OnClickListener toggleClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Any other id, which here can only be the full-load button, means a full image.
            boolean inThumb = (v.getId() == R.id.image_loader_start_thumb_toggle);

            // A click during a running step cancels it; in any other state (idle or loaded) it
            // starts a new request.
            switch (state) {
                case STATE_CHECKING_DEVICE_MODEL_THUMB:
                case STATE_CHECKING_DEVICE_MODEL_FULL:
                    // Cancelling the model lookup sets the state straight back to idle, so a model
                    // that still arrives later is ignored by gotDeviceModel, which acts only in
                    // the checking states.
                    ConfParamFragment cpf = (ConfParamFragment) SmartApp.instance().statusFragManager.findInstanceOf(ConfParamFragment.class);
                    if (cpf != null) {
                        cpf.cancel();
                    }
                    state = STATE_IDLE;
                    updateView();
                    break;
                case STATE_LOADING_THUMB:
                case STATE_LOADING_FULL:
                    ImageLoaderFragment ilf = (ImageLoaderFragment) SmartApp.instance().statusFragManager.findInstanceOf(ImageLoaderFragment.class);
                    // When a loader is found, the state is not changed here and stays in a loading
                    // state until loadDone or loadFailed is called.
                    if (ilf != null) {
                        ilf.cancelGetPicture();
                    } else {
                        // No loader to cancel, just reset the UI
                        state = STATE_IDLE;
                        updateView();
                    }

                    break;
                default:
                    // Without an accessed device the click does nothing.
                    Device device = SmartApp.instance().getAccessedDevice();

                    if (device != null) {
                        // Both branches end with the cached model equal to the device's current
                        // value, so a change of device is picked up on the next click.
                        if (deviceModel == null) {
                            deviceModel = device.getDeviceModel();
                        } else {
                            if (!deviceModel.equals(device.getDeviceModel())) {
                                deviceModel = device.getDeviceModel();
                            }
                        }
                        // A null model has not been read from the device yet, so it is fetched
                        // first and the image request follows in gotDeviceModel.
                        if (deviceModel == null) {
                            // Needs to be loaded
                            getDeviceModel(inThumb);
                        } else {
                            getImage(inThumb);
                        }
                    }
            }
        }
    };

    private View.OnClickListener imageClicked = v -> {
        // The embedded instance opens a new full-screen instance in bottom_fragment_space and
        // hides the device info and alarm fragments. The transaction is added to the back stack,
        // so popping it restores the previous layout.
        if (!fullScreen) {
            SmartexpActivity activity = (SmartexpActivity) requireActivity();
            FragmentTransaction ft = Objects.requireNonNull(getParentFragmentManager()).beginTransaction();
            ft.hide(activity.deviceInfoFragment);
            ft.hide(activity.alarmFragment);
            ft.remove(activity.imageHolderFragment);
            ft.replace(R.id.bottom_fragment_space, new ImageHolderFragment(), "image_holder_fragment");
            ft.addToBackStack(null);
            ft.commit();

        } else {
            // popBackStackImmediate reverses that transaction at once, bringing back the embedded
            // layout.
            Objects.requireNonNull(getParentFragmentManager()).popBackStackImmediate();
        }
    };

    private View.OnClickListener showPIRGridClicked = view -> {
        // The switch is read inside updateView, so a redraw is all a click needs.
        updateView();
    };

    public void updateButtons() {
        // There is nothing to update while no view exists.
        if (view == null) return;

        if (fullScreen) {
            //In fullscreen mode show both
            toggleThumbLoad.setVisibility(View.VISIBLE);
            toggleFullLoad.setVisibility(View.VISIBLE);

        } else {
            // Show only a single button depending the setting value
            if (appPrefs.getValue().getLoadFullImage()) {
                toggleThumbLoad.setVisibility(View.GONE);
                toggleFullLoad.setVisibility(View.VISIBLE);
            } else {
                toggleThumbLoad.setVisibility(View.VISIBLE);
                toggleFullLoad.setVisibility(View.GONE);
            }
        }

        // While one kind of image is being fetched, the other button is disabled, so only the
        // running step can be cancelled. The PIR switch is enabled only once an image has loaded.
        // Example: in STATE_LOADING_THUMB the thumb button reads cancel and the full button is
        // disabled.
        switch (state) {
            case ImageHolderFragment.STATE_IDLE:
                showPIROverlay.setEnabled(false);
                toggleThumbLoad.setText(fullScreen?R.string.il_load_thumb:R.string.load);
                toggleThumbLoad.setEnabled(true);
                toggleFullLoad.setText(fullScreen?R.string.il_load_full:R.string.load);
                toggleFullLoad.setEnabled(true);
                break;
            case ImageHolderFragment.STATE_CHECKING_DEVICE_MODEL_THUMB:
            case ImageHolderFragment.STATE_LOADING_THUMB:
                showPIROverlay.setEnabled(false);
                toggleThumbLoad.setText(R.string.cancel);
                toggleThumbLoad.setEnabled(true);
                toggleFullLoad.setText(fullScreen?R.string.il_load_full:R.string.load);
                toggleFullLoad.setEnabled(false);
                break;
            case ImageHolderFragment.STATE_CHECKING_DEVICE_MODEL_FULL:
            case ImageHolderFragment.STATE_LOADING_FULL:
                showPIROverlay.setEnabled(false);
                toggleThumbLoad.setText(fullScreen?R.string.il_load_thumb:R.string.load);
                toggleThumbLoad.setEnabled(false);
                toggleFullLoad.setText(R.string.cancel);
                toggleFullLoad.setEnabled(true);
                break;
            case ImageHolderFragment.STATE_LOADED_THUMB:
                showPIROverlay.setEnabled(true);
                toggleThumbLoad.setText(fullScreen?R.string.il_reload_thumb:R.string.reload);
                toggleThumbLoad.setEnabled(true);
                toggleFullLoad.setText(fullScreen?R.string.il_load_full:R.string.load);
                toggleFullLoad.setEnabled(true);
                break;

            case ImageHolderFragment.STATE_LOADED_FULL:
                showPIROverlay.setEnabled(true);
                toggleThumbLoad.setText(fullScreen?R.string.il_load_thumb:R.string.load);
                toggleThumbLoad.setEnabled(true);
                toggleFullLoad.setText(fullScreen?R.string.il_reload_full:R.string.reload);
                toggleFullLoad.setEnabled(true);
                break;
        }

        // These listeners are set again on every call; each call replaces the previous listener on
        // the same view.
        applyInsetListenerToView(showPIROverlay);
        applyInsetListenerToView(toggleThumbLoad);
    }

    public void applyInsetListenerToView(View view) {
        // Moves the view clear of the system bars by copying their left, bottom and right insets
        // into its margins; the top margin is left as it is.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {

            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

            // The cast needs a parent whose layout params carry margins.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

            mlp.leftMargin = insets.left;
            mlp.bottomMargin = insets.bottom;
            mlp.rightMargin = insets.right;

            view.setLayoutParams(mlp);
            return WindowInsetsCompat.CONSUMED;
        });
    }


    @Override
    public void onDestroyView() {

        Timber.d("onDestroyView (" + this.hashCode() + ")");

        // Pairs with the registration in onCreateView.
        PreferenceManager.getDefaultSharedPreferences(requireContext().getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);

        // this should free the memory
        view = null;
        title = null;
        image = null;
        toggleThumbLoad = null;
        toggleFullLoad = null;
        showPIROverlay = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy (" + this.hashCode() + ")");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Timber.d("onDetach (" + this.hashCode() + ")");
        super.onDetach();
        SmartexpActivity activity = (SmartexpActivity) requireActivity();
        // A newer instance, such as the full-screen one, may already have replaced the activity's
        // reference, so it is cleared only while it still points to this instance.
        if (activity.imageHolderFragment == this) {
            activity.imageHolderFragment = null;
        }
    }


    private void updateView() {
        // Without a view only the static state has been updated; the next onCreateView draws it.
        if (view != null) {
            // View is being shown
            if (lastBitmap != null) {
                // Is displaying an image

                Bitmap pirOverlayBitmap = null;

                // We're having an image, decide if we're drawing grid
                if ((!fullScreen && appPrefs.getValue().getShowPIRGrid()) || (fullScreen && showPIROverlay.isChecked())) {
                    // The grid is chosen by the detector setting stored with the image. The
                    // embedded instance draws it when the preference is set, the full-screen one
                    // when its switch is checked.
                    int pirResourceId = ImageConst.detectorSettingToOverlayResId(lastDetectorSetting);
                    // 0 means there is no grid for that setting
                    if (pirResourceId != 0) {
                        // The overlay is fitted to the image's size. A bounds-only decode reads
                        // its dimensions, then calculatePreScaling sets sampling and density
                        // scaling for the real decode.
                        int lastBWidth = lastBitmap.getWidth(),
                                lastBHeight = lastBitmap.getHeight();

                        BitmapFactory.Options optHdr = new BitmapFactory.Options();
                        // Means to get the values without the loading the rest of the image
                        optHdr.inJustDecodeBounds = true;
                        // Returns no bitmap; it only fills outWidth and outHeight.
                        BitmapFactory.decodeResource(getResources(), pirResourceId, optHdr);
                        // Now optHdr has the dimensions. Move them to options
                        BitmapFactory.Options options = calculatePreScaling(optHdr, lastBWidth, lastBHeight);
                        // And lets the loading of the actual bitmap begin
                        options.inJustDecodeBounds = false;

                        pirOverlayBitmap = BitmapFactory.decodeResource(getResources(), pirResourceId, options);
                        pirOverlayBitmap.setDensity(lastBitmap.getDensity());
                    }
                }

                // The grid is drawn into a copy, so lastBitmap stays free of it and the grid can
                // be turned off again without reloading. Both are drawn at the top-left corner,
                // and any overlay part beyond the image's size falls outside the copy.
                if (pirOverlayBitmap != null) {
                    // Draw the grid on top of the image
                    Bitmap overlaidBitmap = Bitmap.createBitmap(lastBitmap.getWidth(), lastBitmap.getHeight(), lastBitmap.getConfig());
                    Canvas canvas = new Canvas(overlaidBitmap);
                    canvas.drawBitmap(lastBitmap, 0f, 0f, null);
                    canvas.drawBitmap(pirOverlayBitmap, 0f, 0f, null);

                    image.setImageBitmap(overlaidBitmap);
                } else {
                    // Just set the image
                    image.setImageBitmap(lastBitmap);
                }
            } else {
                // With no image yet, or a load just started, the placeholder is shown and any zoom
                // left from the last image is dropped.
                image.setImageResource(R.drawable.ic_image_placeholder);
                image.resetZoom();
            }
            // Called on both paths so the buttons always match the state.
            updateButtons();
        }
    }

    public void gotDeviceModel(long deviceModel) {
        // The image request continues only if a model lookup is still pending; after a cancel the
        // state is idle and the value is just kept.
        this.deviceModel = deviceModel;

        if (state == STATE_CHECKING_DEVICE_MODEL_THUMB) {
            getImage(true);
        } else if (state == STATE_CHECKING_DEVICE_MODEL_FULL) {
            getImage(false);
        }
    }

    void loadDone(Bitmap bitmap, ImageConst.DetectorSetting detectorSetting) {
        // The bitmap and setting are stored whatever the state. The state moves on only from a
        // loading state: thumb to loaded thumb, full to loaded full.
        lastBitmap = bitmap;
        lastDetectorSetting = detectorSetting;
        if (state == STATE_LOADING_THUMB) {
            state = STATE_LOADED_THUMB;
        } else if (state == STATE_LOADING_FULL) {
            state = STATE_LOADED_FULL;
        }
        updateView();
    }

    public void loadFailed() {
        // Any step in progress ends back at idle. Whatever lastBitmap holds is kept, and getImage
        // has cleared it when a load started.
        state = STATE_IDLE;
        updateView();
    }

    private BroadcastReceiver onSecurityStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("SECURITY_KEY_EXCHANGE".equals(intent.getAction())) {
                Device device = SmartApp.instance().getAccessedDevice();
                // Missing extras throw with this message; a missing addr or statusCode reads as 0.
                Bundle extras = Objects.requireNonNull(intent.getExtras(), "bundle == null");
                int addr = extras.getInt("addr");
                int status = extras.getInt("statusCode");
                // Only a failed key exchange for the device being accessed resets the display.
                if ((device != null && addr == device.getId()) && (status == DSecJNI.KE_FAILED)) {
                    loadFailed();
                }
            }
        }
    };

    /* *******************************************************
     * static methods
     */

    /**
     * Calculate the Bitmap decoding options (so the loaded image matches the available space)
     *
     * @param options           the initial set to be processed, with the decoded bounds
     * @param targetDensity     the required width
     * @param containerDensity  the required height
     * @return  calculated options
     */
    private static BitmapFactory.Options calculatePreScaling(BitmapFactory.Options options, int targetDensity, int containerDensity) {
        // targetDensity carries the target width and containerDensity the target height. Example:
        // a 1000x800 overlay for a 320x240 image. Since 800 > 240, the halves are 500 and 400, and
        // the loop doubles once to 2 because 400/2 = 200 is below 240. inDensity 1000 and
        // inTargetDensity 640 then scale the 500x400 sampled decode by 0.64 to 320x256, so the
        // width matches the image and the height keeps the overlay's aspect ratio.
        int inSampleSize = 1,
                height = options.outHeight,
                width = options.outWidth,
                halfHeight = height / 2,
                halfWidth = width / 2;
        if (height > containerDensity || width > targetDensity) {
            // Doubles the power-of-two sample size while the halved overlay is still at least the
            // target size in both directions, so the sampled decode stays at least as large as the
            // target.
            while (halfHeight / inSampleSize >= containerDensity && halfWidth / inSampleSize >= targetDensity) {
                inSampleSize *= 2;
            }
            options.inSampleSize = inSampleSize;
        }
        // Density scaling corrects the remaining factor: the decoded width becomes width /
        // inSampleSize × inTargetDensity / inDensity, which equals the target width. If the
        // overlay is smaller, inSampleSize stays 1 and this scales it up.
        options.inScaled = true;
        options.inDensity = width;
        options.inTargetDensity = targetDensity * inSampleSize;
        return options;
    }

    /* *******************************************************
     * raw methods
     */

    /**
     * Requests the device model. It performs an asynchronous call; the image is requested once the model arrives.
     */
    private void getDeviceModel(boolean thumb) {
        // The lookup runs as a status fragment; gotDeviceModel continues with the image once the
        // model is known.
        ConfParamFragment cpf = new ConfParamFragment();
        cpf.getParam(new ConfDeviceModel());

        SmartApp.instance().statusFragManager.addFragment(cpf);
        // The checking state remembers which kind of image was asked for.
        state = thumb?STATE_CHECKING_DEVICE_MODEL_THUMB:STATE_CHECKING_DEVICE_MODEL_FULL;

        updateView();
    }

    /**
     * Starts loading the image (thumbnail or full). It performs an asynchronous call.
     */
    private void getImage(boolean thumb) {
        // An existing loader is reused rather than adding a second one.
        ImageLoaderFragment ilf = (ImageLoaderFragment) SmartApp.instance().statusFragManager.findInstanceOf(ImageLoaderFragment.class);
        if (ilf == null) {
            ilf = new ImageLoaderFragment();
        }
        ilf.getPicture(deviceModel, thumb);
        SmartApp.instance().statusFragManager.addFragment(ilf);
        // Clearing the old image makes updateView show the placeholder during the load and keeps a
        // grid from being drawn for an outdated detector setting.
        lastBitmap = null;
        lastDetectorSetting = null;
        state = thumb?STATE_LOADING_THUMB:STATE_LOADING_FULL;
        updateView();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The displayed image and the buttons are both refreshed through updateView.
        if ("load_full_image".equals(key) || "show_pir_grid".equals(key)) {
            updateView();
        }
    }
}
