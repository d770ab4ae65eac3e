/*
 * Dialog for editing a param as text: the field is prefilled with the param's string form, OK
 * hands the trimmed text to the static callback, and Cancel calls onCancel.
 */
package com.lorvinex.confparam;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorvinex.confparam.param.ConfParam;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartexpActivity;

public class ConfStringEditDialogFragment extends DialogFragment {
    /**
     * These static fields are shared by all instances and must be set before the dialog is shown.
     */
    public static volatile ConfParam param;
    public static volatile IConfStringEditDialogCallback callback;

    protected View view;
    private EditText edit;

    public interface IConfStringEditDialogCallback {
        void onOk(ConfParam param, String value);

        void onCancel(ConfParam param);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SmartexpActivity activity = (SmartexpActivity) requireActivity();

        view = requireActivity().getLayoutInflater().inflate(R.layout.conf_string_edit, null);
        edit = view.findViewById(R.id.conf_dialog_string_edit);

        // Without a param, a blank one with id 0 is stored in the shared field so the dialog can
        // still be built; it stays there for later dialogs too.
        if (param == null) {
            param = new ConfParam(0L, 0, 0);
        }
        edit.append(param.toString());

        return new AlertDialog.Builder(activity)
                .setTitle(param.getName())

                .setPositiveButton(R.string.ok, (di, i) -> callback.onOk(param, edit.getText().toString().trim()))

                .setNegativeButton(R.string.cancel, (di, i) -> callback.onCancel(param))

                .setView(view)

                .create();
    }
}
