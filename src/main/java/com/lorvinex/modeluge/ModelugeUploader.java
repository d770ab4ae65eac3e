/*
 * Drives a firmware upload to one remote node as a state machine: query the target slot,
 * initialise it if its contents don't match the image, repeatedly ask which segments are missing
 * and stream them, then order reprogramming and confirm by reading back node info. Replies arrive
 * through the receive overloads, each of which ignores senders other than dst and replies that
 * don't fit the current state. Sending and timing both go through the callback. A shared retry
 * timer resends the current state's request via resume() until that state's budget, set in
 * setState, runs out and the machine falls back or fails.
 */
package com.lorvinex.modeluge;

import com.lorvinex.message.IActiveMessageSend;
import com.lorvinex.modeluge.Segment.SegmentState;
import com.lorvinex.modeluge.message.AckMessage;
import com.lorvinex.modeluge.message.ErrorMessage;
import com.lorvinex.modeluge.message.GetInfoMessage;
import com.lorvinex.modeluge.message.GetSlotInfoMessage;
import com.lorvinex.modeluge.message.InfoMessage;
import com.lorvinex.modeluge.message.InitSlotMessage;
import com.lorvinex.modeluge.message.MissingSegmentsListMessage;
import com.lorvinex.modeluge.message.MissingSegmentsListMessage.DataSpan;
import com.lorvinex.modeluge.message.ReprogramMessage;
import com.lorvinex.modeluge.message.ReqMissingSegListMessage;
import com.lorvinex.modeluge.message.SlotInfoMessage;
import com.lorvinex.modeluge.message.SuccessMessage;
import com.lorvinex.smartexp.ITimer;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.smartexp.device.Device;

import java.io.FileInputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

public class ModelugeUploader {
	/**
	 * All timeouts are in milliseconds and go to the callback's startTimer; of the two program
	 * timeouts, AMID_MODELUGE gets 30 s and any other type 20 s.
	 */
	private static final int INIT_TIMEOUT = 30 * 1000;
	private static final int PROGRAM_TIMEOUT = 30 * 1000;
	private static final int PROGRAM_CAM_TIMEOUT = 20 * 1000;
	/**
	 * Period of the table refresh that repeats while segments are being sent.
	 */
	private static final int UPDATE_TABLE_TIMEOUT = 300;
	/**
	 * Delay after the last missing segment goes out before the missing-segment list is requested
	 * again.
	 */
	private static final int GET_MISSING_SEG_TIMEOUT = 300;
	/**
	 * Starting gap between two segment sends; each ErrorMessage with code 5 adds 10 ms to the live
	 * value, and start() restores this default.
	 */
	private static final int SEND_MISSING_SEG_DEFAULT_TIMEOUT = 10;
    /**
     * Wait before a slot-info, init, missing-list or info request is resent.
     */
    private static final int PACKET_REPEATER_TIMEOUT = 7 * 1000;

    protected final int type;
	protected final int src;
	protected final int dst;
	/**
	 * Target slot on the node; camera-type uploads start at 1 and switch between 1 and 2 when the
	 * node refuses a slot with error code 6, other types stay at 0.
	 */
	protected short slotNo;

	protected final FirmwareImage fwImage;
	protected ModelugeState state = ModelugeState.IDLE;
	/**
	 * retries counts timeouts in the current state and totalRetries is that state's budget;
	 * setState resets the first and sets the second on every transition.
	 */
	private int retries = 0;
	private int totalRetries = 0;
	private IModelugeUploaderCallback modelugeCallback;
	private int sendMissingSegTimeout = SEND_MISSING_SEG_DEFAULT_TIMEOUT;

	/**
	 * Supplies both the transport and timers this class relies on and the hooks it notifies of
	 * progress and outcome.
	 */
	public interface IModelugeUploaderCallback extends IActiveMessageSend, ITimer {
		void slotInfoReceived(SlotInfoMessage slotInfoMsg, boolean alreadyFlashed);

		void initSuccess();

		void missingSegsReceived(MissingSegmentsListMessage missingSegsMsg);

		void loadingDone();

		void infoReceived(InfoMessage infoMsg);

		void loadingFailed();

		void updateTable();

		void loadingCancelled();

        void requestingNewInfo();

        void initAcked();

        void programAcked();

        void startedProgram();

		void errorReceived(ErrorMessage errorMsg);

        void changeSearchChannelIfNeeded(Integer channel);
    }

	public enum ModelugeState { IDLE, GET_SLOT_INFO, WAIT_ACK, WAIT_SUCCESS, SEND_IMAGE,
		REQ_MISSING_SEGMENTS, PROGRAM, PROGRAM_ACKED, GET_NEW_IMAGE_INFO, FAILED }

	private static String stateStr(ModelugeState state) {
		switch (state) {
		case IDLE:
			return "IDLE";
		case GET_SLOT_INFO:
			return "GET_SLOT_INFO";
		case WAIT_ACK:
			return "WAIT_ACK";
		case WAIT_SUCCESS:
			return "WAIT_SUCCESS";
		case SEND_IMAGE:
			return "SEND_IMAGE";
		case REQ_MISSING_SEGMENTS:
			return "REQ_MISSING_SEGMENTS";
		case PROGRAM:
			return "PROGRAM";
		case PROGRAM_ACKED:
			return "PROGRAM_ACKED";
		case GET_NEW_IMAGE_INFO:
			return "GET_NEW_IMAGE_INFO";
		case FAILED:
			return "FAILED";
		}
		return "illegal state!";
	}

	/**
	 * A camera-type upload starts on slot 1 and any other type on slot 0; the image object is
	 * reparsed and repacketized on every handled slot-info reply.
	 */
	ModelugeUploader(int src, int dst, int type, FirmwareImage fwImage, IModelugeUploaderCallback modelugeCallback) {
		this.modelugeCallback = modelugeCallback;
		this.type = type;
		this.src = src;
		this.dst = dst;
		if (type == ModelugeConst.AMID_CAM_MODELUGE)
			this.slotNo = 1;
		else
			this.slotNo = 0;
		this.fwImage = fwImage;
	}

	private void resetFailed() {
		if (this.state == ModelugeState.FAILED)
			setState(ModelugeState.IDLE, "resetFailed()");
	}

	/**
	 * Only moves IDLE to GET_SLOT_INFO, after first turning FAILED back into IDLE, and restores
	 * the segment gap; nothing is sent here, the slot-info request goes out when resume() runs. On
	 * a running upload the state is left as it is.
	 */
	public void start() {
		resetFailed();
		sendMissingSegTimeout = SEND_MISSING_SEG_DEFAULT_TIMEOUT;
		if (this.state == ModelugeState.IDLE)
			setState(ModelugeState.GET_SLOT_INFO, "start()");
	}

	/**
	 * Stops the timers but keeps the state, so a later resume() repeats the request that belongs
	 * to that state.
	 */
	public void pause() {
		if (this.state != ModelugeState.IDLE)
			stopAllTimers();
	}

	/**
	 * Re-sends the request or re-arms the wait of the current state; it starts each state and is
	 * also run by the retry and resume timers, so each case must arm a timer that leads back here.
	 * IDLE does nothing.
	 */
	void resume() {
		switch (this.state) {
		case GET_SLOT_INFO:
			// Stav je nastaveny, posleme request info o slote
			requestSlotInfo();
			break;
		case WAIT_ACK:
			// Stav je nastaveny, posleme init slotu
			sendInitSlot();
			break;
		case WAIT_SUCCESS:
			waitSuccess();
			break;
		case SEND_IMAGE:
            sendMissingSegments();
            break;
		case REQ_MISSING_SEGMENTS:
			// Outgoing nova sprava s poziadavkou o chybajuce segmenty
			requestMissingSegList();
			break;
		case PROGRAM:
			// Znovu posielame program
			sendProgram();
			break;
		case PROGRAM_ACKED:
			waitProgramDone();
			break;
		case GET_NEW_IMAGE_INFO:
            Timber.d("getting new image info called");
			stopAllTimers();
			requestInfo();
			break;
		case FAILED:
			modelugeCallback.loadingFailed();
			break;
		}
	}

	/**
	 * Stops the upload from any non-idle state and, unlike fail(), notifies the callback.
	 */
	public void cancel() {
		if (this.state != ModelugeState.IDLE) {
			setState(ModelugeState.IDLE, "cancel()");
			stopAllTimers();
			modelugeCallback.loadingCancelled();
		}
	}

	/**
	 * Marks the upload FAILED without notifying the callback; start() can restart it afterwards
	 * because resetFailed() turns FAILED back into IDLE.
	 */
	public void fail() {
		if (this.state != ModelugeState.IDLE) {
			setState(ModelugeState.FAILED, "fail()");
			stopAllTimers();
		}
	}

	public boolean isRunning() {
		return this.state != ModelugeState.IDLE;
	}

	/**
	 * Every transition zeroes retries and sets the timeout budget: 5 for GET_SLOT_INFO, 11 for
	 * REQ_MISSING_SEGMENTS, 2 for GET_NEW_IMAGE_INFO, 3 otherwise, and 0 for WAIT_ACK, PROGRAM and
	 * PROGRAM_ACKED, where the first timeout already exhausts it because retries is incremented
	 * before the check.
	 */
	private void setState(ModelugeState newState, String tag) {
		Timber.d(tag + " state " + stateStr(this.state) + "->" + stateStr(newState));
		this.state = newState;
		this.retries = 0;
		switch (this.state) {
		case GET_SLOT_INFO:
			this.totalRetries = 5;
			break;
		case WAIT_ACK:
		case PROGRAM:
		case PROGRAM_ACKED:
			this.totalRetries = 0;
			break;
		case REQ_MISSING_SEGMENTS:
			this.totalRetries = 11;
			break;
		case GET_NEW_IMAGE_INFO:
			this.totalRetries = 2;
			break;
		default:
			this.totalRetries = 3;
			break;
		}
	}

	private void stopAllTimers() {
		modelugeCallback.stopTimer(retryTimeoutRunnable);
		modelugeCallback.stopTimer(resumeTimeoutRunnable);
		modelugeCallback.stopTimer(displayUpdateTimeoutRunnable);
	}

	/**
	 * Shared timeout for all states. In SEND_IMAGE it is the pacing tick that sends the next
	 * segment and counts nothing; elsewhere it counts a timeout and either resends via resume()
	 * or, once retries reaches totalRetries, moves on. Example for GET_SLOT_INFO with budget 5:
	 * timeouts 1 to 4 resend the request, the 5th returns to IDLE and reports failure.
	 */
	private final Runnable retryTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (state == ModelugeState.SEND_IMAGE) {
				sendMissingSegments();
				return;
			}
			retries++;
			if (retries >= totalRetries) {
				switch (state) {
				case GET_SLOT_INFO:
					setState(ModelugeState.IDLE, "retryTimeout");
					modelugeCallback.loadingFailed();
					break;
				case WAIT_ACK:
				case WAIT_SUCCESS:
				case REQ_MISSING_SEGMENTS:
					// Falling back to GET_SLOT_INFO restarts the whole negotiation; the resume()
					// below sends the new slot-info request at once.
					setState(ModelugeState.GET_SLOT_INFO, "retryTimeout");
					break;
				case PROGRAM:
				case PROGRAM_ACKED:
					// Program timeouts are not resent; the machine switches to reading node info
					// and leaves the next step to the callback.
					setState(ModelugeState.GET_NEW_IMAGE_INFO, "retryTimeout");
					modelugeCallback.requestingNewInfo();
					return;
				case GET_NEW_IMAGE_INFO:
					setState(ModelugeState.FAILED, "retryTimeout");
					modelugeCallback.loadingFailed();
					return;
				default:
					break;
				}
			}
			// While still within the GET_NEW_IMAGE_INFO budget the callback is asked for new info
			// instead of this class resending GetInfo itself.
			if (state == ModelugeState.GET_NEW_IMAGE_INFO)
				modelugeCallback.requestingNewInfo();
			else
				resume();
		}
	};

	private final Runnable resumeTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			resume();
		}
	};

	/**
	 * Refreshes the table and rearms itself every UPDATE_TABLE_TIMEOUT ms for as long as the state
	 * stays SEND_IMAGE.
	 */
	private final Runnable displayUpdateTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			modelugeCallback.updateTable();
			if (state == ModelugeState.SEND_IMAGE)
				modelugeCallback.startTimer(UPDATE_TABLE_TIMEOUT, displayUpdateTimeoutRunnable);
		}
	};

	private void requestSlotInfo() {
        modelugeCallback.send(new GetSlotInfoMessage(src, dst, type, slotNo));
		modelugeCallback.startTimer(PACKET_REPEATER_TIMEOUT, retryTimeoutRunnable);
	}

	/**
	 * Without an accessed device or its info message nothing is sent but the timer is still armed;
	 * with WAIT_ACK's budget of 0 that first timeout goes back to GET_SLOT_INFO.
	 */
	private void sendInitSlot() {
		Device accessedDevice = SmartApp.instance().getAccessedDevice();
		// The last field is sent as 0, the same value verifySlot later demands in the node's crc
		// field.
		if (accessedDevice != null && accessedDevice.infoMessage != null)
			modelugeCallback.send(new InitSlotMessage(src, dst, type, slotNo, false,
                    accessedDevice.infoMessage.modelugeImplementationVersion, fwImage.getSlotSize(),
				fwImage.device_type_identificator, fwImage.device_hardware_version, fwImage.timestamp,
				fwImage.uidhash, fwImage.slotCrc, 0 /*crc*/));
		modelugeCallback.startTimer(PACKET_REPEATER_TIMEOUT, retryTimeoutRunnable);
	}

	private void waitSuccess() {
		modelugeCallback.startTimer(INIT_TIMEOUT, retryTimeoutRunnable);
	}

	private void requestMissingSegList() {
		modelugeCallback.send(new ReqMissingSegListMessage(src, dst, type, slotNo));
		modelugeCallback.startTimer(PACKET_REPEATER_TIMEOUT, retryTimeoutRunnable);
	}

	/**
	 * Sends at most one segment per call: the first MISSING one at or after firstMissing, which is
	 * marked SENDING and becomes the new scan start, then arms the retry timer with the current
	 * gap so the next tick sends the next one. Segments before firstMissing are not revisited
	 * within one pass.
	 */
	private void sendMissingSegments() {
		if (this.state == ModelugeState.SEND_IMAGE) {
			for (int i = fwImage.firstMissing; i < fwImage.segments.size(); i++) {
				Segment seg = fwImage.segments.get(i);
				if (seg.state == SegmentState.MISSING) {
					fwImage.firstMissing = i;
					modelugeCallback.send(seg.msg);
					seg.setState(SegmentState.SENDING);
					modelugeCallback.startTimer(sendMissingSegTimeout, retryTimeoutRunnable);
					return;
				}
			}
			// No MISSING segment is left: stop the table refresh, show the final table, and after
			// GET_MISSING_SEG_TIMEOUT ms the retry timer (retry 1 of 11) runs resume() to request
			// the missing list again.
			stopAllTimers();
			modelugeCallback.updateTable();
			setState(ModelugeState.REQ_MISSING_SEGMENTS, "sendMissingSegments()");
			modelugeCallback.startTimer(GET_MISSING_SEG_TIMEOUT, retryTimeoutRunnable);
		}
	}

	private void sendProgram() {

		modelugeCallback.send(new ReprogramMessage(src, dst, type, slotNo));
		modelugeCallback.startTimer(type == ModelugeConst.AMID_MODELUGE ? PROGRAM_TIMEOUT : PROGRAM_CAM_TIMEOUT, retryTimeoutRunnable);

	}

	private void waitProgramDone() {
		modelugeCallback.startTimer(
				type == ModelugeConst.AMID_MODELUGE ? PROGRAM_TIMEOUT : PROGRAM_CAM_TIMEOUT, retryTimeoutRunnable);
	}

	private void requestInfo() {
		modelugeCallback.send(new GetInfoMessage(src, dst, type));
		modelugeCallback.startTimer(PACKET_REPEATER_TIMEOUT, retryTimeoutRunnable);
	}

	// *************************************************
	// Spracovanie vstupnych sprav per stav modeluge
	// *************************************************

	public void receive(ErrorMessage msg) {
		// Last contact is recorded before the sender check, so replies from other nodes count as
		// contact too.
		SmartApp.instance().setAccessedDeviceLastContact(msg);
		if (msg.src != dst)
			return;
		// A camera upload refused with code 6 while initialising or requesting the missing list
		// tries the other slot (1 becomes 2, 2 becomes 1) and restarts from the slot-info request.
		if ((state == ModelugeState.REQ_MISSING_SEGMENTS || state == ModelugeState.WAIT_ACK)
				&& type == ModelugeConst.AMID_CAM_MODELUGE
				&& msg.code == 6) {

            slotNo = (short) (slotNo == 1 ? 2 : 1);
			stopAllTimers();
			this.setState(ModelugeState.GET_SLOT_INFO, "change slot");
			resume();
		} else if (msg.code == 5) {
			// Code 5 only widens the gap between segment sends by 10 ms (10, 20, 30 ...) and
			// leaves state and timers alone.
			sendMissingSegTimeout += 10;
		} else {
			stopAllTimers();
			modelugeCallback.stopTimer(retryTimeoutRunnable);
			setState(ModelugeState.FAILED, "receive(ErrorMessage)");
			modelugeCallback.errorReceived(msg);
			// Any other error fails the upload; three seconds later resume() runs and, if the
			// state is still FAILED, reports loadingFailed.
			modelugeCallback.startTimer(3 * 1000, resumeTimeoutRunnable);
		}
	}

	/**
	 * True only when the node's slot already holds exactly this image: implementation version
	 * equal to the accessed device's, slot size, device type, hardware version, timestamp, uid
	 * hash and slot CRC equal to the image's, and a crc field of 0. The first mismatch is logged
	 * and ends the check; missing device info also returns false.
	 */
	private boolean verifySlot(SlotInfoMessage slotInfoMsg) {
		Device accessedDevice = SmartApp.instance().getAccessedDevice();
		if (accessedDevice == null || accessedDevice.infoMessage == null) {
			Timber.d("no accessed device or infoMsg");
			return false;
		}
		int modelugeImplementationVersion = accessedDevice.infoMessage.modelugeImplementationVersion;
		if (slotInfoMsg.modelugeImplementationVersion != modelugeImplementationVersion) {
			Timber.d("verify modeluge implementation version: " + slotInfoMsg.modelugeImplementationVersion
					+ " != " + modelugeImplementationVersion);
			return false;
		}
		if (slotInfoMsg.slotSize != fwImage.getSlotSize()) {
			Timber.d("verify slot size: " + slotInfoMsg.slotSize + " != " + fwImage.getSlotSize());
			return false;
		}
		if (slotInfoMsg.deviceType != fwImage.device_type_identificator) {
			Timber.d("verify device type: " + slotInfoMsg.deviceType + " != "
					+ fwImage.device_type_identificator);
			return false;
		}
		if (slotInfoMsg.hardwareVersion != fwImage.device_hardware_version) {
			Timber.d("verify hardware version: " + slotInfoMsg.hardwareVersion + " != "
					+ fwImage.device_hardware_version);
			return false;
		}
		if (slotInfoMsg.identTimestamp != fwImage.timestamp) {
			Timber.d("verify ident timestamp: " + slotInfoMsg.identTimestamp + " != "
					+ fwImage.timestamp);
			return false;
		}
		if (slotInfoMsg.identUidhash != fwImage.uidhash) {
			Timber.d("verify ident uidhash: " + slotInfoMsg.identUidhash + " != "
					+ fwImage.uidhash);
			return false;
		}
		if (slotInfoMsg.slotCrc != fwImage.slotCrc) {
			Timber.d("verify slot crc: " + slotInfoMsg.slotCrc + " != "
					+ fwImage.slotCrc);
			return false;
		}

		if (slotInfoMsg.crc != 0) {
			Timber.d("verify slot crc: " + slotInfoMsg.crc + " != 0");
			return false;
		}
		return true;
	}

	public void receive(SlotInfoMessage msg) {
		SmartApp.instance().setAccessedDeviceLastContact(msg);
		if (msg.src != dst || msg.slotNo != slotNo)
			return; // not for me :)
		// Only replies in GET_SLOT_INFO are handled, and only from dst for the current slot.
		if (this.state != ModelugeState.GET_SLOT_INFO)
			return;
		stopAllTimers();
		// The image is reparsed from its file on every handled reply and then cut into segments
		// sized by the node's maxSegmentSize, so segment counts follow the latest reply.
		int parseErrorCode = 0;
		try {
			FirmwareImageParser.parseFirmwareImage(new FileInputStream(fwImage.fromFile), fwImage,
					true);
		} catch (XmlPullParserException | IOException e) {
			Timber.e(e);
			parseErrorCode = 1;
		}
		if (parseErrorCode == 0) {
            Timber.i("fwImage spans size: %s", fwImage.spans.size());
			// Segments are addressed back to the node by swapping the reply's src and dst.
			fwImage.packetize(msg.dst, msg.src, type, (short)0, slotNo, msg.maxSegmentSize);
            Timber.i("fwImage segments size: %s", fwImage.segments.size());
			// An empty slot is never verified; a verified slot skips init and goes straight to
			// asking which segments are missing, otherwise the slot is initialised first, and
			// resume() sends that state's first request.
			boolean verified = msg.slotEmpty ? false : verifySlot(msg);

			modelugeCallback.slotInfoReceived(msg, verified);
			if (verified)
				setState(ModelugeState.REQ_MISSING_SEGMENTS, "receive(SlotInfoMessage)");
			else
				setState(ModelugeState.WAIT_ACK, "receive(SlotInfoMessage)");
			resume();
		} else {
			// A parse failure ends here; the timers were already stopped above, so nothing
			// retries.
			setState(ModelugeState.FAILED, "receive(SlotInfoMessage)");
			modelugeCallback.loadingFailed();
		}
	}

	/**
	 * The same ack confirms two steps: in WAIT_ACK it confirms init and starts the INIT_TIMEOUT
	 * wait for success, in PROGRAM it confirms the reprogram order and starts the wait for
	 * programming to finish; in other states it is ignored.
	 */
	public void receive(AckMessage ack, boolean shouldSetParamsFromImage) {
		SmartApp.instance().setAccessedDeviceLastContact(ack);
		if (ack.src != dst)
			return;
		if (this.state == ModelugeState.WAIT_ACK) {
			stopAllTimers();
			setState(ModelugeState.WAIT_SUCCESS, "receive(AckMessage)");
			modelugeCallback.initAcked();
			waitSuccess();
		} else if (this.state == ModelugeState.PROGRAM) {
			stopAllTimers();
			setState(ModelugeState.PROGRAM_ACKED, "receive(AckMessage)");
			modelugeCallback.programAcked();
			waitProgramDone();
		}
	}

	public void receive(SuccessMessage msg) {
		SmartApp.instance().setAccessedDeviceLastContact(msg);
		if (msg.src != dst)
			return;
		if (state != ModelugeState.WAIT_SUCCESS)
			return;
		stopAllTimers();
		setState(ModelugeState.REQ_MISSING_SEGMENTS, "receive(SuccessMessage)");
		modelugeCallback.initSuccess();
		// After init succeeds the missing list is requested at once instead of waiting for a
		// timer.
		requestMissingSegList();
	}

	/**
	 * Rebuilds segment states from the node's report. Example with 100 segments and spans (10,5)
	 * and (40,3): firstMissing becomes 10 and the split point 40, segments 0 to 39 become PRESENT,
	 * any of 40 to 99 still SENDING become SENT, then 10 to 14 and 40 to 42 are marked MISSING. An
	 * empty list marks every segment PRESENT and starts programming.
	 */
	public void receive(MissingSegmentsListMessage msg) {
		SmartApp.instance().setAccessedDeviceLastContact(msg);
		if (msg.src != dst)
			return;
		if (state != ModelugeState.REQ_MISSING_SEGMENTS)
			return;
		stopAllTimers();
		int size = fwImage.segments.size();
		int missingCount;
		if (msg.spanData.length > 0) {
			fwImage.firstMissing = msg.spanData[0].segmentNo;
			missingCount = msg.spanData[msg.spanData.length - 1].segmentNo;
		} else {
			fwImage.firstMissing = size;
			missingCount = fwImage.firstMissing;
		}
		missingCount = Math.min(missingCount, size);
		for (int i = 0; i < missingCount; i++) {
			Segment seg = fwImage.segments.get(i);
			seg.setState(SegmentState.PRESENT);
		}
		for (int i = missingCount; i < size; i++) {
		    Segment seg = fwImage.segments.get(i);
			if (seg.state == SegmentState.SENDING)
				seg.setState(SegmentState.SENT);
		}
		if (msg.spanData.length > 0) {
			for (DataSpan span : msg.spanData) {
				// Each span marks at most 1024 segments and stops at the end of the segment list.
				int count = Math.min(span.segmentCount, 1024);
				int end = Math.min(span.segmentNo + count, size);
				for (int i = span.segmentNo; i < end; i++) {
					Segment seg = fwImage.segments.get(i);
					seg.setState(SegmentState.MISSING);
				}
			}
			modelugeCallback.missingSegsReceived(msg);
			setState(ModelugeState.SEND_IMAGE, "receive(MissingSegmentsListMessage)");
			// The table refresh starts alongside sending and stops rearming itself once the state
			// leaves SEND_IMAGE.
			modelugeCallback.startTimer(UPDATE_TABLE_TIMEOUT, displayUpdateTimeoutRunnable);
			sendMissingSegments();
		} else {
			modelugeCallback.missingSegsReceived(msg);
			setState(ModelugeState.PROGRAM, "receive(MissingSegmentsListMessage)");
			modelugeCallback.startedProgram();
			sendProgram();
		}
	}

	public void receive(InfoMessage msg) {
		SmartApp.instance().setAccessedDeviceLastContact(msg);
		if (msg.src != dst)
			return;
		if (state != ModelugeState.GET_NEW_IMAGE_INFO)
			return;
		stopAllTimers();
		modelugeCallback.infoReceived(msg);
		// The upload counts as done only if the node reports no programming error and its uid hash
		// equals the image's; anything else ends in FAILED.
		if (msg.programmingError == 0 && msg.identUidhash == fwImage.uidhash) {
			setState(ModelugeState.IDLE, "receive(InfoMessage)");
			modelugeCallback.loadingDone();
		} else {
			setState(ModelugeState.FAILED, "receive(InfoMessage)");
			modelugeCallback.loadingFailed();
		}
	}

	/**
	 * Together with isRetriesExhausted, lets a caller count its own attempts against the current
	 * state's budget; setState resets the count.
	 */
	public void incrementRetries() {
		retries++;
	}

	public boolean isRetriesExhausted() {
		return retries >= totalRetries;
	}

}
