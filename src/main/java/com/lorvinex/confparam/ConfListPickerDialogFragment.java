/*
 * Lets the user choose one value for the parameter in the static param field from a list that the
 * parameter itself supplies as a ListAdapter, and reports the choice through the static callback;
 * both must be set before the dialog is created. OK sends the last tapped item, or the current
 * value if nothing was tapped. Rollback sends the default value with rollback true, and Cancel
 * sends onCancel.
 */
package com.lorvinex.confparam;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorvinex.confparam.param.ConfParam;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartexpActivity;

public class ConfListPickerDialogFragment extends DialogFragment {

    protected ListView listView;

    protected View view;

    private Long selItem;

    public static volatile ConfParam param;

    /**
     * Typed as the number picker's callback, whose onOk and onCancel the buttons below call.
     */
    public static volatile ConfNumberPickerDialogFragment.IConfNumberPickerDialogCallback callback;

    public ConfListPickerDialogFragment() {}

    public interface IConfListPickerDialogCallback {
        void onCancel(ConfParam param);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SmartexpActivity activity = (SmartexpActivity) requireActivity();

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.conf_list_picker, null);
        listView= view.findViewById(android.R.id.list);
        if (param instanceof ListAdapter) {
            listView.setAdapter((ListAdapter) param);
            // Items are taken as Long values. Seeding the selection with the current value makes
            // OK without a tap keep that value.
            selItem = (Long) param.getValue();
            listView.setOnItemClickListener((parent, view, position, id) -> {
                selItem = (Long) parent.getItemAtPosition(position);
            });
        }

        AlertDialog build = new AlertDialog.Builder(activity)
                .setTitle(param.getName())
                .setPositiveButton(R.string.ok, (dialog, which) -> callback.onOk(param, selItem, false))
                .setNeutralButton(R.string.rollback, (dialog1, which1) -> callback.onOk(param, param.getDefValue(), true))
                .setNegativeButton(R.string.cancel, (dialog, which) -> callback.onCancel(param))
                .setView(view)
                .create();
        return build;
    }

}
