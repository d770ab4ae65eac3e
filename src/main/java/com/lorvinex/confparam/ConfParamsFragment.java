/*
 * Shows the accessed device's configuration parameters in a list and turns taps, double taps and
 * long presses into editor dialogs, single-parameter re-reads, clipboard copies or a
 * multi-selection of guard week times. Each edit ends in a ConfParam setValue call, and each
 * accepted change is wrapped in a new ConfParamFragment and queued with SmartApp's
 * statusFragManager; the Load/Reload/Cancel button starts or cancels a full read the same way. The
 * load state is a static string resource id that loadStarted, loadDone, update and loadFailed set
 * and updateView shows as the button text, so it outlives this fragment's views. Single taps wait
 * TAP_INTERVAL on a Handler so a second tap can cancel them, and a contextual action mode lets
 * several guard times be set from one time picker.
 */
package com.lorvinex.confparam;

import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvinex.confparam.param.ConfParam;
import com.lorvinex.confparam.param.ConfRadioLinkParam;
import com.lorvinex.security.DSecJNI;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.smartexp.SmartexpActivity;
import com.lorvinex.smartexp.device.Device;
import com.lorvinex.util.ItemClickSupport;
import com.lorvinex.util.Utility;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Listens to the list through ItemClickSupport and keeps a little UI state of its own; the
 * parameter data itself comes from the accessed Device and its confParamsAdapter.
 */
public class ConfParamsFragment extends Fragment implements ItemClickSupport.OnItemClickListener, ItemClickSupport.OnItemLongClickListener {
    private RecyclerView rv;
    /**
     * Non-null only while the contextual action bar for guard-time selection is shown;
     * onItemClicked checks it to decide between toggling a selection and opening an editor.
     */
    private ActionMode actionMode;
    private ConfParamsFragment.ActionModeCallback actionModeCallback;
    private View rootView;
    private Button toggleLoad;
    /**
     * Static, so every instance shares it and it survives view and fragment recreation; the value
     * is both the label shown on the toggle button and the state that toggleLoadClicked switches
     * on (load, reload or cancel).
     */
    private static int confParamLoadToggleState = R.string.load;
    /**
     * Per instance, so the time zone mismatch snackbar in loadDone appears at most once for this
     * fragment however many loads finish.
     */
    private boolean tz_difference_notified = false;

    /**
     * Runs the delayed single-tap and double-tap actions on the thread that created it in
     * onCreate; onItemClicked clears all of its pending work when a second tap arrives.
     */
    private Handler handler;
    /**
     * True from the first tap until either the delayed single-tap action runs or a second tap
     * within TAP_INTERVAL turns it into a double tap.
     */
    private boolean doubleClickPressedOnce = false;
    /**
     * Milliseconds a first tap waits before it is treated as a single tap.
     */
    private static final int TAP_INTERVAL = 350;
    private static final int DOUBLE_TAP_ACTION_DELAY = TAP_INTERVAL;
    /**
     * Kept as fields because the dialog fragment classes receive them through static fields and
     * call back into them after the user confirms.
     */
    private final DialogCallback dialogCallback = new DialogCallback();
    private final FakeNumberDialogCallback fakeNumberDialogCallback = new FakeNumberDialogCallback();

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registerReceivers in onResume, so key exchange broadcasts only reach this
        // fragment while it is in the foreground.
        unregisterReceivers();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate (" + this.hashCode() + ")");

        // A retained instance keeps its fields across configuration changes; onDestroy, which
        // cancels pending work, therefore only runs when the fragment is really going away.
        this.setRetainInstance(true);
        this.setHasOptionsMenu(true);
        actionModeCallback = new ConfParamsFragment.ActionModeCallback();
        // Bound to the thread running onCreate, which is where the click callbacks that post to it
        // also run.
        handler = new Handler();
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        Timber.d("onViewCreated (" + this.hashCode() + ")");

        // With no accessed device the list gets no adapter, and the click handlers then return
        // early on their null adapter checks.
        Device device = SmartApp.instance().getAccessedDevice();
        if (device != null) {
            rv.setAdapter(device.confParamsAdapter);
        }
    }

    @Override
    public void onResume() {
        Timber.d("onResume (" + this.hashCode() + ")");

        super.onResume();
        // Any first tap still pending from before the pause is forgotten, so the next tap starts a
        // fresh single/double tap cycle.
        doubleClickPressedOnce = false;

        registerReceivers();

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Makes the activity rebuild its options menu so the factory reset item from
            // onCreateOptionsMenu is present.
            activity.invalidateOptionsMenu();
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, this.getClass().getSimpleName());
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "device conf params");
        // Reports this screen view to Firebase Analytics with the class name and a fixed screen
        // name.
        FirebaseAnalytics.getInstance(this.requireContext().getApplicationContext()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy (" + this.hashCode() + ")");

        // Any read or write still queued for this screen is cancelled before the device
        // configuration sync is forced.
        ConfParamFragment fragment = (ConfParamFragment) SmartApp.instance().statusFragManager.findInstanceOf(ConfParamFragment.class);
        if (fragment != null) {
            fragment.cancel();
        }

        SmartApp.instance().forceDeviceConfigurationSync();

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Timber.d("onDetach (" + this.hashCode() + ")");

        // Cleared so that load callbacks arriving after detach see a null rootView and skip
        // updateView, which would otherwise touch a released button.
        this.rootView = null;
        this.toggleLoad = null;

        SmartexpActivity activity = (SmartexpActivity) requireActivity();
        // The activity keeps its own reference to this fragment; it is only cleared, and the menu
        // refreshed, when it still points at this instance.
        if (activity.confParamsFragment == this) {
            activity.confParamsFragment = null;
            activity.updateMenu();
        }
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("onCreateView (" + this.hashCode() + ")");

        super.onCreateView(inflater, container, savedInstanceState);

        FragmentActivity activity = requireActivity();

        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        rootView = inflater.inflate(R.layout.conf_param_list, container, false);

        TextView title = rootView.findViewById(R.id.title);
        title.setText(R.string.cm_config_param_title);

        rv = rootView.findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        rv.setLayoutManager(layoutManager);
        // Fixed size tells RecyclerView that item changes do not resize the list view itself.
        rv.setHasFixedSize(true);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        rv.addItemDecoration(dividerItemDecoration);
        rv.setClickable(true);

        // Both listeners are this fragment: onItemClicked handles taps and double taps,
        // onItemLongClicked handles selection start and clipboard copy.
        ItemClickSupport.addTo(rv).setOnItemClickListener(this);
        ItemClickSupport.addTo(rv).setOnItemLongClickListener(this);

        toggleLoad = rootView.findViewById(R.id.conf_param_toggle_load);
        toggleLoad.setOnClickListener(toggleLoadClicked);

        // Pushes the root view's side and bottom margins out of the system bars, see
        // applyInsetListenerToView.
        applyInsetListenerToView(rootView);
        // Gives the button the current static state, which may already be Cancel or Reload from an
        // earlier instance.
        updateView();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.conf_param_list, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the factory reset item is handled, and only after the user confirms the warning
        // dialog.
        if (item.getItemId() == R.id.menu_factory_reset) {
            SmartexpActivity activity = (SmartexpActivity) requireActivity();
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.cm_factory_reset_warning_title)
                    .setMessage(R.string.cm_factory_reset_warning_message)
                    .setIcon(R.drawable.ic_warning_24dp)
                    .setPositiveButton(R.string.yes, (dialog, which) -> factoryReset())
                    .setNegativeButton(R.string.no, null)
                    .show();
        }

        // False is returned even after showing the reset dialog, so the selection is also offered
        // to other handlers.
        return false;
    }

    /**
     * Switches on the shared state: Load or Reload starts a read of all parameters, Cancel stops
     * the queued work; any other state does nothing.
     */
    private final View.OnClickListener toggleLoadClicked = view -> {
        if (confParamLoadToggleState == R.string.load || confParamLoadToggleState == R.string.reload) {
            ConfParamFragment confParamFragment = (ConfParamFragment)
                    SmartApp.instance().statusFragManager.findInstanceOf(ConfParamFragment.class);
            // An existing queued ConfParamFragment is reused for the new full read rather than
            // creating a second one.
            if (confParamFragment == null) {
                confParamFragment = new ConfParamFragment();
            }
            confParamFragment.getParams();
            SmartApp.instance().statusFragManager.addFragment(confParamFragment);
        } else if (confParamLoadToggleState == R.string.cancel) {
            // Cancels the queued ConfParamFragment if one exists; the label is expected to change
            // through the load callbacks.
            ConfParamFragment fragment = (ConfParamFragment)
                    SmartApp.instance().statusFragManager.findInstanceOf(ConfParamFragment.class);
            if (fragment != null) {
                fragment.cancel();
            }
        }
    };

    /**
     * Listens on the app-local broadcast bus for key exchange status; the receiver filters by
     * device address itself.
     */
    protected void registerReceivers() {
        LocalBroadcastManager.getInstance(this.requireContext())
                .registerReceiver(onSecurityStatus,
                        new IntentFilter("SECURITY_KEY_EXCHANGE"));
    }

    protected void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this.requireContext())
                .unregisterReceiver(onSecurityStatus);
    }

    /**
     * Turns a failed key exchange with the accessed device into a failed load, which sets the
     * button back to Load.
     */
    private BroadcastReceiver onSecurityStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("SECURITY_KEY_EXCHANGE".equals(intent.getAction())) {
                Device device = SmartApp.instance().getAccessedDevice();
                // Throws a NullPointerException with this message if a SECURITY_KEY_EXCHANGE
                // intent arrives without extras.
                Bundle bundle = Objects.requireNonNull(intent.getExtras(), "bundle == null");
                int addr = bundle.getInt("addr");
                // Broadcasts for other devices, or when no device is accessed, are ignored; a
                // missing addr extra reads as 0.
                if (device == null || addr != device.getId()) {
                    return;
                }
                int statusCode = bundle.getInt("statusCode");
                // Only KE_FAILED has an effect; all other status codes fall through and leave the
                // button unchanged.
                switch (statusCode) {
                    case DSecJNI.KE_FAILED:
                        loadFailed();
                        break;
                }
            }
        }
    };

    /**
     * True only when the accessed device has a parameter list holding more than one entry, e.g.
     * two or more.
     */
    public boolean factoryResetEnabled() {
        Device device = SmartApp.instance().getAccessedDevice();
        return device != null && device.getParams() != null && device.getParams().size() > 1;
    }

    /**
     * Called when a read starts; the button turns into Cancel, and the label is only refreshed if
     * the view still exists.
     */
    void loadStarted() {
        confParamLoadToggleState = R.string.cancel;
        if (rootView != null) {
            updateView();
        }
    }

    /**
     * Called when a read finishes; checks the device time zone parameter against the phone's
     * before offering Reload.
     */
    void loadDone() {
        Device device = SmartApp.instance().getAccessedDevice();
        if (device != null) {
            for (ConfParam param : device.params) {
                // Time zone offset in minutes
                if (param.getId() == ConfId.CONFID_MOTE_TZ) {
                    // getRawOffset is in milliseconds and leaves out daylight saving time;
                    // dividing by 60000 gives minutes, e.g. UTC+1 gives 3600000 / 60000 = 60,
                    // compared against the parameter's value.
                    if (TimeZone.getDefault().getRawOffset() / 60000 != param.getValue() && !tz_difference_notified) {
                        SmartApp.instance().getActivity().
                                showSnackbar(R.string.cm_timezone_mismatch);
                        // Set after the first snackbar so later loads by this instance stay quiet
                        // even if the mismatch remains.
                        tz_difference_notified = true;
                    }
                }
            }
        }
        confParamLoadToggleState = R.string.reload;
        if (rootView != null) {
            updateView();
        }
    }

    /**
     * Same end state as loadDone but without the time zone check.
     */
    void update() {
        confParamLoadToggleState = R.string.reload;
        if (rootView != null) {
            updateView();
        }
    }

    /**
     * Back to Load so the next button press starts a new read.
     */
    void loadFailed() {
        confParamLoadToggleState = R.string.load;
        if (rootView != null) {
            updateView();
        }
    }

    /**
     * Needs toggleLoad set, which is why every caller except onCreateView first checks rootView.
     */
    private void updateView() {
        toggleLoad.setText(confParamLoadToggleState);
    }

    /**
     * Applies the system bar insets as left, bottom and right margins; the top margin is left as
     * it was.
     */
    public void applyInsetListenerToView(View v) {
        ViewCompat.setOnApplyWindowInsetsListener(v, (view, insets) -> {
            Insets defaultInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // The cast requires the view's layout params to support margins, i.e. the parent
            // layout must provide MarginLayoutParams.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // Move the left, bottom and right margins in
            params.leftMargin = defaultInsets.left;
            params.bottomMargin = defaultInsets.bottom;
            params.rightMargin = defaultInsets.right;
            view.setLayoutParams(params);
            // The insets are returned unchanged, so child views still receive them.
            return insets;
        });
    }

    /**
     * A first tap posts a delayed action after TAP_INTERVAL; a second tap inside that window
     * removes it and instead re-reads the tapped parameter. When the delayed single tap runs, an
     * active action mode makes it toggle a guard-time selection, otherwise it opens the editor
     * chosen by parameter id and type.
     */
    @Override
    public void onItemClicked(RecyclerView recyclerView, final int position, final View v, boolean claimed) {
        ConfParamsAdapter adapter = (ConfParamsAdapter) recyclerView.getAdapter();
        if (adapter == null) return;
        // Guards against stale positions, e.g. a tap arriving while the adapter's list is being
        // replaced.
        if (position < 0 || position >= adapter.getCurrentList().size())
            return;

        final ConfParam param = adapter.getCurrentList().get(position);
        final long id = param.getId();

        if (doubleClickPressedOnce) {
            // Removes every pending callback on this handler, including the first tap's delayed
            // action, so a double tap never also opens an editor.
            handler.removeCallbacksAndMessages(null);
            doubleClickPressedOnce = false;
            // The re-read itself is delayed by DOUBLE_TAP_ACTION_DELAY, equal to TAP_INTERVAL,
            // i.e. 350 ms after the second tap.
            handler.postDelayed(() -> {
                ConfParamFragment confParamFragment = new ConfParamFragment();
                // The parameter is reset before getParam, so the value shown comes from the new
                // read.
                param.reset();
                confParamFragment.getParam(param);
                SmartApp.instance().statusFragManager.addFragment(confParamFragment);
            }, DOUBLE_TAP_ACTION_DELAY);
            return;
        }
        // First tap of a possible double tap; the flag is cleared again when the delayed
        // single-tap action runs.
        doubleClickPressedOnce = true;

        if (handler != null) {
            handler.postDelayed(() -> {
                doubleClickPressedOnce = false;
                // During guard-time selection a single tap only toggles guard times; taps on other
                // parameters are dropped.
                if (actionMode != null) {
                    // Week pattern start/stop times
                    if (id >= ConfId.CONFID_MOTE_GUARD_MON_START && id <= ConfId.CONFID_MOTE_GUARD_SUN_STOP) {
                        enableActionMode(position);
                    }
                } else {
                    // Branch order matters: ids with their own editor or read-only message are
                    // tested first, then the generic read-only check, then the boolean, integer
                    // and string type checks.
                    try {
                        if (id == ConfId.CONFID_MOTE_START_PIR_TIME ||
                                id == ConfId.CONFID_MOTE_STOP_PIR_TIME ||
                                id == ConfId.CONFID_MOTE_MULTIPLE_PICTURES ||
                                id == ConfId.CONFID_RADIO_CHANNEL) {
                            // The dialog fragments take their parameter and callback through
                            // static fields, so these must be set before show and are overwritten
                            // by the next dialog that is opened.
                            ConfNumberPickerDialogFragment.param = param;
                            ConfNumberPickerDialogFragment.callback = dialogCallback;
                            new ConfNumberPickerDialogFragment().show(getParentFragmentManager(), param.getName());
                        } else if (id == ConfId.CONFID_MOTE_LINK_QUALITY) {
                            // The link quality dialog is given only the parameter, cast to
                            // ConfRadioLinkParam, and no callback.
                            ConfLinkQualityDialogFragment.param = (ConfRadioLinkParam) param;
                            new ConfLinkQualityDialogFragment().show(getParentFragmentManager(), param.getName());
                        } else if (id == ConfId.CONFID_MODEM_SERVER_PORT) {
                            ConfNumberEditDialogFragment.param = param;
                            // Default 9000 and range 0 to 65535 are set on the parameter before
                            // the dialog opens; FakeNumberDialogCallback sets all three to 0 again
                            // when OK is pressed.
                            param.setDefValue(9000);
                            param.setMinValue(0);
                            param.setMaxValue(65535);
                            ConfNumberEditDialogFragment.callback = fakeNumberDialogCallback;
                            new ConfNumberEditDialogFragment().show(getParentFragmentManager(), param.getName());
                        } else if (id >= ConfId.CONFID_MOTE_GUARD_MON_START && id <= ConfId.CONFID_MOTE_GUARD_SUN_STOP) {
                            // Value is stored as minutes since midnight
                            int minutes = (int) param.getValue();
                            // Splits minutes since midnight into picker fields, e.g. 450 gives
                            // hours 7 and minutes 30.
                            int hours = minutes / 60;
                            minutes %= 60;
                            FragmentActivity activity = getActivity();
                            // The chosen time is stored back as minutes since midnight, e.g. 18:45
                            // gives 18 * 60 + 45 = 1125; only when setValue accepts it is a write
                            // queued.
                            TimePickerDialog tp = new TimePickerDialog(activity, (timePicker, hourOfDay, minute) -> {
                                if (param.setValue(hourOfDay * 60L + minute)) {
                                    ConfParamFragment confParamFragment = new ConfParamFragment();
                                    confParamFragment.setParam(param);
                                    SmartApp.instance().statusFragManager.addFragment(confParamFragment);
                                }
                            }, hours, minutes, DateFormat.is24HourFormat(getActivity())) {
                                // Puts the parameter name back as the dialog title whenever the
                                // picker's time changes.
                                @Override
                                public void onTimeChanged(TimePicker tp, int hh, int mm) {
                                    setTitle(param.getName());
                                }
                            };
                            // Reads the dialog's private mTimePicker field and blocks focus for
                            // its child views; if the field is missing or cannot be accessed, the
                            // dialog is shown unchanged.
                            try {
                                // Uses TimePickerDialog.class because tp is an anonymous subclass
                                // here, and getDeclaredField only looks at the class it is called
                                // on.
                                Field field = TimePickerDialog.class.getDeclaredField("mTimePicker");
                                field.setAccessible(true);
                                ((TimePicker) field.get(tp)).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                            } catch (NoSuchFieldException e) {
                                Timber.d("TimePickerDialog don't have mTimePicker field");
                            } catch (IllegalAccessException e) {
                                Timber.d("Cannot access mTimePicker filed with reflection");
                            }
                            tp.setTitle(param.getName());
                            tp.show();
                        } else if (id == ConfId.CONFID_SECONDARY_RADIO_POWER) {
                            // The same DialogCallback instance serves every dialog with a number
                            // or string result.
                            ConfListPickerDialogFragment.param = param;
                            ConfListPickerDialogFragment.callback = dialogCallback;
                            new ConfListPickerDialogFragment().show(getParentFragmentManager(), param.getName());
                        } else if (id == ConfId.CONFID_CC1200_RADIO_FREQUENCY) {
                            Conf869FrequencyDialogFragment.param = param;
                            Conf869FrequencyDialogFragment.callback = dialogCallback;
                            new Conf869FrequencyDialogFragment().show(getParentFragmentManager(), param.getName());
                        } else if (id == ConfId.CONFID_DEVICE_MODEL) {
                            ConfHexEditDialogFragment.param = param;
                            ConfHexEditDialogFragment.callback = dialogCallback;
                            new ConfHexEditDialogFragment().show(getParentFragmentManager(), param.getName());
                        }
                        // Not editable, show the raw value
                        else if (id == ConfId.CONFID_MODEM_BER || id == ConfId.CONFID_MODEM_RSSI || id == ConfId.CONFID_MODEM_REG_STATUS) {
                            // Read-only ids listed here show their raw numeric value in a snackbar
                            // anchored to the tapped row.
                            SmartApp.instance().getActivity().
                                    showSnackbar(v,
                                            SmartApp.instance().getActivity().
                                                    getString(R.string.cm_readonly_parameter_raw_value,
                                                            param.getValue()));
                        } else if (id == ConfId.CONFID_MODEM_CURRENT_SIM) {
                            SmartApp.instance().getActivity().
                                    showSnackbar(v,
                                            SmartApp.instance().getActivity().
                                                    getString(R.string.cm_readonly_parameter_raw_value,
                                                            param.getValue()));
                        }
                        // Not editable, show the raw string
                        else if (id == ConfId.CONFID_MODEM_OPERATOR) {
                            SmartApp.instance().getActivity().
                                    showSnackbar(v,
                                            SmartApp.instance().getActivity().
                                                    getString(R.string.cm_readonly_parameter_raw_string,
                                                            param.getRawString()));
                        } else if (id == ConfId.CONFID_MODEM_INT_SIM) {
                            // The SIM selection editor is reached before the read-only check, so
                            // it opens even if this parameter is flagged read only.
                            ConfSimRadioGroupEditDialogFragment.param = param;
                            ConfSimRadioGroupEditDialogFragment.callback = dialogCallback;
                            new ConfSimRadioGroupEditDialogFragment().show(getParentFragmentManager(), param.getName());
                        } else if (param.isReadOnly()) {
                            // Any other read-only parameter only gets a short message; no editor
                            // opens.
                            SmartApp.instance().getActivity().
                                    showSnackbar(v, R.string.cm_readonly_parameter);
                        } else if (param.isBooleanType()) {
                            ConfBooleanEditDialogFragment.param = param;
                            ConfBooleanEditDialogFragment.callback = dialogCallback;
                            new ConfBooleanEditDialogFragment().show(getParentFragmentManager(), param.getName());
                        } else if (param.isIntegerType()) {
                            ConfNumberEditDialogFragment.param = param;
                            ConfNumberEditDialogFragment.callback = dialogCallback;
                            new ConfNumberEditDialogFragment().show(getParentFragmentManager(), param.getName());
                        } else if (param.isStringType()) {
                            ConfStringEditDialogFragment.param = param;
                            ConfStringEditDialogFragment.callback = dialogCallback;
                            new ConfStringEditDialogFragment().show(getParentFragmentManager(), param.getName());
                        }
                    } catch (IllegalStateException e) {
                        // Showing a dialog can throw IllegalStateException, e.g. when the fragment
                        // manager has already saved its state; the tap is then logged and dropped.
                        Timber.e(e, "Cannot show conf fragment");
                    }
                }
            }, TAP_INTERVAL);
        }
    }

    /**
     * A long press on a writable guard time starts or extends the selection and consumes the
     * event; any other long press copies the parameter's text to the clipboard and returns false.
     */
    @Override
    public boolean onItemLongClicked(final RecyclerView recyclerView, int position, final View v) {
        ConfParamsAdapter adapter = (ConfParamsAdapter) recyclerView.getAdapter();
        if (adapter == null) return false;
        if (position < 0 || position >= adapter.getCurrentList().size())
            return false;

        final ConfParam param = adapter.getCurrentList().get(position);
        final long id = param.getId();

        // Read-only guard times skip selection and fall through to the clipboard copy.
        if (!param.isReadOnly()) {
            if (id >= ConfId.CONFID_MOTE_GUARD_MON_START && id <= ConfId.CONFID_MOTE_GUARD_SUN_STOP) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                enableActionMode(position);
                return true;
            }
        }

        String str;
        // Link quality parameters are copied as their radio links' text joined by Utility.join,
        // not as the parameter's own text.
        if (id == ConfId.CONFID_MOTE_LINK_QUALITY) {
            List<ConfRadioLinkParam.RadioLink> rls = ((ConfRadioLinkParam) param).getRadioLinks();
            List<String> links = new ArrayList<>();
            for (ConfRadioLinkParam.RadioLink rl : rls) {
                links.add(rl.toString());
            }
            str = Utility.join(links);
        } else {
            str = param.toString();
        }
        // Nothing is put on the clipboard when the text is empty.
        if (str.length() > 0) {
            ClipboardManager clipboard = (ClipboardManager) this.requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied text", str);
            clipboard.setPrimaryClip(clip);
        }
        // False lets the event continue even after a copy.
        return false;
    }

    /**
     * Drives the contextual action bar for guard-time selection: its menu offers editing and
     * preset selections, and closing it clears the adapter's selections.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.conf_param_list_action_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the action mode that the menu did not need updating.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, @NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_edit:
                    editItems();
                    return true;
                case R.id.action_select_all:
                    selectAll();
                    return true;
                case R.id.action_select_all_start_times:
                    selectAllStartTimes();
                    return true;
                case R.id.action_select_all_stop_times:
                    selectAllStopTimes();
                    return true;
                case R.id.action_select_mon_fri_start_times:
                    selectMonFriStartTimes();
                    return true;
                case R.id.action_select_mon_fri_stop_times:
                    selectMonFriStopTimes();
                    return true;
                case R.id.action_select_sat_sun_start_times:
                    selectSatSunStartTimes();
                    return true;
                case R.id.action_select_sat_sun_stop_times:
                    selectSatSunStopTimes();
                    return true;
                default:
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // However the action mode ends, by the user or by finish in toggleSelection,
            // selectItems or editItems, the selections are cleared and actionMode is reset.
            ConfParamsAdapter adapter = (ConfParamsAdapter) rv.getAdapter();
            if (adapter != null) {
                adapter.clearSelections();
            }
            actionMode = null;
        }
    }

    /**
     * Starts the action mode on the first selection and then toggles the row at position.
     */
    private void enableActionMode(int position) {
        if (actionMode == null) {
            actionMode = SmartApp.instance().getActivity().
                    startSupportActionMode(actionModeCallback);
        }
        toggleSelection(position);
    }

    /**
     * Toggling the last selected item off ends the action mode; otherwise the title shows the new
     * count, e.g. 3 selected items give the x_selected text formatted with 3.
     */
    private void toggleSelection(int position) {
        ConfParamsAdapter adapter = (ConfParamsAdapter) rv.getAdapter();
        if (adapter == null) return;

        adapter.toggleSelection(position);
        int count = adapter.getSelectedItemCount();

        if (count == 0) {
            // finish runs onDestroyActionMode, which clears selections and nulls actionMode; the
            // next line repeats that reset here.
            actionMode.finish();
            actionMode = null;
        } else {
            actionMode.setTitle(String.format(String.valueOf(getText(R.string.x_selected)), count));
            actionMode.invalidate();
        }
    }

    /**
     * Passes the ids to the adapter and, as toggleSelection does, ends the action mode if nothing
     * ends up selected, otherwise updates the title with the count.
     */
    private void selectItems(List<Long> ids) {
        ConfParamsAdapter adapter = (ConfParamsAdapter) rv.getAdapter();
        if (adapter == null) return;

        adapter.selectIds(ids);
        int count = adapter.getSelectedItemCount();

        if (count == 0) {
            actionMode.finish();
            actionMode = null;
        } else {
            actionMode.setTitle(String.format(String.valueOf(getText(R.string.x_selected)), count));
            actionMode.invalidate();
        }
    }

    // Start times have even ids, stop times odd ids, Monday first
    private void selectAll() {
        // The fourteen ids cover every start and stop time from Monday to Sunday.
        selectItems(Arrays.asList(
                ConfId.CONFID_MOTE_GUARD_MON_START,
                ConfId.CONFID_MOTE_GUARD_TUE_START,
                ConfId.CONFID_MOTE_GUARD_WED_START,
                ConfId.CONFID_MOTE_GUARD_THU_START,
                ConfId.CONFID_MOTE_GUARD_FRI_START,
                ConfId.CONFID_MOTE_GUARD_SAT_START,
                ConfId.CONFID_MOTE_GUARD_SUN_START,
                ConfId.CONFID_MOTE_GUARD_MON_STOP,
                ConfId.CONFID_MOTE_GUARD_TUE_STOP,
                ConfId.CONFID_MOTE_GUARD_WED_STOP,
                ConfId.CONFID_MOTE_GUARD_THU_STOP,
                ConfId.CONFID_MOTE_GUARD_FRI_STOP,
                ConfId.CONFID_MOTE_GUARD_SAT_STOP,
                ConfId.CONFID_MOTE_GUARD_SUN_STOP));
    }

    /**
     * The remaining select methods pass fixed subsets of the same guard ids: start or stop times
     * for the whole week, Monday to Friday, or Saturday and Sunday.
     */
    private void selectAllStartTimes() {
        selectItems(Arrays.asList(
                ConfId.CONFID_MOTE_GUARD_MON_START,
                ConfId.CONFID_MOTE_GUARD_TUE_START,
                ConfId.CONFID_MOTE_GUARD_WED_START,
                ConfId.CONFID_MOTE_GUARD_THU_START,
                ConfId.CONFID_MOTE_GUARD_FRI_START,
                ConfId.CONFID_MOTE_GUARD_SAT_START,
                ConfId.CONFID_MOTE_GUARD_SUN_START));
    }

    private void selectAllStopTimes() {
        selectItems(Arrays.asList(
                ConfId.CONFID_MOTE_GUARD_MON_STOP,
                ConfId.CONFID_MOTE_GUARD_TUE_STOP,
                ConfId.CONFID_MOTE_GUARD_WED_STOP,
                ConfId.CONFID_MOTE_GUARD_THU_STOP,
                ConfId.CONFID_MOTE_GUARD_FRI_STOP,
                ConfId.CONFID_MOTE_GUARD_SAT_STOP,
                ConfId.CONFID_MOTE_GUARD_SUN_STOP));
    }

    private void selectMonFriStartTimes() {
        selectItems(Arrays.asList(
                ConfId.CONFID_MOTE_GUARD_MON_START,
                ConfId.CONFID_MOTE_GUARD_TUE_START,
                ConfId.CONFID_MOTE_GUARD_WED_START,
                ConfId.CONFID_MOTE_GUARD_THU_START,
                ConfId.CONFID_MOTE_GUARD_FRI_START));
    }

    private void selectMonFriStopTimes() {
        selectItems(Arrays.asList(
                ConfId.CONFID_MOTE_GUARD_MON_STOP,
                ConfId.CONFID_MOTE_GUARD_TUE_STOP,
                ConfId.CONFID_MOTE_GUARD_WED_STOP,
                ConfId.CONFID_MOTE_GUARD_THU_STOP,
                ConfId.CONFID_MOTE_GUARD_FRI_STOP));
    }

    private void selectSatSunStartTimes() {
        selectItems(Arrays.asList(
                ConfId.CONFID_MOTE_GUARD_SAT_START,
                ConfId.CONFID_MOTE_GUARD_SUN_START));
    }

    private void selectSatSunStopTimes() {
        selectItems(Arrays.asList(
                ConfId.CONFID_MOTE_GUARD_SAT_STOP,
                ConfId.CONFID_MOTE_GUARD_SUN_STOP));
    }

    /**
     * Opens one time picker for all selected guard times, pre-filled with the first selected
     * item's time, and queues one write containing each item whose value changes.
     */
    private void editItems() {
        ConfParamsAdapter adapter = (ConfParamsAdapter) rv.getAdapter();
        if (adapter == null) return;

        // The list is taken before the dialog opens, since ending the action mode in the callback
        // clears the adapter's selections.
        final List<ConfParam> selectedParams = adapter.getSelectedItems();
        // get(0) throws on an empty list, so this depends on at least one item being selected,
        // which holds while the action mode is open.
        int minutes = (int) selectedParams.get(0).getValue();
        int hours = minutes / 60;
        minutes %= 60;

        // Same minutes since midnight encoding as the single-item picker, e.g. 06:15 gives 375 for
        // every selected item.
        TimePickerDialog tp = new TimePickerDialog(getActivity(), (timePicker, hourOfDay, minute) -> {
            List<ConfParam> changed = new ArrayList<>(selectedParams.size());

            for (ConfParam item : selectedParams) {
                // Items whose setValue returns false are left out of the write.
                if (item.setValue(hourOfDay * 60L + minute)) {
                    changed.add(item);
                }
            }

            // TODO Problem is that onDestroyActionMode clears adapter items selections
            actionMode.finish();
            actionMode = null;

            // All changed items go into a single ConfParamFragment; if none changed, nothing is
            // queued.
            if (changed.size() > 0) {
                ConfParamFragment confParamFragment = new ConfParamFragment();
                confParamFragment.setParams(changed);
                SmartApp.instance().statusFragManager.addFragment(confParamFragment);
            }
        }, hours, minutes, DateFormat.is24HourFormat(getActivity()));

        try {
            // tp is a plain TimePickerDialog here, so getClass finds the same mTimePicker field as
            // TimePickerDialog.class.
            Field field = tp.getClass().getDeclaredField("mTimePicker");
            field.setAccessible(true);
            ((TimePicker) field.get(tp)).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        } catch (NoSuchFieldException e) {
            Timber.d("TimePickerDialog don't have mTimePicker field");
        } catch (IllegalAccessException e) {
            Timber.d("Cannot access mTimePicker field with reflection");
        }
        // An empty title, since several days are being set at once.
        tp.setTitle("");
        tp.show();
    }

    private void factoryReset() {
        // Parameters that are never reset
        List<Long> whitelist = Arrays.asList(
                ConfId.CONFID_RADIO_CHANNEL,
                ConfId.CONFID_DEVICE_MODEL
        );

        // Without an accessed device or parameter list the reset does nothing and shows no
        // message.
        Device device = SmartApp.instance().getAccessedDevice();
        if (device == null || device.getParams() == null)
            return;

        List<ConfParam> params = device.getParams();
        List<ConfParam> changed = new ArrayList<>();

        // Only writable parameters that are neither BB type nor on the list above are considered.
        for (ConfParam param : params) {
            if (!param.isReadOnly() && !param.isBBType() &&
                    !whitelist.contains(param.getId())) {
                // Parameters already at their default are skipped, so a second reset right after
                // the first finds nothing and shows the nothing-to-reset snackbar.
                if (param.getValue() != param.getDefValue()) {
                    Timber.d("param '" + param.getName() + "' will be reset" +
                            " from '" + param.getValue() + "' to '" + param.getDefValue() + "'");
                    // Only parameters that accept the default through setValue are written.
                    if (param.setValue(param.getDefValue())) {
                        changed.add(param);
                    }
                }
            }
        }

        if (changed.size() > 0) {
            ConfParamFragment confParamFragment = new ConfParamFragment();
            confParamFragment.setParams(changed);
            SmartApp.instance().statusFragManager.addFragment(confParamFragment);
        } else {
            SmartApp.instance().getActivity().showSnackbar(R.string.cm_nothing_to_reset);
        }
    }

    /**
     * Used only for the modem server port: on OK it sets default, minimum and maximum to 0 and
     * then stores the number through the String setValue overload, queuing a write only if that
     * succeeds.
     */
    protected static class FakeNumberDialogCallback implements ConfNumberEditDialogFragment.IConfNumberEditDialogCallback {
        @Override
        public void onOk(ConfParam param, long value, boolean noticeMeAgain) {
            param.setDefValue(0);
            param.setMinValue(0);
            param.setMaxValue(0);
            // The number is passed as its decimal text, e.g. 9000 becomes "9000".
            boolean result = param.setValue(Long.toString(value));
            Timber.i("onOK: %s", result);
            if (result) {
                ConfParamFragment confParamFragment = new ConfParamFragment();
                confParamFragment.setParam(param);
                SmartApp.instance().statusFragManager.addFragment(confParamFragment);
            }
        }

        @Override
        public void onCancel(ConfParam param) {
            Timber.i("onCancel");
        }
    }

    /**
     * Shared OK handler for the number, string, list, hex and frequency dialogs; it stores the
     * result on the parameter and queues a write of that single parameter.
     */
    protected static class DialogCallback implements ConfNumberPickerDialogFragment.IConfNumberPickerDialogCallback,
            ConfNumberEditDialogFragment.IConfNumberEditDialogCallback,
            ConfStringEditDialogFragment.IConfStringEditDialogCallback,
            ConfListPickerDialogFragment.IConfListPickerDialogCallback,
            ConfHexEditDialogFragment.IConfHexEditDialogCallback,
            Conf869FrequencyDialogFragment.IConfFrequencyEditDialogCallback {
        @Override
        public void onOk(ConfParam param, long value, boolean noticeMeAgain) {
            // setValue returns false when the value is not accepted; then nothing is queued and
            // only the result is logged.
            boolean result = param.setValue(value);
            Timber.i("onOK: %s", result);
            if (result) {
                ConfParamFragment confParamFragment = new ConfParamFragment();
                confParamFragment.setParam(param);
                SmartApp.instance().statusFragManager.addFragment(confParamFragment);
            }
        }

        @Override
        public void onOk(ConfParam param, String value) {
            // Same flow as the numeric overload, for dialogs that return text.
            boolean result = param.setValue(value);
            Timber.i("onOK: %s", result);
            if (result) {
                ConfParamFragment confParamFragment = new ConfParamFragment();
                confParamFragment.setParam(param);
                SmartApp.instance().statusFragManager.addFragment(confParamFragment);
            }
        }

        /**
         * Cancelling a dialog only logs; the parameter is left as it was.
         */
        @Override
        public void onCancel(ConfParam param) {
            Timber.i("onCancel");
        }
    }
}
