/*
 * Edits a radio frequency parameter through three linked controls: a list of preset channels, a
 * slider that moves in 500 kHz steps, and a label showing the pending value in MHz. The static
 * param and callback must be set before the dialog is created. Every control writes through
 * setPendingValue, and the OK button reports the value it stores. A switch, visible only when
 * advanced configuration is enabled, shows or hides a details view. The list is redrawn with
 * invalidateViews because its adapter keeps no observers.
 */
package com.lorvinex.confparam;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorvinex.confparam.param.ConfParam;
import com.lorvinex.smartexp.R;
import com.lorvinex.util.AppPreferences;
import com.google.android.material.switchmaterial.SwitchMaterial;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

public class Conf869FrequencyDialogFragment extends DialogFragment {

    /**
     * Resolved through Koin on the first getValue() and shared by all instances.
     */
    private static final Lazy<AppPreferences> appPrefs = KoinJavaComponent.inject(AppPreferences.class);
    /**
     * Static inputs read both in onCreateDialog and in the button handlers; a null here throws
     * NullPointerException.
     */
    public static volatile ConfParam param;
    public static volatile IConfFrequencyEditDialogCallback callback;
    private View view;
    private TextView pendingChannelValueTextView;
    /**
     * The default band is 863.5 to 869.525 MHz. These fields are not final because onCreateDialog
     * swaps in 902.5 to 927.5 MHz for parameters whose maximum reaches 900 MHz.
     */
    private long maxFrequency = 869525000;
    private long minFrequency = 863500000;
    private final long step = 500000;
    private long pendingChannelValue;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        view = requireActivity().getLayoutInflater().inflate(R.layout.conf_869_radio_freq, null);

        pendingChannelValueTextView = view.findViewById(R.id.freq869);
        // The text view must be looked up before this call because setPendingValue writes to it.
        setPendingValue(param.getValue());

        // This is the same 900 MHz threshold the adapter uses to pick its presets, so the list and
        // the slider cover the same band.
        if (param.getMaxValue() >= 900000000) {
            maxFrequency = 927500000;
            minFrequency = 902500000;
        }


        SeekBar seekBarFreq = view.findViewById(R.id.seekbar869);

        final ListView listView = view.findViewById(R.id.list869);
        final ViewGroup customViewGroup = view.findViewById(R.id.detail869);

        Conf869RadioCenterFreqAdapter adapter = new Conf869RadioCenterFreqAdapter(param, requireContext());
        SwitchMaterial showDetails = view.findViewById(R.id.switch869);

        showDetails.setVisibility(appPrefs.getValue().getEnableAdvancedConf() ? View.VISIBLE : View.INVISIBLE);
        // Hiding the details snaps the pending value to a preset. It keeps the pending value if
        // that is a preset, otherwise uses the stored value if that is a preset, and otherwise
        // uses the default. Checking the switch only shows the panel.
        showDetails.setOnCheckedChangeListener((switchView, isChecked) -> {
            customViewGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            if (!isChecked) {
                long value = pendingChannelValue;
                if (!adapter.isKnownFrequency(value)) {
                    if (adapter.isKnownFrequency(param.getValue())) {
                        value = param.getValue();
                    } else {
                        value = param.getDefValue();
                    }
                }
                setPendingValue(value);
                adapter.setParamValue(value);
                // Example: (866500000 - 863500000) / 500000 gives progress 6.
                seekBarFreq.setProgress((int) ((value - minFrequency) / step));

                listView.invalidateViews();
            }
        });

        // A stored value off the preset list opens the details at once; setChecked(true) fires the
        // listener, which only makes the panel visible.
        if (!adapter.isKnownFrequency(param.getValue())) {
            showDetails.setChecked(true);
        }

        listView.setAdapter(adapter);
        // The row id is the frequency in Hz, because the adapter's getItemId returns it. The
        // setProgress call below fires onProgressChanged with fromUser false, so the exact preset
        // stays as the pending value.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            setPendingValue(id);
            Conf869RadioCenterFreqAdapter adapter12 = (Conf869RadioCenterFreqAdapter) parent.getAdapter();
            adapter12.setParamValue(id);
            seekBarFreq.setProgress((int) ((id - minFrequency) / step));
            listView.invalidateViews();
        });

        // Integer division truncates, so (869525000 - 863500000) / 500000 = 12.05 becomes 12; the
        // upper band gives 50.
        seekBarFreq.setMax((int) ((maxFrequency - minFrequency) / step));
        // This is set before the change listener is attached, so the initial position triggers no
        // handler.
        seekBarFreq.setProgress((int) ((param.getValue() - minFrequency) / step));

        seekBarFreq.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user change the pending value; calls to setProgress from the
                // list or the switch just redraw the rows. Example: progress 6 gives 863500000 + 6
                // * 500000 = 866500000, which checks that preset row.
                if (fromUser) {
                    long value = minFrequency + (progress * step);
                    setPendingValue(value);
                    Conf869RadioCenterFreqAdapter adapter1 = (Conf869RadioCenterFreqAdapter) listView.getAdapter();
                    adapter1.setParamValue(value);
                }
                listView.invalidateViews();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        return new AlertDialog.Builder(requireActivity())
                .setTitle(param.getName())
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    callback.onOk(param, pendingChannelValue, false);
                })
                .setNeutralButton(R.string.rollback, (dialog, which) -> {
                    InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    callback.onOk(param, param.getDefValue(), true);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    callback.onCancel(param);
                })
                .setView(view)
                .create();
    }

    /**
     * Example: 866500000 becomes 866.5f for display through cm_mhz_freq, while the stored long
     * keeps full Hz precision for the callback.
     */
    private void setPendingValue(long value) {
        float valueMHz = (float) value / 1000000f;
        String text = requireContext().getString(R.string.cm_mhz_freq, valueMHz);
        pendingChannelValueTextView.setText(text);
        pendingChannelValue = value;
    }

    /**
     * onOk receives the chosen value in Hz and whether it came from the Rollback button.
     */
    public interface IConfFrequencyEditDialogCallback {
        void onOk(ConfParam param, long newValue, boolean rollback);

        void onCancel(ConfParam param);
    }
}
