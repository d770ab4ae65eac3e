package com.lorvinex.modeluge;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorvinex.smartexp.R;

/**
 * Tells the user that the upgrade failed. ModelugeProcessFragment sets failMessage (with the
 * device's error code, if any) just before showing it.
 */
public class LoadingFailedDialogFragment extends DialogFragment {

    public static String failMessage;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setIcon(R.drawable.ic_error_red_24dp)
                .setTitle(R.string.md_upgrade_failed)
                .setMessage(failMessage)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
