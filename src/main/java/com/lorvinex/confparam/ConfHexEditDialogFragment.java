/*
 * Edits a numeric parameter as zero-padded hexadecimal text. onCreateDialog sizes the field to the
 * digit count of the parameter's maximum. MinMaxTextWatcher then reparses each edit, enables OK
 * only for in-range values (and, for the device-model id, allowed combinations), and refreshes the
 * range label. The initial text is appended before the watcher is attached, so checks start with
 * the first user edit. Each exit path hides the keyboard and reports to the static callback.
 */
package com.lorvinex.confparam;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorvinex.confparam.param.ConfDeviceModel;
import com.lorvinex.confparam.param.ConfParam;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartexpActivity;

import java.util.Locale;

import timber.log.Timber;

public class ConfHexEditDialogFragment extends DialogFragment {
    /**
     * Static inputs; both must be set before the fragment is shown.
     */
    public static volatile ConfParam param;
    public static volatile IConfHexEditDialogCallback callback;

    protected View view;
    /**
     * Kept in a field so the text watcher can reach the OK button.
     */
    protected AlertDialog dialog;
    private EditText edit;
    private TextView rangeLabel;

    @Override
    public void onResume() {
        super.onResume();
        edit.requestFocus();
        // Selecting all the text lets the first keystroke replace the old value.
        edit.setSelection(0, edit.getText().length());
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    // Back or a touch outside cancels the dialog without going through the buttons.
    @Override
    public void onCancel(@NonNull DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        callback.onCancel(param);
    }

    private void setRangeText(TextView tv, long value) {
        // For the device-model id, the label describes the value being typed instead of showing a
        // numeric range.
        if (param.getId() == ConfId.CONFID_DEVICE_MODEL) {
            tv.setText(ConfDeviceModel.getConfDialogStr(value));
        } else {
            tv.setText(requireContext().getString(R.string.cm_dialog_number_range, param.getMinValue(), param.getMaxValue()));
        }
    }

    /**
     * This is an inner class so it can read param and the dialog field of the enclosing fragment.
     */
    public class MinMaxTextWatcher implements TextWatcher {
        private final long min;
        private final long max;

        MinMaxTextWatcher(long min, long max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Bounds are accepted in either order, so min 10 with max 0 still accepts 5; negative
         * numbers fail for unsigned parameters.
         */
        private boolean isNotInRange(long num) {
            if (param.isUnsignedIntegerType() && num < 0) {
                return true;
            }
            if (max > min) {
                return !(num >= min && num <= max);
            } else {
                return !(num >= max && num <= min);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // By the time a user edit fires this, onCreateDialog has assigned the dialog field.
            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            boolean valid = false;
            long value = 0;
            try {
                // Radix 16 accepts either letter case, so "ff" and "FF" both give 255. Empty or
                // non-hex text throws, leaving valid false and value 0, which the range label then
                // receives.
                value = Long.parseLong(s.toString(), 16);
                valid = !isNotInRange(value);
            } catch (NumberFormatException e) {
                // ignore invalid input
            }

            if (valid) {
                // Device-model values must additionally pass ConfDeviceModel.isAllowedCombination.
                if (param.getId() == ConfId.CONFID_DEVICE_MODEL) {
                    valid = ConfDeviceModel.isAllowedCombination(value);
                } else if (isNotInRange(value)) {
                    valid = false;
                }
            }

            if (valid) {
                ok.setEnabled(true);
            } else {
                ok.setEnabled(false);
            }
            setRangeText(rangeLabel, value);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SmartexpActivity activity = (SmartexpActivity) requireActivity();
        // The width comes from the maximum. For example, a maximum of 0xFFFF yields "ffff", 4
        // digits, so formatStr becomes "%04X" and a stored 42 shows as "002A".
        String formatStr = "%%0%dX";
        String maxStr = Long.toHexString(param.getMaxValue());
        Timber.i(maxStr);
        int numDigits = maxStr.length();
        formatStr = String.format(Locale.US, formatStr, numDigits);
        view = requireActivity().getLayoutInflater().inflate(R.layout.conf_number_edit, null);

        rangeLabel = view.findViewById(R.id.conf_dialog_number_range);
        edit = view.findViewById(R.id.conf_dialog_num_edit);
        edit.append(String.format(Locale.US, formatStr, param.getValue()));
        // The length filter caps input at the same width, so no more digits than the maximum has
        // can be typed.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(numDigits)});
        edit.addTextChangedListener(new MinMaxTextWatcher(param.getMinValue(), param.getMaxValue()));
        // The first label uses the stored value because the watcher has not run yet.
        setRangeText(rangeLabel, param.getValue());

        dialog = new AlertDialog.Builder(activity)
                .setTitle(param.getName())
                .setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                    InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    long value = param.getValue();
                    try {
                        // Text that cannot be parsed submits the current value.
                        value = Long.parseLong(edit.getText().toString(), 16);
                    } catch (Exception e) {
                    }
                    callback.onOk(param, value, false);
                })
                .setNeutralButton(R.string.rollback, (dialog, which) -> {
                    InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    // Bypasses the text field and sends the default with the rollback flag set.
                    callback.onOk(param, param.getDefValue(), true);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    callback.onCancel(param);
                })
                .setView(view)
                .create();
        return dialog;
    }

    /**
     * onOk receives the parsed value and whether it came from the Rollback button.
     */
    public interface IConfHexEditDialogCallback {
        void onOk(ConfParam param, long newValue, boolean rollback);

        void onCancel(ConfParam param);
    }
}
