/*
 * Fragment screen that shows the firmware image chosen for the accessed device, lets the user pick
 * another image from the app-wide image list, and starts or cancels an upgrade carried out by a
 * ModelugeProcessFragment held in the status fragment manager. When the view is created, the image
 * list is refreshed on the disk executor, and getting info is then started on the main thread.
 * Package-private hooks such as infoReceived, upgradeDone and upgradeFailed change fwImage or the
 * state field and then call updateView. updateView and updateButtons derive the image labels and
 * button enablement from fwImage, state and the accessed device, and ModelugeTable reads fwImage
 * back through getFirmwareImage.
 */
package com.lorvinex.modeluge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvinex.modeluge.message.InfoMessage;
import com.lorvinex.smartexp.AppData;
import com.lorvinex.smartexp.IndefiniteProcessFragment;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.smartexp.SmartexpActivity;
import com.lorvinex.smartexp.device.Device;
import com.lorvinex.util.AppPreferences;
import com.lorvinex.util.ItemClickSupport;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;
import java.util.Objects;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

import timber.log.Timber;

/**
 * Implements the table callback so the table can pull the current fwImage whenever it recalculates
 * its layout.
 */
public class ModelugeDisplayFragment extends Fragment implements ModelugeTable.IModelugeTableCallback {

    public View view;
    public TextView title;
    private ModelugeTable modelugeTable;
    private TextView imageName;
    private TextView imageVersion;
    private TextView imageHWVersion;
    private ImageView imageTypeImage;
    private Button changeImage;
    private Button toggleProgram;
    private AlertDialog fwListDialog;
    /**
     * Image to program; it is null until one is found or chosen, which disables the program button
     * and makes updateView fall back to the device's own reported versions.
     */
    public FirmwareImage fwImage;
    /**
     * The default is overwritten in onCreate from the AM_ID argument; the value is passed to
     * startGetInfo and is also used in the analytics screen name.
     */
    protected int type = ModelugeConst.AMID_MODELUGE;
    public enum ModelugeDisplayState { STATE_IDLE, STATE_UPGRADING, STATE_DONE, STATE_FAILED }
    /**
     * Drives button text and enablement in updateButtons, and survives view recreation because the
     * instance is retained.
     */
    public ModelugeDisplayState state = ModelugeDisplayState.STATE_IDLE;
    private Lazy<AppData> appData = KoinJavaComponent.inject(AppData.class);
    private Lazy<AppPreferences> appPrefs = KoinJavaComponent.inject(AppPreferences.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate (" + this.hashCode() + ")");
        // Keeps fwImage and state across configuration changes, while the view fields are still
        // cleared and rebuilt each time.
        setRetainInstance(true);
        // Throws if the fragment was created without arguments; a Bundle without the AM_ID key
        // yields 0.
        type = Objects.requireNonNull(getArguments()).getInt("AM_ID");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Timber.d("onViewCreated (" + this.hashCode() + ")");
        // A progress entry stays on screen while the list loads and is removed on the main thread
        // afterwards.
        IndefiniteProcessFragment progress = new IndefiniteProcessFragment(R.string.firmware_image_list_loading);
        if (SmartApp.instance().statusFragManager != null)
            SmartApp.instance().statusFragManager.addFragment(progress);
        // The refresh runs off the main thread; removing the progress entry and getting info are
        // posted back to the main thread, so they happen only after the refresh has finished.
        appData.getValue().getAppExecutors().diskIO().execute(() -> {
            SmartApp.instance().refreshFirmwareImageList();
            appData.getValue().getAppExecutors().mainThread().execute(() -> {
                if (SmartApp.instance().statusFragManager != null)
                    SmartApp.instance().statusFragManager.removeFragment(progress);
                ModelugeProcessFragment.startGetInfo(type);
            });
        });
        // Pads only the bottom by the system bar and cutout insets, keeps the existing left, top
        // and right padding, and returns the insets unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() |  WindowInsetsCompat.Type.displayCutout());
            view.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), insets.bottom);
            return windowInsets;
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        Timber.d("onCreateView (" + this.hashCode() + ")");
        super.onCreateView(inflater, viewGroup, savedInstanceState);
        view = inflater.inflate(R.layout.modeluge_display, viewGroup, false);
        title = view.findViewById(R.id.title);
        title.setText(R.string.modeluge_title);
        modelugeTable = view.findViewById(R.id.modeluge_table);
        modelugeTable.setCallback(this);
        imageName = view.findViewById(R.id.firmware_list_firmware_image_name);
        imageName.setSelected(true);
        imageVersion = view.findViewById(R.id.firmware_list_version);
        imageHWVersion = view.findViewById(R.id.firmware_list_hw_version);
        imageTypeImage = view.findViewById(R.id.firmware_list_device_type_icon);
        changeImage = view.findViewById(R.id.modeluge_change_image);
        changeImage.setOnClickListener(changeImageClicked);
        toggleProgram = view.findViewById(R.id.modeluge_toggle_program);
        toggleProgram.setOnClickListener(toggleProgramClicked);
        // Fills the new widgets from fwImage and state, which may already hold values because the
        // instance is retained.
        updateView();
        if (viewGroup != null) {
            viewGroup.recomputeViewAttributes(view);
        }
        return view;
    }

    /**
     * The same button both starts and cancels. While upgrading, it cancels through the running
     * process fragment; otherwise it checks the accessed device before starting, and does nothing
     * when there is no device.
     */
    private View.OnClickListener toggleProgramClicked = view -> {
        if (state == ModelugeDisplayState.STATE_UPGRADING) {
            ModelugeProcessFragment modelugeFragment;
            modelugeFragment = (ModelugeProcessFragment) SmartApp.instance().statusFragManager.findInstanceOf(ModelugeProcessFragment.class);
            if (modelugeFragment != null) {
                modelugeFragment.cancelUpgrade();
            } else {
                // No process fragment exists to cancel, so the screen goes straight back to idle.
                state = ModelugeDisplayState.STATE_IDLE;
                updateView();
            }
        } else {
            Device accessedDevice = SmartApp.instance().getAccessedDevice();
            if (accessedDevice != null) {
                // If the image parameters should be set and the device is on any channel other
                // than 22, the upgrade is blocked and only the request dialog is shown.
                if (ModelugeHelpersKt.isShouldSetParamsFromImage(accessedDevice, fwImage)
                        && accessedDevice.getChannel() != 22) {
                    showShouldChangeChannelDialog();
                    return;
                }

                // The channel warning appears only when starting from idle; retry after a failure
                // and reprogram after a finish go straight to continueUpgrade.
                if (state != ModelugeDisplayState.STATE_FAILED
                        && state != ModelugeDisplayState.STATE_DONE) {
                    showChannelWarningDialog();
                } else {
                    continueUpgrade();
                }
            }
        }
    };

    /**
     * The dialog is built once and reused; onDestroyView dismisses it and drops the reference, so
     * it is rebuilt on next use.
     */
    private View.OnClickListener changeImageClicked = view -> {
        if (fwListDialog == null)
            createDialog();
        fwListDialog.show();
    };

    /**
     * Builds a non-cancelable list dialog over the app-wide firmware image adapter; tapping a row
     * only marks it as selected, and OK applies the selection.
     */
    private void createDialog() {
        if (fwListDialog == null) {
            Activity activity = requireActivity();
            @SuppressLint("InflateParams") View dialogView = activity.getLayoutInflater().inflate(R.layout.firmware_list_view_dialog, null, false);
            RecyclerView imagesList = dialogView.findViewById(R.id.list);
            imagesList.setLayoutManager(new LinearLayoutManager(activity));
            imagesList.setHasFixedSize(true);
            imagesList.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));
            imagesList.setClickable(true);
            imagesList.setAdapter(SmartApp.instance().fwImagesAdapter);
            ItemClickSupport.addTo(imagesList).setOnItemClickListener((recyclerView, item, view, l) -> {
                // Both the old and the new row are refreshed so the highlight moves. For example,
                // picking row 3 after row 1 notifies rows 1 and 3; oldItem is null on the first
                // pick.
                Integer oldItem = SmartApp.instance().fwImagesAdapter.selectedImage;
                SmartApp.instance().fwImagesAdapter.selectedImage = item;
                if (oldItem != null)
                    SmartApp.instance().fwImagesAdapter.notifyItemChanged(oldItem);
                SmartApp.instance().fwImagesAdapter.notifyItemChanged(item);
            });
            fwListDialog = new AlertDialog.Builder(activity)
                    .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                        if (SmartApp.instance().fwImagesAdapter.selectedImage != null) {
                            // The images are compared by reference, so only a different image
                            // triggers the table recalculation and the label refresh.
                            if (fwImage != SmartApp.instance().fwImagesAdapter.get(SmartApp.instance().fwImagesAdapter.selectedImage)) {
                                fwImage = SmartApp.instance().fwImagesAdapter.get(SmartApp.instance().fwImagesAdapter.selectedImage);
                                // The table must be flagged before updateView invalidates it, so
                                // that its next draw reads the new image's segments.
                                modelugeTable.forceRecalc();
                                updateView();
                                // The selection is cleared so the list shows no highlighted row
                                // when it is opened next time.
                                SmartApp.instance().fwImagesAdapter.selectedImage = null;
                                SmartApp.instance().fwImagesAdapter.notifyDataSetChanged();
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                        // Cancel discards a pending pick without touching fwImage.
                        if (SmartApp.instance().fwImagesAdapter.selectedImage != null) {
                            SmartApp.instance().fwImagesAdapter.selectedImage = null;
                            SmartApp.instance().fwImagesAdapter.notifyDataSetChanged();
                        }
                    })
                    .setTitle(R.string.select_one)
                    .setView(dialogView)
                    .setCancelable(false)
                    .create();
        }
    }

    /**
     * Filters the shared image list by a "type,hardware" key; for example, type 5 and hardware 2
     * give "5,2", and the view is refreshed when filtering completes. The type is cast to int so
     * it is concatenated as a number. fwImage is set to the latest image for the device right
     * away, without waiting for the filter.
     */
    void infoReceived() {
        Device device = SmartApp.instance().getAccessedDevice();
        if (device != null && device.infoMessage != null) {
            InfoMessage info = device.infoMessage;
            SmartApp.instance().fwImagesAdapter.getFilter().filter(
                    (int) info.deviceType + "," + info.hardwareVersion,
                    (value) -> updateView()
            );
            fwImage = SmartApp.instance().latestFirmwareImage(device);
        }
        // The table is flagged for recalculation even when no device info is available.
        if (modelugeTable != null)
            modelugeTable.forceRecalc();
    }

    void slotInfoReceived() {
        if (modelugeTable != null)
            modelugeTable.forceRecalc();
    }

    void missingSegsReceived() {
        updateView();
    }

    /**
     * Only redraws without recalculating the layout, so segment state changes appear while the
     * grid stays in place.
     */
    void updateTable() {
        if (modelugeTable != null)
            modelugeTable.invalidate();
    }

    /**
     * A cancelled upgrade also ends in DONE, so the button then offers reprogram instead of
     * program.
     */
    void upgradeCancelled() {
        state = ModelugeDisplayState.STATE_DONE;
        updateView();
    }

    void upgradeDone() {
        state = ModelugeDisplayState.STATE_DONE;
        updateView();
    }

    void upgradeFailed() {
        state = ModelugeDisplayState.STATE_FAILED;
        updateView();
    }

    /**
     * Informational only; the upgrade is not started from this dialog.
     */
    private void showShouldChangeChannelDialog() {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.firmware_update_change_channel_title)
                .setMessage(R.string.firmware_update_change_channel_request_message)
                .setIcon(R.drawable.ic_warning_24dp)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Only the continue button starts the upgrade; cancel leaves the state unchanged.
     */
    private void showChannelWarningDialog() {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.cu_log_level_warning)
                .setMessage(R.string.firmware_update_channel_warning_message)
                .setIcon(R.drawable.ic_warning_24dp)
                .setNegativeButton(R.string.cancel,
                        (dialog, which) -> dialog.dismiss())
                .setPositiveButton(R.string.continue_upgrade, (dialog, which) ->
                        continueUpgrade()
                )
                .show();
    }

    /**
     * Reuses a process fragment already registered in the status manager or creates one, hands it
     * fwImage, adds it, and switches this screen to UPGRADING.
     */
    private void continueUpgrade() {
        ModelugeProcessFragment modelugeFragment =
                (ModelugeProcessFragment) SmartApp.instance().statusFragManager.
                        findInstanceOf(ModelugeProcessFragment.class);
        if (modelugeFragment == null) {
            modelugeFragment = new ModelugeProcessFragment();
        }
        modelugeFragment.prepareForUpgrade(fwImage);
        SmartApp.instance().statusFragManager.addFragment(modelugeFragment);
        state = ModelugeDisplayState.STATE_UPGRADING;
        updateView();
    }

    /**
     * Load hooks only refresh the screen and do nothing while the view is destroyed.
     */
    void loadStarted() {
        if (view != null) {
            updateView();
        }
    }

    void loadFailed() {
        if (view != null) {
            updateView();
        }
    }

    void loadDone() {
        if (view != null) {
            updateView();
        }
    }

    /**
     * Returns early when the view is gone, because the widget fields are null at that point.
     */
    private void updateView() {
        if (view == null)
            return;
        if (fwImage != null) {
            imageName.setText(fwImage.fromFile.getName());
            // The version is shown as major.minor.bugfix, so 1, 4 and 0 give "1.4.0"; Locale.US
            // keeps the digits ASCII.
            imageVersion.setText(String.format(Locale.US, "%d.%d.%d", fwImage.sw_major_version, fwImage.sw_minor_version, fwImage.sw_bugfix_version));
            imageHWVersion.setText(String.format(Locale.US,"%d", fwImage.device_hardware_version));
            imageTypeImage.setImageResource(Device.typeToDrawableRes(fwImage.device_type_identificator.shortValue()));
            imageTypeImage.setVisibility(View.VISIBLE);
        } else {
            // Without an image, the device's own reported version (major.minor only) and hardware
            // version are shown, or "not available" when there is no info.
            imageName.setText(R.string.firmware_image_not_available);
            Device device = SmartApp.instance().getAccessedDevice();
            InfoMessage info = device != null ? device.infoMessage : null;
            if (info != null) {
                imageVersion.setText(String.format(Locale.US,"%d.%d", info.swMajorVersion, info.swMinorVersion));
                imageHWVersion.setText(String.format(Locale.US,"%d", info.hardwareVersion));
            } else {
                imageVersion.setText(R.string.not_available);
                imageHWVersion.setText(R.string.not_available);
            }
            imageTypeImage.setVisibility(View.GONE);
        }
        updateButtons();
        if (modelugeTable != null)
            modelugeTable.invalidate();
    }

    private void updateButtons() {
        if (view == null)
            return;
        Device device = SmartApp.instance().getAccessedDevice();
        // Program, reprogram and retry each need an image. Change image needs device info and more
        // than one image in the adapter, and it is disabled while upgrading.
        switch (state) {
            case STATE_IDLE:
                toggleProgram.setText(R.string.modeluge_program);
                toggleProgram.setEnabled(fwImage != null);
                changeImage.setEnabled(device != null && device.infoMessage != null && SmartApp.instance().fwImagesAdapter.getItemCount() > 1);
                break;

            case STATE_UPGRADING:
                toggleProgram.setText(R.string.cancel);
                toggleProgram.setEnabled(true);
                changeImage.setEnabled(false);
                break;

            case STATE_DONE:
                toggleProgram.setText(R.string.modeluge_reprogram);
                toggleProgram.setEnabled(fwImage != null);
                changeImage.setEnabled(device != null && device.infoMessage != null && SmartApp.instance().fwImagesAdapter.getItemCount() > 1);
                break;

            case STATE_FAILED:
                toggleProgram.setText(R.string.retry);
                toggleProgram.setEnabled(fwImage != null);
                changeImage.setEnabled(device != null && device.infoMessage != null && SmartApp.instance().fwImagesAdapter.getItemCount() > 1);
                break;
        }
    }

    /**
     * Supplies the table with the current image whenever it recalculates.
     */
    @Override
    public FirmwareImage getFirmwareImage() {
        return fwImage;
    }

    @Override
    public void onStop() {
        Timber.d("onPause (" + this.hashCode() + ")");
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if (activity != null) {
            // Rebuilds the activity's options menu each time the screen comes back.
            activity.invalidateOptionsMenu();
        }

        // Logs a screen view named by the AM_ID type, so type 3 logs "device modeluge 3".
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, getClass().getSimpleName());
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "device modeluge " + type);
        FirebaseAnalytics.getInstance(requireContext().getApplicationContext()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        Timber.e("search channel is: %s", appPrefs.getValue().getSearchChannel());
    }

    @Override
    public void onDestroyView() {
        Timber.d("onDestroyView (" + this.hashCode() + ")");
        // Widget references are dropped because the retained instance outlives its view;
        // updateView and the load hooks check view for null afterwards.
        view = null;
        title = null;
        modelugeTable = null;
        imageName = null;
        imageVersion = null;
        imageHWVersion = null;
        imageTypeImage = null;
        changeImage = null;
        toggleProgram = null;
        // Dismissed so the dialog does not outlive the view that created it.
        if (fwListDialog != null) {
            fwListDialog.dismiss();
            fwListDialog = null;
        }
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
        // The host is cast to SmartexpActivity, and requireNonNull throws if getActivity returns
        // null. The activity's reference is cleared only if it still points at this instance, so a
        // newer fragment's registration is kept.
        SmartexpActivity activity = (SmartexpActivity) getActivity();
        if (Objects.requireNonNull(activity).modelugeDisplayFragment == this) {
            activity.modelugeDisplayFragment = null;
            activity.updateMenu();
        }
    }
}
