/*
 * Edits a numeric parameter, held in the static param field, as text, keeping OK enabled only
 * while the typed text parses as a long within the parameter's range, and reports the outcome
 * through the static callback. onCreateDialog builds the view and stores the AlertDialog in
 * dialog, which the inner watcher reads to reach the OK button. onResume then focuses the field,
 * selects its text and forces the keyboard up. OK, Rollback and Cancel each hide the keyboard
 * before calling back, and back or an outside touch goes through onCancel.
 */
package com.lorvinex.confparam;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorvinex.confparam.param.ConfParam;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartexpActivity;

public class ConfNumberEditDialogFragment extends DialogFragment {

    private EditText edit;

    protected View view;

    /**
     * Set in onCreateDialog; MinMaxTextWatcher reads its OK button on every edit.
     */
    protected AlertDialog dialog;

    public static volatile ConfParam param;

    public static volatile IConfNumberEditDialogCallback callback;

    public ConfNumberEditDialogFragment() {}

    public interface IConfNumberEditDialogCallback {
        void onOk(ConfParam param, long value, boolean rollback);
        void onCancel(ConfParam param);
    }

    // automatically show the keyboard when the dialog comes up
    @Override
    public void onResume() {
        super.onResume();
        edit.requestFocus();
        // Selecting the whole text lets the first keystroke replace the current value.
        edit.setSelection(0, edit.getText().length());
        ((InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    // Back or a touch outside cancels the dialog without going through the buttons.
    @Override
    public void onCancel(@NonNull DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        ((InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        callback.onCancel(param);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SmartexpActivity activity = (SmartexpActivity) requireActivity();

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.conf_number_edit, null);
        edit = view.findViewById(R.id.conf_dialog_num_edit);
        // append rather than setText leaves the cursor after the current value.
        edit.append(param.toString());
        // Unsigned types get a number keyboard without a minus sign; signed ones allow it.
        if (param.isUnsignedIntegerType()) {
            edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
        edit.addTextChangedListener(new MinMaxTextWatcher(param.getMinValue(), param.getMaxValue()));
        TextView range = view.findViewById(R.id.conf_dialog_number_range);
        // The range line is filled with min and then max.
        range.setText(String.format(requireContext().getString(R.string.cm_dialog_number_range), param.getMinValue(), param.getMaxValue()));

        dialog = new AlertDialog.Builder(activity)
                .setTitle(param.getName())
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    ((InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                    long value;
                    try {
                        // Text beyond the long range, empty text or a lone minus sign lands in the
                        // catch below.
                        value = Long.parseLong(edit.getText().toString());
                    } catch (NumberFormatException e) {
                        // The pre-filled text is not checked by the watcher, so OK is enabled even
                        // when it is no number, e.g. an empty port string. Nothing is written then.
                        callback.onCancel(param);
                        return;
                    }
                    callback.onOk(param, value, false);
                })
                .setNeutralButton(R.string.rollback, (dialog1, which1) -> {
                    ((InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                    callback.onOk(param, param.getDefValue(), true);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    ((InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
                    callback.onCancel(param);
                })
                .setView(view)
                .create();
        return dialog;
    }

    /**
     * Inner, not static, so it reads the outer param and dialog fields; min and max are copied
     * when it is constructed.
     */
    public class MinMaxTextWatcher implements TextWatcher {

        private final long min;

        private final long max;

        MinMaxTextWatcher(long min, long max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Accepts bounds given in either order: with min 10 and max 1, values 1 to 10 pass. When
         * min equals max, the second branch passes only that value. Negative values fail for
         * unsigned types before any bound is checked.
         */
        private boolean isInRange(long val) {
            if (param.isUnsignedIntegerType() && val < 0) return false;
            if (max > min) {
                return val >= min && val <= max;
            } else {
                return val >= max && val <= min;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            boolean perm = false;
            try {
                // Empty text or a lone "-" throws and leaves perm false, so OK stays off until an
                // in-range number is typed. For example, with min 0 and max 255, typing 300
                // disables OK and deleting back to 30 enables it.
                perm = isInRange(Long.parseLong(s.toString()));
            } catch (NumberFormatException ignored) {}
            if (perm) {
                ok.setEnabled(true);
            } else {
                ok.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}

    }

}
