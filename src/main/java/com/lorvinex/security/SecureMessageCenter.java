/*
 * Runs all DSec work on one HandlerThread, so every DSecJNI call made from the message queue
 * happens on that thread in queue order. Public methods only enqueue Messages or Runnables, and
 * handleMessage dispatches them to the current DSecJNI. DSecJNI reports back through outToUser,
 * outToWorld and keyExchangeStatus, which turn raw fields into ActiveMessage objects via the
 * factory and forward them to ISecureMessageCenterCallback. The constructor starts the thread and
 * queues the first refresh, which creates the DSecJNI and starts a self-rescheduling tick loop.
 */
package com.lorvinex.security;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.lorvinex.message.ActiveMessage;
import com.lorvinex.message.IActiveMessageFactory;
import com.lorvinex.security.message.KeyExchangeDataMessage;
import com.lorvinex.util.Utility;

public class SecureMessageCenter extends HandlerThread implements Handler.Callback, DSecJNI.DSecCallback {
	/**
	 * Receives results from the center; configureDSec runs right after each new DSecJNI is
	 * created, and beforeDSecDestroy runs before one is destroyed when requested.
	 */
	public interface ISecureMessageCenterCallback {
		void keyExchangeStatus(DSecJNI.KeyExchangeStatus status);
		void keyExchangeInProgress(int src, int dst);
		void keyExchangeNotNecessary(int src, int dst);
		void keyExchangeData(KeyExchangeDataMessage message);
		void outToUser(ActiveMessage message);
		void outToWorld(ActiveMessage message);
		void configureDSec(DSecJNI dsec);
		void loadCert(byte[] certBuff);
		void beforeDSecDestroy(DSecJNI dsec);
		void provideCertForNextKeyExchange(byte[] certBuff);
	}

	/**
	 * Values of Message.what that handleMessage switches on.
	 */
	private static final int INCOMING_MESSAGE = 1;
	private static final int OUTGOING_MESSAGE = 2;
	private static final int DSEC_TICK = 3;
	private static final int START_KEY_EXCHANGE = 4;
	private static final int DESTROY_ME = 5;

	private static final long DSEC_TICK_INTERVAL_MS = 500;
	/**
	 * 500 * 10 = 5000 ms between ticks while DSec is not busy.
	 */
	private static final long DSEC_TICK_IDLE_INTERVAL_MS = DSEC_TICK_INTERVAL_MS * 10;

	private final ISecureMessageCenterCallback callback;
	private final IActiveMessageFactory factory;

	/**
	 * Bound to this thread's looper, so anything sent through it runs on this thread.
	 */
	public Handler handler;

	/**
	 * Replaced only by the refresh Runnable on the handler thread; null until the first refresh
	 * has run.
	 */
	protected DSecJNI dsec;

	public SecureMessageCenter(ISecureMessageCenterCallback callback, IActiveMessageFactory factory) {
		super(SecureMessageCenter.class.getName());

		this.callback = callback;
		this.factory = factory;

		// The thread must be started before getLooper, which waits until the looper is prepared.
		start();
		handler = new Handler(getLooper(), this);

		// dsec is still null here, so this refresh only creates and configures the first instance.
		refreshDSec(true);
	}

	public void kill() {
		// Queued behind pending work, so earlier messages are handled before destruction.
		Message.obtain(handler, DESTROY_ME).sendToTarget();
	}

	public void refreshDSec(boolean callBeforeDestruction) {
		refreshDSec(callBeforeDestruction, false);
	}

	/**
	 * With override true the instance is replaced even while a key exchange is in progress.
	 */
	public void refreshDSec(boolean callBeforeDestruction, boolean override) {
		// Pending ticks are dropped so the old instance is not ticked; the posted Runnable always
		// sends a fresh tick to restart the loop.
		handler.removeMessages(DSEC_TICK);

		handler.post(() -> {
			final long start = System.currentTimeMillis();

			if (dsec != null) {
				if (!override && dsec.busy()) {
					Log.w("communication", "refreshDSec skipped — key exchange in progress");
					// The tick chain was cancelled above, so it must be restarted even when the
					// refresh is skipped.
					Message.obtain(handler, DSEC_TICK).sendToTarget();
					return;
				} else {
					if (callBeforeDestruction) {
						callback.beforeDSecDestroy(dsec);
					}

					dsec.destroy();
				}
			}

			// Passing this makes DSecJNI call back into outToUser, outToWorld and
			// keyExchangeStatus.
			dsec = new DSecJNI(this);

			callback.configureDSec(dsec);

			final long end = System.currentTimeMillis();
			Log.d("communication", "refreshDSec completed in " + (end - start) + "ms");

			Message.obtain(handler, DSEC_TICK).sendToTarget();
		});
	}

	public boolean isBusy() {
		return dsec != null && dsec.busy();
	}

	private void destruction() {
		Log.d("communication", "destruction");
		if (dsec != null) {
			// Unlike refreshDSec, shutdown always notifies the callback before destroying.
			callback.beforeDSecDestroy(dsec);
			dsec.destroy();
		}

		// Stops the looper, so messages still in the queue are not processed.
		quit();
	}

	public void userToWorldMessage(ActiveMessage msg) {
		Message.obtain(handler, OUTGOING_MESSAGE, msg).sendToTarget();
	}

	public void worldToUserMessage(ActiveMessage msg) {
		Message.obtain(handler, INCOMING_MESSAGE, msg).sendToTarget();
	}

	public void startKeyExchange(int src, int dst) {
		// src and dst travel in arg1 and arg2.
		Message.obtain(handler, START_KEY_EXCHANGE, src, dst).sendToTarget();
	}

	/**
	 * Calls dsec directly on the caller's thread. Returns -1, as DSecJNI does without a module,
	 * while the first refresh has not yet set dsec.
	 */
	public int maxPayloadLength(int src, int dst) {
		// Read once into a local so the null check and the call use the same instance.
		DSecJNI current = dsec;
		return current != null ? current.maxPayloadLength(src, dst) : -1;
	}

	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
			case DESTROY_ME: {
				destruction();
				return true;
			}
			case INCOMING_MESSAGE: {
				ActiveMessage inMsg = (ActiveMessage) message.obj;

				// Only payloads of at least two bytes with this type and first byte are parsed; a
				// ClassNotFoundException from the factory is logged and the message still reaches
				// dsec.
				if (inMsg.data != null && inMsg.data.length >= 2 && inMsg.type == 0x87 && inMsg.data[0] == 17) {
					// Key exchange data is also handed to the callback before DSec processes the message.
					try {
						callback.keyExchangeData((KeyExchangeDataMessage) factory.getMessage(inMsg.src, inMsg.dst, inMsg.group, inMsg.type, inMsg.data));
					} catch (ClassNotFoundException cnfe) {
						String msg = String.valueOf(cnfe);
						Log.d("SecureMessageCenter", msg);
					}
				}

				// Every incoming message is passed to dsec, whether or not it was parsed above.
				dsec.incoming(inMsg.src, inMsg.dst, inMsg.type, inMsg.data);

				return true;
			}
			case OUTGOING_MESSAGE: {
				ActiveMessage outMsg = (ActiveMessage) message.obj;

				Log.v("communication", "to dsec (user->world): " + outMsg);
				dsec.outgoing(outMsg.src, outMsg.dst, outMsg.type, outMsg.data);

				return true;
			}
			case DSEC_TICK: {
				dsec.tick();

				// Each tick schedules the next one: for example, a busy instance is ticked again
				// after 500 ms, an idle one after 5000 ms.
				long interval = dsec.busy() ? DSEC_TICK_INTERVAL_MS : DSEC_TICK_IDLE_INTERVAL_MS;
				handler.sendMessageDelayed(Message.obtain(handler, DSEC_TICK), interval);

				return true;
			}
			case START_KEY_EXCHANGE: {
				int src = message.arg1, dst = message.arg2;

				// Checks run in order: an established key is reported first, then an exchange
				// already running; only otherwise is a new exchange started.
				if (dsec.ready(src, dst)) {
					callback.keyExchangeNotNecessary(src, dst);
					return true;
				}

				if (dsec.exchangeInProgress(src, dst)) {
					callback.keyExchangeInProgress(src, dst);
					return true;
				}

				dsec.startKeyExchange(src, dst);

				return true;
			}
		}

		// Runnables from handler.post run directly and never reach this method, so false is
		// returned only for unknown codes.
		return false;
	}

	@Override
	public void outToUser(int src, int dst, int type, byte[] data) {
		try {
			// Messages to the user get group 0; messages to the world get 0xFF.
			ActiveMessage msg = factory.getMessage(src, dst, 0, type, data);
			callback.outToUser(msg);
		} catch (ClassNotFoundException cnfe) {
			String msg = String.valueOf(cnfe);
			Log.d("SecureMessageCenter", msg);
			Log.w("communication", "out to user fail "
					+ Integer.toHexString(src)
					+ "->" + Integer.toHexString(dst)
					+ " (am_id: " + Integer.toHexString(type)
					+ ", len: " + data.length  +")"
					+ ": " + Utility.toHexString(data, data.length));
		} catch (Exception e) {
			// Other exceptions, including ones thrown by the callback, are logged and not passed
			// back to DSecJNI.
			Log.w("SecureMessageCenter", "out to user unexpected error: " + e.getMessage(), e);
		}
	}

	@Override
	public void outToWorld(int src, int dst, int type, byte[] data) {
		try {
			AmConfig amConfig = dsec.configuredAms.get(type);

			ActiveMessage msg;
			// Types configured with a mode other than DSEC_NONE are wrapped as a plain
			// ActiveMessage without factory parsing; unconfigured or DSEC_NONE types go through
			// the factory.
			if (amConfig != null && amConfig.mode != AmConfig.SecurityMode.DSEC_NONE) {
				msg = new ActiveMessage(src, dst, 0xFF, type, data);
			} else {
				msg = factory.getMessage(src, dst, 0xFF, type, data);
			}

			callback.outToWorld(msg);
		} catch (ClassNotFoundException cnfe) {
			String msg = String.valueOf(cnfe);
			Log.d("SecureMessageCenter", msg);
			Log.e("communication", "out to world fail "
					+ Integer.toHexString(src)
					+ "->" + Integer.toHexString(dst)
					+ " (am_id: " + Integer.toHexString(type)
					+ ", len: " + data.length  +")"
					+ ": " + Utility.toHexString(data, data.length));
		} catch (Exception e) {
			Log.w("SecureMessageCenter", "out to world unexpected error: " + e.getMessage(), e);
		}
	}

	@Override
	public void keyExchangeStatus(DSecJNI.KeyExchangeStatus status) {
		callback.keyExchangeStatus(status);
	}
}
