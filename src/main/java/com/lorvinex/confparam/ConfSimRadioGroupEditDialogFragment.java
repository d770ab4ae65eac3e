/*
 * Dialog that picks one of three eSIM slots for the param held in the static field and reports the
 * choice through the static callback, so both must be set before the dialog is shown. OK maps the
 * checked radio button to 0, 1 or 2, and with none checked it falls back to the param's default
 * value. Rollback sends the default value with the flag set to true, and Cancel calls onCancel.
 */
package com.lorvinex.confparam;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorvinex.confparam.param.ConfParam;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartexpActivity;

public class ConfSimRadioGroupEditDialogFragment extends DialogFragment {
    /**
     * These static fields are shared by all instances, and onCreateDialog and the button handlers
     * read them without null checks.
     */
    public static volatile ConfParam param;
    public static volatile ConfNumberEditDialogFragment.IConfNumberEditDialogCallback callback;

    protected View view;
    protected RadioGroup radioGroup;

    @NonNull
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SmartexpActivity activity = (SmartexpActivity) requireActivity();

        view = requireActivity().getLayoutInflater().inflate(R.layout.conf_radio_button_edit, null);

        radioGroup = view.findViewById(R.id.conf_dialog_radio_group);

        return new AlertDialog.Builder(activity)
                .setTitle(param.getName())

                .setPositiveButton(R.string.ok, (di, i) -> {
                    int value;
                    switch (radioGroup.getCheckedRadioButtonId()) {
                        case R.id.radio_esim1:
                            value = 0;
                            break;
                        case R.id.radio_esim2:
                            value = 1;
                            break;
                        case R.id.radio_esim3:
                            value = 2;
                            break;
                        // Reached when no button is checked or the id is one not listed above.
                        default:
                            value = (int) param.getDefValue();
                    }
                    callback.onOk(param, value, false);
                })

                .setNeutralButton(R.string.rollback, (di, i) -> callback.onOk(param, param.getDefValue(), true))

                .setNegativeButton(R.string.cancel, (di, i) -> callback.onCancel(param))

                .setView(view)

                .create();
    }
}
