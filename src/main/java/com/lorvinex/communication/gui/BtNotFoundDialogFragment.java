/*
 * Shows a non-cancellable alert titled with the not-found string and a single OK button, whose
 * handler comes from a static field.
 */
package com.lorvinex.communication.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.lorvinex.communication.R;

public class BtNotFoundDialogFragment extends DialogFragment {
    static public DialogInterface.OnClickListener okListener;

    public BtNotFoundDialogFragment() {
        // Without a cancel path, OK is the only way out, so okListener is the single exit hook.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.bt_not_found_dialog_title)
                .setPositiveButton(R.string.ok, okListener);
        return builder.create();
    }
}
