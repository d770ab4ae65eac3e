/*
 * Asks a remote device to take a picture and waits for the reply that starts the download, as a
 * small state machine. start() moves IDLE to REQUESTING and sends the first request. A retry timer
 * resends it, and a 31 s timeout moves it to FAILED and calls back. A valid reply from the target
 * device, or cancel(), returns it to IDLE. Sending and all timers go through the callback, which
 * is also told of each outcome. pause() and resume() only stop and restart the timers; the state
 * stays REQUESTING.
 */
package com.lorvinex.image;

import com.lorvinex.alarm.message.AlarmMessage;
import com.lorvinex.alarm.message.AlarmV3Message;
import com.lorvinex.image.message.CameraShootDoneMessage;
import com.lorvinex.image.message.CameraShootMessage;
import com.lorvinex.image.message.ReqCameraPicMessage;
import com.lorvinex.message.IActiveMessageSend;
import com.lorvinex.smartexp.ITimer;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.smartexp.device.Device;

import timber.log.Timber;

public class ImageRequester {
    /**
     * Resend intervals for the two request kinds. IR_REQ_TIMEOUT bounds the whole request and also
     * sets the fragment's progress countdown.
     */
    private static final int IR_NEW_RETRY_TIMEOUT = 10000;
    private static final int IR_OLD_RETRY_TIMEOUT = 5000;
    static final int IR_REQ_TIMEOUT = 31000;

    protected final int src;
    /**
     * Replies count only when their src equals dst.
     */
    protected final int dst;

    private static final int IR_STATE_IDLE = 0;
    private static final int IR_STATE_REQUESTING = 1;
    private static final int IR_STATE_FAILED = 2;

    protected int state = IR_STATE_IDLE;

    private ImageRequester.IImageRequesterCallback requesterCallback;

    /**
     * Each run sends again and reschedules itself through requestPicture, so retries repeat until
     * stopped. On the 5 s path, sends happen at 0, 5, ..., 30 s, seven in all, before the 31 s
     * timeout.
     */
    private final Runnable retryTimeout = this::requestPicture;

    private final Runnable requestTimeout = new Runnable() {
        @Override
        public void run() {
            // Acts only if still requesting, so a timeout that fires after a reply or cancel does
            // nothing. It stops the retry, since the timeout itself has already run.
            if (state == IR_STATE_REQUESTING) {
                state = IR_STATE_FAILED;
                requesterCallback.stopTimer(retryTimeout);
                requesterCallback.requestTimeout();
            }
        }
    };

    ImageRequester(int src, int dst, ImageRequester.IImageRequesterCallback callback) {
        requesterCallback = callback;
        this.src = src;
        this.dst = dst;
    }

    public void start() {
        // From IDLE this starts a fresh 31 s window. From any other state it defers to resume,
        // which acts only while REQUESTING and does nothing after a failure.
        switch (state) {
            case IR_STATE_IDLE:
                state = IR_STATE_REQUESTING;
                requestPicture();
                requesterCallback.startTimer(IR_REQ_TIMEOUT, requestTimeout);
                break;
            case IR_STATE_REQUESTING:
            case IR_STATE_FAILED:
            default:
                resume();
                break;
        }
    }

    /**
     * Pause the request process
     */
    public void pause() {
        switch (state) {
            case IR_STATE_IDLE:
            case IR_STATE_FAILED:
            default:
                break;
            case IR_STATE_REQUESTING:
                // The state stays REQUESTING, so a later start() resumes the request.
                stopAllTimers();
                break;
        }
    }

    /**
     * Resume the request process
     */
    private void resume() {
        switch (state) {
            case IR_STATE_IDLE:
            case IR_STATE_FAILED:
            default:
                break;
            case IR_STATE_REQUESTING:
                // Sends again at once and restarts the full 31 s window instead of continuing the
                // time left before the pause.
                requestPicture();
                requesterCallback.startTimer(IR_REQ_TIMEOUT, requestTimeout);
                break;
        }
    }

    /**
     * Cancel all timers and notify the callback
     */
    public void cancel() {
        // Only an active request is cancelled and reported through requestCancelled; idle or
        // failed requesters return silently.
        switch (state) {
            case IR_STATE_IDLE:
                break;
            case IR_STATE_REQUESTING:
                state = IR_STATE_IDLE;
                stopAllTimers();
                requesterCallback.requestCancelled();
                break;
            case IR_STATE_FAILED:
            default:
                break;
        }
    }

    /**
     * Stop requesting after the request itself had failed
     */
    public void fail() {
        // Unlike cancel and the timeout, this makes no callback, so the caller must report the
        // outcome.
        switch (state) {
            case IR_STATE_IDLE:
                break;
            case IR_STATE_REQUESTING:
                state = IR_STATE_FAILED;
                stopAllTimers();
                break;
            case IR_STATE_FAILED:
            default:
                break;
        }
    }

    boolean isRequesting() {
        return (state == IR_STATE_REQUESTING);
    }

    private void stopAllTimers() {
        requesterCallback.stopTimer(retryTimeout);
        requesterCallback.stopTimer(requestTimeout);
    }

    private void requestPicture() {
        // Request picture
        // devices with a Texas Ranger camera get a camera shoot message, others the older picture request
        Device accessedDevice = SmartApp.instance().getAccessedDevice();
        // Without an accessed device, nothing is sent and no retry is scheduled, so only the
        // overall timeout ends the request.
        if (accessedDevice != null) {
            // The accessed device's camera type picks both the message and the retry interval:
            // shoot messages every 10 s, older picture requests every 5 s.
            if (accessedDevice.hasTexasRangerCamera()) {

                requesterCallback.send(new CameraShootMessage(src, dst));
                requesterCallback.startTimer(IR_NEW_RETRY_TIMEOUT, retryTimeout);
            } else {
                requesterCallback.send(new ReqCameraPicMessage(src, dst));
                requesterCallback.startTimer(IR_OLD_RETRY_TIMEOUT, retryTimeout);
            }
        } else {
            Timber.e("device == null");
        }
    }

    public void receive(AlarmMessage alarmMsg) {
        // Last contact is recorded for every alarm, even from other senders. The request ends only
        // if the alarm comes from dst, has nonzero slotNr and picLen, and a request is active.
        SmartApp.instance().setAccessedDeviceLastContact(alarmMsg);
        if (alarmMsg.src == dst) {
            if ((alarmMsg.slotNr == 0) || (alarmMsg.picLen == 0)) {
                Timber.e("alarm msg.slotNr == 0 or msg.picLen == 0!");
            } else {
                switch (state) {
                    case IR_STATE_IDLE:
                    case IR_STATE_FAILED:
                    default:
                        break;
                    case IR_STATE_REQUESTING:
                        state = IR_STATE_IDLE;
                        stopAllTimers();
                        requesterCallback.alarmReceived(alarmMsg);
                        break;
                }
            }
        }
    }

    public void receive(AlarmV3Message alarmV3Msg) {
        SmartApp.instance().setAccessedDeviceLastContact(alarmV3Msg);
        if (alarmV3Msg.src == dst) {

            // A zero slotNr or picLen is logged and ignored, leaving the retries and timeout
            // running.
            if ((alarmV3Msg.slotNr == 0) || (alarmV3Msg.picLen == 0)) {
                Timber.e("alarm msg.slotNr == 0 or msg.picLen == 0!");
            } else {
                switch (state) {
                    case IR_STATE_IDLE:
                    case IR_STATE_FAILED:
                    default:
                        break;
                    case IR_STATE_REQUESTING:
                        state = IR_STATE_IDLE;
                        stopAllTimers();
                        requesterCallback.alarmReceived(alarmV3Msg);
                        break;
                }
            }
        }
    }

    public void receive(CameraShootDoneMessage cameraShootDoneMsg) {
        SmartApp.instance().setAccessedDeviceLastContact(cameraShootDoneMsg);
        if (cameraShootDoneMsg.src == dst) {
            // A nonzero error_code is logged and ignored, so the request keeps retrying until a
            // clean reply or the timeout.
            if (cameraShootDoneMsg.error_code != 0) {
                Timber.e("camera shoot error_code != 0!");
            } else {
                switch (state) {
                    case IR_STATE_IDLE:
                    case IR_STATE_FAILED:
                    default:
                        break;
                    case IR_STATE_REQUESTING:
                        state = IR_STATE_IDLE;
                        stopAllTimers();
                        requesterCallback.cameraShootDoneReceived(cameraShootDoneMsg);
                        break;
                }
            }
        }
    }

    /**
     * Besides the outcomes, the callback supplies message sending and delayed timers, so this
     * class needs no thread or link of its own.
     */
    public interface IImageRequesterCallback extends IActiveMessageSend, ITimer {
        void alarmReceived(AlarmMessage msg);

        void alarmReceived(AlarmV3Message msg);

        void cameraShootDoneReceived(CameraShootDoneMessage msg);

        void requestCancelled();

        void requestTimeout();
    }
}
