/*
 * Drives a request/response exchange with one remote node (dst) through the callback's message
 * channel, in one of three modes fixed at construction: load the whole parameter list and then
 * each parameter's info, fetch the info of one parameter, or write one parameter. start() picks
 * the mode and moves the state machine out of IDLE, and the receive overloads advance it as
 * replies arrive. They ignore any reply whose src is not dst or that does not fit the current
 * state. Two timers run side by side: retryTimeout re-sends the pending request, while
 * requestTimeout gives up, marks the handler FAILED and tells the callback. Results, progress
 * percentages, cancellation and timeouts all go out through IConfParamHandlerCallback.
 */
package com.lorvinex.confparam;

import com.lorvinex.confparam.message.AckSetParamMessage;
import com.lorvinex.confparam.message.BBInfoMessage;
import com.lorvinex.confparam.message.ConfListMessage;
import com.lorvinex.confparam.message.ParamInfoMessage;
import com.lorvinex.confparam.message.ReqBBMessage;
import com.lorvinex.confparam.message.ReqConfListMessage;
import com.lorvinex.confparam.message.ReqParamByIdMessage;
import com.lorvinex.confparam.message.SetBBMessage;
import com.lorvinex.confparam.param.ConfParam;
import com.lorvinex.message.IActiveMessageSend;
import com.lorvinex.smartexp.ITimer;
import com.lorvinex.smartexp.SmartApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

public class ConfParamHandler {
    private static final int CP_REQ_TIMEOUT = 11000; // request timeout before notify UI
    private static final int CP_RETRY_LIST_REQ_TIMEOUT = 5000; // retry timeout for request list
    private static final int CP_RETRY_INFO_REQ_TIMEOUT = 5000; // retry timeout for request Info
    private static final int CP_RETRY_SET_INFO_TIMEOUT = 5000; // retry timeout for set Info
    private static final int CP_SET_TIMEOUT = 11000; // set timeout before notify UI

    /**
     * Only REQ_LIST, REQ_INFO and SET_INFO count as running; in IDLE and FAILED the receivers and
     * timer runnables do nothing.
     */
    private static final int CPH_STATE_IDLE = 0;
    private static final int CPH_STATE_REQ_LIST = 1;
    private static final int CPH_STATE_REQ_INFO = 2;
    private static final int CPH_STATE_SET_INFO = 3;
    private static final int CPH_STATE_FAILED = 4;

    protected final int src;
    protected final int dst;
    protected int state = CPH_STATE_IDLE;
    private IConfParamHandlerCallback confParamCallback;
    /**
     * Progress denominator for list mode, set to twice the param count once the list is complete,
     * because each param is taken through two request kinds (param info, then black box info).
     */
    private int totalParamInfoRequests;

    /**
     * Both stay null until the first list reply: totalParamsCount latches that reply's totalCount,
     * and paramsCount counts the distinct ids added since; start() resets them so a rerun begins
     * fresh.
     */
    private Integer paramsCount;
    private Integer totalParamsCount;
    public List<ConfParam> params;

    /**
     * At most one of these is non-null, and which one (or neither) decides the mode that start()
     * runs.
     */
    final ConfParam setParam;
    final ConfParam getParam;

    private static String stateStr(int state) {
        switch (state) {
            case CPH_STATE_IDLE:
                return "CPH_STATE_IDLE";
            case CPH_STATE_REQ_LIST:
                return "CPH_STATE_REQ_LIST";
            case CPH_STATE_REQ_INFO:
                return "CPH_STATE_REQ_INFO";
            case CPH_STATE_SET_INFO:
                return "CPH_STATE_SET_INFO";
            case CPH_STATE_FAILED:
                return "CPH_STATE_FAILED";
            default:
                return "illegal state!";
        }
    }

    /**
     * List mode: both single-param fields are null, so start() loads the whole list.
     */
    ConfParamHandler(int src, int dst, IConfParamHandlerCallback confParamCallback) {
        this.confParamCallback = confParamCallback;
        this.src = src;
        this.dst = dst;
        setParam = null;
        getParam = null;
        totalParamInfoRequests = 0;
    }

    /**
     * Single-param mode: set decides whether param is written (setParam) or only read (getParam).
     */
    ConfParamHandler(int src, int dst, boolean set, ConfParam param, IConfParamHandlerCallback confParamCallback) {
        this.confParamCallback = confParamCallback;
        this.src = src;
        this.dst = dst;
        if (set) {
            setParam = param;
            getParam = null;
        } else {
            setParam = null;
            getParam = param;
        }
        totalParamInfoRequests = 0;
    }

    /**
     * Only from IDLE does this pick a mode and send the first request; from any other state it
     * defers to resume(), which re-sends only for the three request states, so a FAILED handler
     * stays failed.
     */
    public void start() {
        if (state == CPH_STATE_IDLE) {
            if (setParam != null) {
                setState(CPH_STATE_SET_INFO, "start()");
                setParamInfo();
                confParamCallback.startTimer(CP_SET_TIMEOUT, requestTimeout);
            } else if (getParam != null) {
                setState(CPH_STATE_REQ_INFO, "start()");
                requestInfo();
                confParamCallback.startTimer(CP_REQ_TIMEOUT, requestTimeout);
            } else {
                setState(CPH_STATE_REQ_LIST, "start()");
                totalParamsCount = null;
                paramsCount = null;
                params = null;
                requestList();
                confParamCallback.startTimer(CP_REQ_TIMEOUT, requestTimeout);
            }
        } else {
            resume();
        }
    }

    /**
     * Stops both timers but keeps the state, so a later start() resumes the same step through
     * resume().
     */
    public void pause() {
        if ((state == CPH_STATE_REQ_LIST) ||
                (state == CPH_STATE_REQ_INFO) ||
                (state == CPH_STATE_SET_INFO)) {
            stopAllTimers();
        }
    }

    /**
     * Re-sends the request the current state is waiting on and re-arms the overall timeout; in
     * list mode the params already collected are kept, and ids that arrive again are skipped.
     */
    private void resume() {
        if (state == CPH_STATE_REQ_LIST) {
            requestList();
            confParamCallback.startTimer(CP_REQ_TIMEOUT, requestTimeout);
        } else if (state == CPH_STATE_REQ_INFO) {
            requestInfo();
            confParamCallback.startTimer(CP_REQ_TIMEOUT, requestTimeout);
        } else if (state == CPH_STATE_SET_INFO) {
            setParamInfo();
            confParamCallback.startTimer(CP_REQ_TIMEOUT, requestTimeout);
        }
    }

    /**
     * Reports cancellation only when a request was actually running; while idle or failed this
     * does nothing.
     */
    public void cancel() {
        if ((state == CPH_STATE_REQ_LIST) ||
                (state == CPH_STATE_REQ_INFO) ||
                (state == CPH_STATE_SET_INFO)) {
            setState(CPH_STATE_IDLE, "cancel()");
            stopAllTimers();
            confParamCallback.requestCancelled();
        }
    }

    /**
     * Unlike cancel(), this sends no notification to the callback.
     */
    public void fail() {
        if ((state == CPH_STATE_REQ_LIST) ||
                (state == CPH_STATE_REQ_INFO) ||
                (state == CPH_STATE_SET_INFO)) {
            setState(CPH_STATE_FAILED, "fail()");
            stopAllTimers();
        }
    }

    public boolean isRunning() {
        return (state == CPH_STATE_REQ_LIST) ||
                (state == CPH_STATE_REQ_INFO) ||
                (state == CPH_STATE_SET_INFO);
    }

    private void setState(int s, String caller) {
        Timber.d(caller + " state " + stateStr(state) + "->" + stateStr(s));
        state = s;
    }

    /**
     * Both timers are stopped together, so neither a late retry nor a late timeout acts after the
     * step that stopped them.
     */
    private void stopAllTimers() {
        confParamCallback.stopTimer(retryTimeout);
        confParamCallback.stopTimer(requestTimeout);
    }

    private void requestList() {
        confParamCallback.send(new ReqConfListMessage(src, dst));
        confParamCallback.startTimer(CP_RETRY_LIST_REQ_TIMEOUT, retryTimeout);
    }

    /**
     * Picks the next request from the param's completeness: 0 asks for the basic param info and 1
     * for its black box info. Any other value means the param needs nothing more, and false is
     * returned without sending anything or arming a timer.
     */
    private boolean sendRequestInfo(ConfParam confParam) {
        switch (confParam.getCompleteness()) {
            case 0: // request param info
                confParamCallback.send(new ReqParamByIdMessage(src, dst, confParam.getId()));
                break;
            case 1: // request black box info
                confParamCallback.send(new ReqBBMessage(src, dst, confParam.getId()));
                break;
            default:
                return false;
        }

        // Each request sent re-arms the overall timeout as well as the retry, so a slow but
        // progressing list load does not fail.
        confParamCallback.startTimer(CP_RETRY_INFO_REQ_TIMEOUT, retryTimeout);
        confParamCallback.startTimer(CP_REQ_TIMEOUT, requestTimeout);
        return true;
    }

    /**
     * Sends at most one request per call, and the receivers call it again after each reply. In
     * list mode the request goes to the first param, in list order, that still needs info. When
     * none is left, or the single getParam is complete, the code falls through, goes IDLE and
     * delivers the result. Example: A has completeness 2 and B has 0, so A is skipped, B's
     * ReqParamById is sent and the method returns.
     */
    private void requestInfo() {
        if (getParam == null) {
            for (ConfParam confParam : params) {
                if (sendRequestInfo(confParam)) {
                    return;
                }
            }
        } else {
            if (sendRequestInfo(getParam)) {
                return;
            }
        }

        setState(CPH_STATE_IDLE, "requestInfo()");
        if (getParam != null) {
            confParamCallback.paramReceived(getParam);
        } else {
            confParamCallback.paramsReceived(params);
        }
    }

    /**
     * A black box param may need several SetBB messages, and all of them are sent at once. A null
     * list sends nothing but still arms the retry, and each retry sends the whole set again.
     */
    private void setParamInfo() {
        if (setParam == null) {
            return;
        }

        if (setParam.isBBType()) {
            List<SetBBMessage> l = setParam.generateSetBBMessages(src, dst);
            if (l != null) {
                for (SetBBMessage message : l) {
                    confParamCallback.send(message);
                }
            }
        } else {
            confParamCallback.send(setParam.generateSetParamMessage(src, dst));
        }
        confParamCallback.startTimer(CP_RETRY_SET_INFO_TIMEOUT, retryTimeout);
    }

    /* Message receivers */
    public void receive(ConfListMessage msg) {
        SmartApp.instance().setAccessedDeviceLastContact(msg);
        if (msg.src != dst) {
            return;
        }

        // Outside list loading the reply only updates the last-contact record above.
        if (state == CPH_STATE_REQ_LIST) {
            stopAllTimers();

            // The first reply fixes the expected total; the totalCount of later replies is not
            // read.
            if (totalParamsCount == null) {
                totalParamsCount = msg.totalCount;
                paramsCount = 0;
                Timber.i("total params count: %s", totalParamsCount);
            }

            if (params == null) {
                params = new ArrayList<>(totalParamsCount);
            }

            // add only params whose id is not in the list yet
            nextItem:
            for (ConfListMessage.ConfItem item : msg.list) {
                // Walks the collected params until one has the item's id. If the iterator runs out
                // first, the item is new: it is created, appended and counted, and continue
                // nextItem moves to the next item. A repeated id therefore leaves both the list
                // and paramsCount unchanged.
                Iterator<ConfParam> iterator = params.iterator();

                ConfParam existParam;
                do {
                    if (!iterator.hasNext()) {
                        ConfParam confParam = ConfParamFactory.createConfParam(item.id, item.seq, item.dataType);
                        params.add(confParam);
                        Timber.v("added param seq_no: " + confParam.getSeqNo() + " id: " + confParam.getId() + " type: " + confParam.getType() + " counted: " + params.size());
                        paramsCount = paramsCount + 1;
                        continue nextItem;
                    }

                    existParam = iterator.next();
                } while (item.id != existParam.getId());
            }

            // Integer objects are compared with equals. On completion the state switches to
            // REQ_INFO and the first per-param request goes out at once.
            if (totalParamsCount.equals(paramsCount)) { // step 2 - request info for each param
                setState(CPH_STATE_REQ_INFO, "receive");
                stopAllTimers();
                confParamCallback.listLoaded();
                totalParamInfoRequests = params.size() * 2;
                requestInfo();
            } else {
                // Example: 30 of 120 params collected gives 30*100/120 = 25 percent; integer
                // division rounds down.
                confParamCallback.requestListProgress(paramsCount * 100 / totalParamsCount);
                confParamCallback.startTimer(CP_RETRY_LIST_REQ_TIMEOUT, retryTimeout);
                confParamCallback.startTimer(CP_REQ_TIMEOUT, requestTimeout);
            }
        }
    }

    /**
     * Sums the completeness of every param. Example: 4 params (denominator 8) with completeness 2,
     * 2, 1 and 0 give 5*100/8 = 62 percent.
     */
    private int calcPercent() {
        int a = 0;
        for (ConfParam param : params) {
            a += param.getCompleteness();
        }

        return a * 100 / totalParamInfoRequests;
    }

    public void receive(ParamInfoMessage msg) {
        if (msg.src != dst) {
            return;
        }

        if (state == CPH_STATE_REQ_INFO) { // request param info
            stopAllTimers();
            if (getParam == null) {
                // In list mode a reply is applied only to the param whose id, seq and type all
                // match it.
                for (ConfParam confParam : params) {
                    if (confParam.getId() == msg.id &&
                            confParam.getSeqNo() == msg.seq &&
                            confParam.getType() == msg.dataType) {
                        confParam.setInfo(msg.defValue, msg.minValue, msg.maxValue, msg.value, msg.storeType);
                        break;
                    }
                }

                confParamCallback.requestItemsProgress(calcPercent());

            } else {
                // In single mode only the id must match; seq and type are taken from the reply.
                if (getParam.getId() == msg.id) {
                    getParam.setSeqNo(msg.seq);
                    getParam.setType(msg.dataType);
                    getParam.setInfo(msg.defValue, msg.minValue, msg.maxValue, msg.value, msg.storeType);
                }

                // Completeness 0, 1 or 2 maps to 0, 50 or 100 percent.
                confParamCallback.requestItemsProgress(getParam.getCompleteness() * 50);
            }

            // Runs even when no param matched, so the same pending request is sent again at once.
            requestInfo();
        }
    }

    public void receive(BBInfoMessage msg) {
        boolean foundParam = false;

        if (msg.src != dst) {
            return;
        }

        if (state == CPH_STATE_REQ_INFO) { // request black box info
            if (getParam == null) {
                for (ConfParam confParam : params) {
                    if (confParam.getId() == msg.id) {
                        foundParam = confParam.addBBInfo(msg.totalLength, msg.fragMaxSize, msg.offset, msg.fragment);
                        break;
                    }
                }

                // Progress is reported for every black box reply from dst, even one that addBBInfo
                // did not take.
                confParamCallback.requestItemsProgress(calcPercent());
            } else {
                if (getParam.getId() == msg.id) {
                    foundParam = getParam.addBBInfo(msg.totalLength, msg.fragMaxSize, msg.offset, msg.fragment);
                }

                confParamCallback.requestItemsProgress(getParam.getCompleteness() * 50);
            }

            // The next request is issued only when addBBInfo reports that the fragment was taken;
            // otherwise the running timers stay armed.
            if (foundParam) {
                stopAllTimers();
                requestInfo();
            }
        }
    }

    /**
     * Any ack from dst in SET_INFO completes the write; the ack's content is not checked.
     */
    public void receive(AckSetParamMessage msg) {
        SmartApp.instance().setAccessedDeviceLastContact(msg);
        if (msg.src != dst) {
            return;
        }

        if (state == CPH_STATE_SET_INFO) { // set param info
            stopAllTimers();
            setState(CPH_STATE_IDLE, "receive()");
            confParamCallback.paramSet(setParam);
        }
    }

    /**
     * All three request states fail the same way; only the retry timer needs stopping, because
     * this timer has just fired.
     */
    private final Runnable requestTimeout = new Runnable() {
        @Override
        public void run() {
            if (state == CPH_STATE_REQ_LIST) {
                setState(CPH_STATE_FAILED, "requestTimeout");
                confParamCallback.stopTimer(retryTimeout);
                confParamCallback.requestTimeout();
            } else if (state == CPH_STATE_REQ_INFO) {
                setState(CPH_STATE_FAILED, "requestTimeout");
                confParamCallback.stopTimer(retryTimeout);
                confParamCallback.requestTimeout();
            } else if (state == CPH_STATE_SET_INFO) {
                setState(CPH_STATE_FAILED, "requestTimeout");
                confParamCallback.stopTimer(retryTimeout);
                confParamCallback.requestTimeout();
            }
        }
    };
    /**
     * Re-sends the current step's request; in REQ_INFO, requestInfo may instead find everything
     * complete and finish.
     */
    private final Runnable retryTimeout = () -> {
        if (state == CPH_STATE_REQ_LIST) {
            requestList();
        } else if (state == CPH_STATE_REQ_INFO) {
            requestInfo();
        } else if (state == CPH_STATE_SET_INFO) {
            setParamInfo();
        }
    };

    /**
     * Combines message sending and timer control with the UI-side notifications the handler emits.
     */
    public interface IConfParamHandlerCallback extends IActiveMessageSend, ITimer {
        void listLoaded();

        void requestTimeout();

        void requestCancelled();

        void paramsReceived(List<ConfParam> params);

        void paramReceived(ConfParam param);

        void paramSet(ConfParam param);

        void requestListProgress(int percent);

        void requestItemsProgress(int percent);
    }
}
