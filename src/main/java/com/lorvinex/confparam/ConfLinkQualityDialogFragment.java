/*
 * Shows a read-only list of the radio links of the parameter held in the static param field, one
 * row per item of getRadioLinks() laid out with link_quality_list_item, under the parameter's
 * name. param must be set before the dialog is created. OK only closes the dialog, and the list
 * has no click listener, so nothing is reported back.
 */
package com.lorvinex.confparam;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorvinex.confparam.param.ConfRadioLinkParam;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartexpActivity;

public class ConfLinkQualityDialogFragment extends DialogFragment {

    public static volatile ConfRadioLinkParam param;

    public ConfLinkQualityDialogFragment() {}

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SmartexpActivity activity = (SmartexpActivity) requireActivity();

        AlertDialog build = new AlertDialog.Builder(activity)
                .setTitle(param.getName())
                .setPositiveButton(R.string.ok, (dialog, which) -> {})
                .setAdapter(new ArrayAdapter<>(activity, R.layout.link_quality_list_item, param.getRadioLinks()), null)
                .create();
        return build;
    }

}
