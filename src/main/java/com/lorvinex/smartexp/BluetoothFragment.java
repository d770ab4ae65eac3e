/*
 * Follows the connection setup through local broadcasts and shows it as one status line with a
 * progress bar and a cancel button. The receiver is registered in onCreate and removed in
 * onDestroy; it maps each action to a string and passes it to setStatus, which stores the text in
 * currentStatus and the end flag in done. updateView copies that state into the views whenever
 * they exist, so a broadcast that arrives while no view is attached is shown once onCreateView
 * runs. A final status posts removal through SmartApp's status fragment manager on the main-thread
 * handler, and isDone reports the same flag through IStatusFragment.
 */
package com.lorvinex.smartexp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvinex.communication.Communication;

import timber.log.Timber;

/**
 * Shows the connector link setup as Communication reports it in local broadcasts. It is done once
 * the link is up, has failed or was cancelled, and then leaves the status space a second later.
 * Its cancel button stops the setup.
 */
public class BluetoothFragment extends Fragment implements IStatusFragment {

    /**
     * Null while no view exists; updateView checks only statusText, so all three are set together
     * in onCreateView and cleared together in onDestroyView.
     */
    private TextView statusText;
    private View progress;
    private View cancelButton;
    // Communication has sent BT_CHECKING_BLUETOOTH before this fragment exists, so that is the
    // first status shown.
    private String currentStatus;
    /**
     * Set by the first final status and never cleared, so setStatus ignores every broadcast after
     * it.
     */
    private boolean done = false;
    /**
     * Main-looper handler for the delayed removal; onDestroy drops its pending callbacks, so a
     * removal is not run after the fragment is destroyed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Other actions fall through the switch, and the filter built in onCreate lets only these
     * eight actions through.
     */
    private final BroadcastReceiver linkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case Communication.BT_CHECKING_BLUETOOTH:
                    setStatus(context.getString(R.string.bt_status_checking), false);
                    break;
                case Communication.BT_DISCOVERING_CONNECTOR:
                    setStatus(context.getString(R.string.bt_status_discovering), false);
                    break;
                case Communication.BT_CONNECTING:
                    // The connector name from the broadcast extra fills the format argument of the
                    // connecting string.
                    setStatus(context.getString(R.string.bt_status_connecting,
                            intent.getStringExtra(Communication.EXTRA_CONNECTOR_NAME)), false);
                    break;
                case Communication.USB_CHECKING_CONNECTED_DEVICES:
                    setStatus(context.getString(R.string.usb_status_checking), false);
                    break;
                // The four cases from here on pass end = true: they hide the progress bar and
                // cancel button and post the removal.
                case Communication.BT_CONNECTED:
                    setStatus(context.getString(R.string.bt_status_connected), true);
                    break;
                case Communication.USB_CONNECTED:
                    setStatus(context.getString(R.string.usb_status_connected), true);
                    break;
                case Communication.BT_CONNECT_FAILED:
                    setStatus(context.getString(R.string.bt_connect_failed_dialog_title), true);
                    break;
                case Communication.BT_CONNECTING_CANCELLED:
                    setStatus(context.getString(R.string.bt_status_cancelled), true);
                    break;
            }
        }
    };

    public BluetoothFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate (" + hashCode() + ")");
        // Retained, so the receiver and the status outlive a configuration change.
        setRetainInstance(true);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Communication.BT_CHECKING_BLUETOOTH);
        filter.addAction(Communication.BT_DISCOVERING_CONNECTOR);
        filter.addAction(Communication.BT_CONNECTING);
        filter.addAction(Communication.BT_CONNECTED);
        filter.addAction(Communication.BT_CONNECT_FAILED);
        filter.addAction(Communication.BT_CONNECTING_CANCELLED);
        filter.addAction(Communication.USB_CHECKING_CONNECTED_DEVICES);
        filter.addAction(Communication.USB_CONNECTED);
        // Registered on the application context, and onDestroy unregisters with the same context,
        // so the registration lasts for the whole retained instance.
        LocalBroadcastManager.getInstance(requireContext().getApplicationContext()).registerReceiver(linkReceiver, filter);
        // The link may have come up before this fragment was added.
        if (getActivity() instanceof SmartexpActivity && ((SmartexpActivity) getActivity()).isCommConnected()) {
            setStatus(getString(R.string.bt_status_connected), true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.process_indefinite, container, false);

        statusText = root.findViewById(R.id.process_indefinite_status);
        progress = root.findViewById(R.id.process_indefinite_progress);
        cancelButton = root.findViewById(R.id.process_indefinite_cancel);
        // A detached fragment has no activity, so a click then does nothing.
        cancelButton.setOnClickListener(v -> {
            SmartexpActivity activity = (SmartexpActivity) getActivity();
            if (activity != null) {
                activity.cancelCommConnecting();
            }
        });

        // Falls back to the checking text only when no broadcast and no connected check in
        // onCreate has set a status yet.
        if (currentStatus == null) {
            currentStatus = getString(R.string.bt_status_checking);
        }
        updateView();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references keeps the retained instance from holding a destroyed view
        // tree; updateView does nothing until the next onCreateView.
        statusText = null;
        progress = null;
        cancelButton = null;
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy (" + hashCode() + ")");
        // Unregistering and clearing the handler here stop both new setStatus calls and any
        // removal still pending for this instance.
        LocalBroadcastManager.getInstance(requireContext().getApplicationContext()).unregisterReceiver(linkReceiver);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Once ended, later broadcasts (a Bluetooth search that goes on after a USB link) leave the
     * final status as it is.
     */
    private void setStatus(String status, boolean end) {
        if (done) {
            return;
        }
        currentStatus = status;
        done = end;
        if (end) {
            // Example: BT_CONNECTED arrives, done becomes true and removal runs 1000 ms later; a
            // BT_CONNECT_FAILED that follows returns early above, so the removal is posted only
            // once.
            handler.postDelayed(() -> SmartApp.instance().statusFragManager.removeFragment(this), 1000);
        }
        updateView();
    }

    private void updateView() {
        if (statusText == null) {
            return;
        }
        statusText.setText(currentStatus);
        // INVISIBLE keeps the progress bar's layout space, while GONE also removes the cancel
        // button's space.
        progress.setVisibility(done ? View.INVISIBLE : View.VISIBLE);
        cancelButton.setVisibility(done ? View.GONE : View.VISIBLE);
    }

    /**
     * Fixed answers: this status is never hidden and never low priority.
     */
    @Override
    public boolean remainHidden() {
        return false;
    }

    @Override
    public boolean isDone() {
        return done;
    }

    @Override
    public boolean isLowPriority() {
        return false;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }
}
