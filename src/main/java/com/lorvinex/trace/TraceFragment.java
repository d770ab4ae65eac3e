/*
 * Runs a route trace to the currently accessed device and shows its progress as a status panel
 * with a cancel button. traceServer() builds a TraceHandler from this app's own address and the
 * device id. startServerTrace() then registers broadcast receivers and begins a key exchange. The
 * key-exchange result broadcast starts, pauses or fails the handler, and trace-complete broadcasts
 * are fed into it. The handler calls back here to send messages, schedule its retry timer on the
 * main-thread Handler and push results to the trace list fragment; on cancel, failure or
 * destruction, cleanup() drops the handler, unregisters the receivers and releases the
 * Communication instance.
 */
package com.lorvinex.trace;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvinex.communication.Communication;
import com.lorvinex.message.ActiveMessage;
import com.lorvinex.security.DSecJNI;
import com.lorvinex.smartexp.IStatusFragment;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.smartexp.SmartexpActivity;
import com.lorvinex.smartexp.device.Device;
import com.lorvinex.trace.message.TraceCompleteMessage;
import com.lorvinex.util.AppPreferences;

import java.util.List;
import java.util.Objects;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

import timber.log.Timber;

public class TraceFragment extends Fragment implements IStatusFragment, TraceHandler.ITraceHandlerCallback {

    /**
     * Lets onViewCreated start a trace that was requested before the view existed, and only once.
     * startServerTrace clears it too, so a view recreated on the retained instance does not start
     * another trace.
     */
    private boolean firstRun = true;
    private TraceHandler traceHandler;
    public View view;

    /**
     * Resolved on first getValue(); supplies this app's own address as the trace source in
     * traceServer().
     */
    private Lazy<AppPreferences> appPrefs = KoinJavaComponent.inject(AppPreferences.class);

    // status ui
    private TextView processStatus;
    private ImageButton processCancel;

    public Handler handler;
    private Communication comm;

    /**
     * Reacts only to key-exchange results for the accessed device: KE_DONE starts or resumes the
     * handler, KE_FAILED fails it, and any other status code pauses its retry timer. A
     * NOT_NECESSARY broadcast starts the handler without an address check. The extras must be
     * present, or requireNonNull throws.
     */
    private BroadcastReceiver onSecurityStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("SECURITY_KEY_EXCHANGE".equals(action)) {
                Bundle extras = intent.getExtras();
                Device myDevice = SmartApp.instance().getAccessedDevice();
                int deviceId = Objects.requireNonNull(extras).getInt("addr");
                int statusCode = extras.getInt("statusCode");
                if (myDevice != null && deviceId == myDevice.getId()) {
                    if (statusCode == DSecJNI.KE_DONE) {
                        if (traceHandler != null)
                            traceHandler.start();
                    } else if (statusCode == DSecJNI.KE_FAILED) {
                        if (traceHandler != null)
                            traceHandler.fail();
                    } else {
                        if (traceHandler != null)
                            traceHandler.pause();
                    }
                }
            } else if ("SECURITY_KEY_EXCHANGE_NOT_NECESSARY".equals(action)) {
                if (traceHandler != null)
                    traceHandler.start();
            }
        }
    };

    /**
     * Passes each parcelled TraceCompleteMessage to the handler; after cleanup() the handler is
     * null and the message is dropped.
     */
    private BroadcastReceiver onTraceCompleteReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (traceHandler != null) {
                TraceCompleteMessage tcm = Objects.requireNonNull(intent.getExtras()).getParcelable("message");
                traceHandler.receive(tcm);
            }
        }
    };

    protected View.OnClickListener onCancel = view -> cancel();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        handler = new Handler();

        // Keyed by this class's canonical name; cleanup() releases the same key, so the two must
        // stay matched.
        comm = Communication.getInstance(getClass().getCanonicalName());

        super.onCreate(savedInstanceState);
        Timber.d("onCreate (" + hashCode() + ")");
        // The instance survives configuration changes, so handler, firstRun and comm persist while
        // only the view is rebuilt.
        setRetainInstance(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Timber.d("onViewCreated (" + hashCode() + ")");

        // cleanup() nulls comm, so a view created after a finished trace fetches the instance
        // again.
        if (comm == null) {
            Timber.w("comm == null?");
            comm = Communication.getInstance(getClass().getCanonicalName());
        }

        // traceServer() may run before the view exists, in which case startServerTrace does
        // nothing; the trace is then started here instead.
        if (traceHandler != null && firstRun) {
            firstRun = false;
            startServerTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("onCreateView (" + hashCode() + ")");

        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.process_indefinite, container, false);
        processStatus = view.findViewById(R.id.process_indefinite_status);
        processCancel = view.findViewById(R.id.process_indefinite_cancel);
        processCancel.setVisibility(View.VISIBLE);
        processCancel.setOnClickListener(onCancel);
        TooltipCompat.setTooltipText(processCancel, requireContext().getString(R.string.cancel));
        return view;
    }

    @Override
    public void onDestroyView() {
        Timber.d("onDestroyView (" + hashCode() + ")");

        // Nulled so startServerTrace and the trace callbacks can tell that the view is gone.
        view = null;
        processStatus = null;
        processCancel = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy () {
        Timber.d("onDestroy (" + hashCode() + ")");

        // Cancelling a running handler calls back traceCancelled(); with the view already
        // destroyed, that callback runs cleanup() itself, so it is not repeated here.
        if (traceHandler != null && traceHandler.isRunning()) {
            // onDestroy() may be called while the trace is running
            traceHandler.cancel();
        } else {
            cleanup();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Timber.d("onDetach (" + hashCode() + ")");
        super.onDetach();
    }

    protected void registerReceivers() {
        // Both receivers stay registered only from startServerTrace until cleanup().
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(requireContext());

        IntentFilter iFilter = new IntentFilter(TraceCompleteMessage.class.getCanonicalName());
        lbm.registerReceiver(onTraceCompleteReceived, iFilter);

        IntentFilter secFilter = new IntentFilter("SECURITY_KEY_EXCHANGE");
        secFilter.addAction("SECURITY_KEY_EXCHANGE_NOT_NECESSARY");
        lbm.registerReceiver(onSecurityStatus, secFilter);
    }

    protected void unregisterReceivers() {
        // requireContext() throws IllegalStateException once the fragment is detached; that is
        // caught and logged instead of propagating.
        try {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(requireContext());
            lbm.unregisterReceiver(onTraceCompleteReceived);
            lbm.unregisterReceiver(onSecurityStatus);
        } catch (IllegalStateException e) {
            // Fragment not attached to an Activity
            Timber.e(e, "Could not unregister receivers");
        }
    }

    private TraceListFragment getTraceListFragment() {
        // Looked up by tag on each call and may be null, which every caller checks.
        return (TraceListFragment) ((SmartexpActivity) requireActivity()).getFragment("trace_list_fragment");
    }

    void traceServer() {
        Device accessedDevice = SmartApp.instance().getAccessedDevice();
        // An existing handler is reused, so repeated calls restart the same trace instead of
        // building a new one. With no accessed device, no handler is made and startServerTrace
        // does nothing.
        if (traceHandler == null && accessedDevice != null) {
            int src = appPrefs.getValue().getMyAddress();
            int dst = accessedDevice.getId();
            traceHandler = new TraceHandler(src, dst, this);
        }
        startServerTrace();
    }

    public void cancel() {
        Timber.d("cancel trace");
        // With no running trace the panel is closed at once through endTrace(); otherwise the
        // handler's cancel() calls back traceCancelled(), which ends it.
        if (traceHandler != null && traceHandler.isRunning()) {
            traceHandler.cancel();
        } else {
            endTrace();
        }
    }

    private void startServerTrace() {
        Device myDevice = SmartApp.instance().getAccessedDevice();
        // All three must be present; a missing view defers the start to onViewCreated. The trace
        // itself begins only when the key-exchange broadcast reaches onSecurityStatus.
        if (view != null && traceHandler != null && myDevice != null) {
            Timber.d("start trace");
            firstRun = false;
            processStatus.setText(R.string.tracing);

            // Registered before the key exchange is started, so its result broadcast is not
            // missed.
            registerReceivers();

            // keep track of trace state
            TraceListFragment tracelistfrag = getTraceListFragment();
            if (tracelistfrag != null)
                tracelistfrag.traceStarted();

            // start trace on server side
            if (comm != null)
                comm.startKeyExchange((int) myDevice.getId(), TraceConst.AMID_TRACE);
        }
    }

    private void cleanup() {
        // With the handler gone, later broadcasts are ignored and isDone() reports true.
        traceHandler = null;
        unregisterReceivers();
        Communication.releaseInstance(getClass().getCanonicalName());
        comm = null;
    }

    // IActiveMessageSend interface
    @Override
    public void send(ActiveMessage msg) {
        if (comm != null) {
            comm.writeMessage(msg);
        }
    }

    // ITimer interface
    @Override
    public void startTimer(int msec, Runnable task) {
        // Runs TraceHandler's retry task on the thread that created handler in onCreate.
        handler.postDelayed(task, msec);
    }

    @Override
    public void stopTimer(Runnable task) {
        handler.removeCallbacks(task);
    }

    // ITraceHandlerCallback interface
    @Override
    public void traceUpdate(int sent, int received, List<TraceListItem> traceItems) {
        TraceListFragment tracelistfrag = getTraceListFragment();
        if (tracelistfrag != null)
            tracelistfrag.traceReceived(sent, received, traceItems);
    }

    @Override
    public void traceFailed() {
        // processStatus is null once the view is destroyed; then only cleanup runs and the
        // fragment is not scheduled for removal.
        if (processStatus != null) {
            processStatus.setText(R.string.trace_failed);

            // update ui
            TraceListFragment tracefrag = getTraceListFragment();
            if (tracefrag != null)
                tracefrag.traceFailed();

            endTrace();
        } else {
            // view already destroyed
            cleanup();
        }
    }

    @Override
    public void traceCancelled() {
        if (processStatus != null) {
            processStatus.setText(R.string.trace_cancelled);

            // update ui
            TraceListFragment tracefrag = getTraceListFragment();
            if (tracefrag != null)
                tracefrag.traceDone();

            endTrace();
        } else {
            // view already destroyed
            cleanup();
        }
    }

    private void endTrace() {
        // keep the status text visible briefly before removing the fragment
        cleanup();
        // The 1000 ms delay keeps the final status text visible before the status fragment manager
        // removes this fragment. cleanup() does not clear handler, so this post still runs.
        handler.postDelayed(() ->
            SmartApp.instance().statusFragManager.removeFragment(TraceFragment.this), 1000);
    }

    @Override
    public boolean isDone() {
        // A trace that never started, was cancelled or failed all count as done.
        return traceHandler == null || !traceHandler.isRunning();
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public boolean isLowPriority() {
        return false;
    }

    @Override
    public boolean remainHidden() {
        return false;
    }
}
