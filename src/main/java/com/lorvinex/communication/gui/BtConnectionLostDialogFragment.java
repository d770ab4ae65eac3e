/*
 * Shows a non-cancellable alert titled with the connection-lost string, with Retry and Close
 * buttons wired to static handlers that must be assigned before the fragment is shown.
 */
package com.lorvinex.communication.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.lorvinex.communication.R;

public class BtConnectionLostDialogFragment extends DialogFragment {
    static public DialogInterface.OnClickListener retryListener;
    static public DialogInterface.OnClickListener cancelListener;

    /**
     * Back presses and outside touches do not close the dialog, so the user has to press one of
     * the two buttons.
     */
    public BtConnectionLostDialogFragment() {
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.bt_connection_lost_dialog_title)
                .setPositiveButton(R.string.retry, retryListener)
                .setNegativeButton(R.string.close, cancelListener);
        return builder.create();
    }
}
