/*
 * Shows a non-cancelable network error dialog and closes it when a connected status event arrives.
 * The static currentDialog reference makes show() create a dialog only when none is recorded, and
 * dismiss() clears it so a later show() can open a new one. Events are received only between
 * onStart and onStop, while the fragment is registered on the default EventBus.
 */
package com.lorvinex.smartexp;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.lorvinex.event.NetworkStatusEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NetworkConnectionDialogFragment extends DialogFragment {

    private static NetworkConnectionDialogFragment currentDialog = null;


    public static void show(@NonNull FragmentManager fragmentManager) {
        if (currentDialog == null) {
            currentDialog = new NetworkConnectionDialogFragment();
            currentDialog.setCancelable(false);

            currentDialog.show(fragmentManager, "network_connection_dialog");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        currentDialog = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkStatusEvent(NetworkStatusEvent evt) {
        // Disconnected events are ignored; delivery is on the main thread, so dismiss runs there.
        if (evt.getConnected()) {
            dismiss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SmartexpActivity activity = (SmartexpActivity) requireActivity();

        // The message resource is formatted with the app title text as its argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.network_connection_error_title)
                .setMessage(String.format(String.valueOf(getText(R.string.network_connection_error_message)),
                        getText(R.string.title_activity_smartexp)))
                .setIcon(R.drawable.ic_error_red_24dp);

        return builder.create();
    }
}
