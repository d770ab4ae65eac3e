/*
 * Drives one repeating route trace from a source address to a destination and turns each
 * trace-complete reply into a list of device and link rows. start() moves the handler from idle to
 * active, resets the statistics and sends a StartTraceMessage. While the handler is active, a
 * one-second retry timer sends a fresh request with a new trace id each time it fires. receive()
 * filters replies by sender, state and already-seen trace id, counts successes and builds the row
 * list, which goes to the callback together with the sent and received counts. Sending, timers and
 * UI reporting are all delegated to the ITraceHandlerCallback given to the constructor.
 */
package com.lorvinex.trace;

import com.lorvinex.message.IActiveMessageSend;
import com.lorvinex.smartexp.ITimer;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.trace.message.RouteEntry;
import com.lorvinex.trace.message.StartTraceMessage;
import com.lorvinex.trace.message.TraceCompleteMessage;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import timber.log.Timber;

public class TraceHandler {

    /**
     * Delay in milliseconds before the next StartTraceMessage is sent while the trace is active.
     */
    private static final int TRC_RETRY_TIMEOUT = 1 * 1000;

    // trace handler stati
    private static final int TRC_STATE_IDLE = 0;
    private static final int TRC_STATE_ACTIVE = 1;
    private static final int TRC_STATE_FAILED = 2;

    /**
     * Once FAILED, start() only calls resume(), which ignores non-active states, so a failed
     * handler never restarts.
     */
    protected int state = TRC_STATE_IDLE;
    protected final int src;
    protected final int dst;

    // statistics
    protected int sent = 0;
    protected int received = 0;

    private int nextTraceId = 0;
    /**
     * Trace ids already handled by receive(), newest first and capped at 255, so a repeated reply
     * for the same id is ignored.
     */
    private LinkedList<Integer> receivedTraceId = new LinkedList<>();

    private static String stateStr(int state) {
        switch (state) {
            case TRC_STATE_IDLE: return "TRC_STATE_IDLE";
            case TRC_STATE_ACTIVE: return "TRC_STATE_ACTIVE";
            case TRC_STATE_FAILED: return "TRC_STATE_FAILED";
        }
        return "illegal state!";
    }

    // handler callbacks
    public interface ITraceHandlerCallback extends IActiveMessageSend, ITimer {
        void traceUpdate(int sent, int received, List<TraceListItem> traceItems);
        void traceFailed();
        void traceCancelled();
    }

    // handler callbacks
    private ITraceHandlerCallback traceHandlerCallback;

    TraceHandler(int src, int dst, ITraceHandlerCallback traceHandlerCallback) {
        this.traceHandlerCallback = traceHandlerCallback;
        this.src = src;
        this.dst = dst;
    }

    /**
     * In ACTIVE state this acts as a resume, which is how a completed key exchange restarts a
     * paused trace.
     */
    public void start() {
        if (state == TRC_STATE_IDLE) {
            setState(TRC_STATE_ACTIVE, "start()");
            sent = 0;
            received = 0;
            nextTraceId = 0;
            receivedTraceId.clear();
            startTrace();
        } else {
            resume();
        }
    }

    /**
     * Only stops the retry timer. The state stays ACTIVE, so a later start() resends a request and
     * rearms the timer.
     */
    public void pause() {
        if (state == TRC_STATE_ACTIVE) {
            stopAllTimers();
        }
    }

    private void resume() {
        if (state == TRC_STATE_ACTIVE) {
            startTrace();
        }
    }

    /**
     * Cancel button pressed
     */
    public void cancel() {
        // The state changes before traceCancelled() is called back, so the callback already sees
        // isRunning() as false.
        if (state == TRC_STATE_ACTIVE) {
            setState(TRC_STATE_IDLE, "cancel()");
            stopAllTimers();
            traceHandlerCallback.traceCancelled();
        }
    }

    /**
     * Connection or key-exchange failed
     */
    public void fail() {
        if (state == TRC_STATE_ACTIVE) {
            setState(TRC_STATE_FAILED, "fail()");
            stopAllTimers();
            traceHandlerCallback.traceFailed();
        }
    }

    public boolean isRunning() {
        return state == TRC_STATE_ACTIVE;
    }

    private void setState(int newState, String tag) {
        Timber.d(tag + " state " + stateStr(state) + "->" + stateStr(newState));
        state = newState;
    }

    private void stopAllTimers() {
        traceHandlerCallback.stopTimer(retryTimeout);
    }

    /**
     * Rearms itself through startTrace(), so requests repeat every second until the state leaves
     * ACTIVE or the timer is stopped.
     */
    private final Runnable retryTimeout = () -> {
        if (state == TRC_STATE_ACTIVE) {
            startTrace();
        }
    };

    /**
     * Example: id 0xfffe is followed by (0xfffe + 1) % 0xffff = 0, so ids cycle through 0..0xfffe,
     * and the first request after start() uses 1. The null item list only refreshes the counters.
     */
    private void startTrace() {
        sent++;
        this.nextTraceId = (this.nextTraceId + 1) % 0xffff;
        this.traceHandlerCallback.send(new StartTraceMessage(src, dst, nextTraceId, 0));
        this.traceHandlerCallback.startTimer(TRC_RETRY_TIMEOUT, retryTimeout);
        this.traceHandlerCallback.traceUpdate(this.sent, this.received, null);
    }

    public void receive(TraceCompleteMessage traceComplete) {
        // Updated for every reply, before any of the filtering below.
        SmartApp.instance().setAccessedDeviceLastContact(traceComplete);
        if (traceComplete.src == dst && state == TRC_STATE_ACTIVE) {
            // ignore trace ids that were already processed
            if (!receivedTraceId.contains(traceComplete.traceId)) {
                // Replies beyond the number of requests sent are not processed, so received never
                // exceeds sent. Replies carrying an error are still shown but not counted.
                if (sent > received) {
                    if (traceComplete.error == TraceConst.TRC_SUCCESS) {
                        received++;
                    }
                    // Keep track so we don't process duplicate messages
                    receivedTraceId.addFirst(traceComplete.traceId);
                    if (receivedTraceId.size() > 255) {
                        receivedTraceId.removeLast();
                    }

                    // store the link structure in a list that is accessible in a listview
                    int n = traceComplete.routeEntries.size();

                    ArrayList<TraceListItem> traceItems = new ArrayList<>(1+2*n);
                    // source device (item type 0 = device)
                    if (n > 0) {
                        RouteEntry routeEntryI = traceComplete.routeEntries.get(0);
                        TraceListItem trl = new TraceListItem(0, 0);
                        trl.deviceType = routeEntryI.deviceType;
                        trl.addr = routeEntryI.sourceAddr;
                        traceItems.add(trl);
                    } else {
                        // no route entries: use the accessed device as first device
                        TraceListItem trl = new TraceListItem(0, 0);
                        trl.deviceType = SmartApp.instance().getAccessedDevice().getType();
                        trl.addr = SmartApp.instance().getAccessedDevice().getId();
                        traceItems.add(trl);
                    }

                    // existing link / dest device on the outbound half of the route
                    int j = 1;
                    // Outbound half: for i = 1..n/2, entries i-1 and i give a link row carrying
                    // entry i-1's RSSI/LQI as the from values, then a device row for entry i. With
                    // n = 4 this yields device e0, link, device e1, link, device e2 at indices 0
                    // to 4.
                    for (int i = 1; i < n/2+1; i++) {
                        RouteEntry routeEntryI = traceComplete.routeEntries.get(i-1);
                        RouteEntry routeEntryI1 = traceComplete.routeEntries.get(i);

                        // no link element between device types 6 and 8 (either order)
                        if ((routeEntryI.deviceType == 6 && routeEntryI1.deviceType == 8) ||
                                (routeEntryI.deviceType == 8 && routeEntryI1.deviceType == 6)) {
                            // skip the link element
                        } else {
                            // item type 1 = existing link
                            TraceListItem trl = new TraceListItem(1, j++);
                            trl.fromRssi = routeEntryI.rssi;
                            trl.fromLqi = routeEntryI.lqi;
                            traceItems.add(trl);
                        }
                        TraceListItem trl = new TraceListItem(0, j++);
                        trl.deviceType = routeEntryI1.deviceType;
                        trl.addr = routeEntryI1.sourceAddr;
                        traceItems.add(trl);
                    }

                    // return half of the route fills in the link strength towards the source
                    int pos = traceItems.size()-2;
                    // Continuing the n = 4 example: i = 3 pairs e2 with e3 and writes e2's values
                    // into row 3, and pos becomes 1; i = 4 pairs e3 with e0 through i % n and
                    // writes e3's values into row 1. With n = 0 neither loop runs, so i % n is
                    // never evaluated.
                    for (int i = n/2+1; i < n+1; i++) {
                        try {
                            RouteEntry routeEntryI = traceComplete.routeEntries.get(i - 1);
                            // wrap around to the first entry for the last element
                            RouteEntry routeEntryI1 = traceComplete.routeEntries.get(i % n);
                            TraceListItem trl = traceItems.get(pos);
                            if (!((routeEntryI.deviceType == 6 && routeEntryI1.deviceType == 8) || (routeEntryI.deviceType == 8
                                    && routeEntryI1.deviceType == 6))) {
                                // step back over 1x link + 1x device
                                pos -= 2;
                                trl.toRssi = routeEntryI.rssi;
                                trl.toLqi = routeEntryI.lqi;
                            } else {
                                // A 6/8 pair has no link row, so pos steps back one row only, and
                                // never below 0.
                                if (pos > 0)
                                    pos--; // no link element between device types 6 and 8
                            }
                        } catch (ArrayIndexOutOfBoundsException e) {
                            // Logs n, i and the current pos (under the key j) to Crashlytics, then
                            // continues with the next return entry, so the rows already built are
                            // still sent.
                            FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();
                            fc.log("E/TAG: Tracehandler: n="+n+" i="+i+" j="+pos);
                            fc.setCustomKey("n", n);
                            fc.setCustomKey("i", i);
                            fc.setCustomKey("j", pos);
                            fc.recordException(e);
                        }
                    }
                    // The two error rows take the next sequence numbers after the last outbound
                    // row, j and j + 1.
                    if (traceComplete.error != TraceConst.TRC_SUCCESS) {
                        // trace completed with error: missing link (type 2) and error (type 3)
                        TraceListItem traceStopMissingLinkTrl = new TraceListItem(2, j);
                        traceItems.add(traceStopMissingLinkTrl);
                        TraceListItem traceStopErrorTrl = new TraceListItem(3, j + 1);
                        traceStopErrorTrl.traceResult = (int) traceComplete.error;
                        traceItems.add(traceStopErrorTrl);
                    }
                    // Sent even when the reply reported an error, so the route up to the failure
                    // is still shown.
                    traceHandlerCallback.traceUpdate(sent, received, traceItems);
                } // else Server re-sending trace-completed message for outstanding retries
            } // else trace-completed for duplicate message
        } // else invalid device addr in Trace-complete-message
    }
}
