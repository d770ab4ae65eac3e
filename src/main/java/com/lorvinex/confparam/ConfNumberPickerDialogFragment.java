/*
 * Picks a numeric value for the parameter in the static param field with a NumberPicker bounded by
 * the parameter's min and max, and reports through the static callback; both statics must be set
 * before the dialog is created. Its callback interface is also the type of the list picker's
 * callback field. OK sends the picker's value, Rollback sends the default with rollback true, and
 * Cancel sends onCancel.
 */
package com.lorvinex.confparam;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorvinex.confparam.param.ConfParam;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartexpActivity;

public class ConfNumberPickerDialogFragment extends DialogFragment {

    private NumberPicker picker;

    protected View view;

    public static volatile ConfParam param;

    public static volatile IConfNumberPickerDialogCallback callback;

    public ConfNumberPickerDialogFragment() {}

    public interface IConfNumberPickerDialogCallback {

        void onOk(ConfParam param, long value, boolean rollback);

        void onCancel(ConfParam param);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SmartexpActivity activity = (SmartexpActivity) requireActivity();

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.conf_number_picker, null);
        picker = view.findViewById(R.id.conf_dialog_number_picker);
        // NumberPicker holds int values, so the long bounds and the current value are narrowed
        // with a cast; this suits parameters whose range fits in an int.
        picker.setMinValue((int) param.getMinValue());
        picker.setMaxValue((int) param.getMaxValue());
        picker.setValue((int) param.getValue());

        AlertDialog build = new AlertDialog.Builder(activity)
                .setTitle(param.getName())
                .setPositiveButton(R.string.ok, (dialog, which) -> callback.onOk(param, picker.getValue(), false))
                .setNeutralButton(R.string.rollback, (dialog1, which1) -> callback.onOk(param, param.getDefValue(), true))
                .setNegativeButton(R.string.cancel, (dialog, which) -> callback.onCancel(param))
                .setView(view)
                .create();
        return build;
    }

}
