/*
 * Edits an on/off parameter with a single switch. A nonzero stored value shows as checked, and the
 * dialog reports 1 or 0 through the number dialog's callback interface. Rollback sends the default
 * and Cancel reports cancellation; the static param and callback must be set before showing.
 */
package com.lorvinex.confparam;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorvinex.confparam.param.ConfParam;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartexpActivity;
import com.google.android.material.switchmaterial.SwitchMaterial;

public class ConfBooleanEditDialogFragment extends DialogFragment {
    public static volatile ConfParam param;
    public static volatile ConfNumberEditDialogFragment.IConfNumberEditDialogCallback callback;

    protected View view;
    protected SwitchMaterial check;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity must be a SmartexpActivity, or this cast throws ClassCastException.
        SmartexpActivity activity = (SmartexpActivity) requireActivity();
        view = requireActivity().getLayoutInflater().inflate(R.layout.conf_boolean_edit, null);

        check = view.findViewById(R.id.conf_dialog_boolean_check);
        check.setChecked(param.getValue() != 0);

        return new AlertDialog.Builder(activity)
                .setTitle(param.getName())
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // Any nonzero stored value, such as 5, shows as checked and comes back as 1 if
                    // OK is pressed unchanged.
                    callback.onOk(param, check.isChecked() ? 1 : 0, false);
                })
                .setNeutralButton(R.string.rollback, (dialog, which) -> {
                    callback.onOk(param, param.getDefValue(), true);
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> {
                    callback.onCancel(param);
                })
                .setView(view)
                .create();
    }
}
