/*
 * Asks a mote, through the shared Communication instance, to switch to a radio channel and reports
 * whether it did. setChannel acquires the instance, registers two local broadcast receivers, sends
 * a SetChannelMessage and suspends until a ChannelSetMessage or ErrorMessage broadcast resumes the
 * stored continuation or one second passes. The requested channel and the pending continuation are
 * fields shared between the coroutine and the receivers, so the continuation is stored before the
 * write and cleared both by the receiver and in the finally block. setChannelAsync wraps the same
 * call in a CompletableFuture for callers outside coroutines.
 */
package com.lorvinex.motesearch

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lorvinex.communication.Communication
import com.lorvinex.message.ActiveMessage
import com.lorvinex.motesearch.message.ChannelSetMessage
import com.lorvinex.motesearch.message.ErrorMessage
import com.lorvinex.motesearch.message.SetChannelMessage
import com.lorvinex.smartexp.SmartApp
import com.lorvinex.util.AppPreferences

import java.util.concurrent.CompletableFuture

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.future.future

import timber.log.Timber

class ChannelChanger(
    private val appPrefs: AppPreferences,
    private val appCtx: SmartApp,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default
) {
    companion object {
        private const val SET_CHANNEL_TIMEOUT_MILLIS = 1_000L
    }

    /**
     * Requested channel that replies are compared against; each setChannel call overwrites it
     * before anything is sent.
     */
    private var channel: Int = 11

    private var continuation: Continuation<Boolean>? = null

    suspend fun setChannel(channel: Int): Boolean {
        this.channel = channel
        return withContext(dispatcher) {
            // A null instance returns false at once, with no receivers registered and nothing
            // sent.
            val communication = Communication.getInstance(this@ChannelChanger.javaClass.canonicalName)
                ?: return@withContext false

            // Receivers are registered before the write, so a reply that arrives quickly is not
            // missed.
            registerReceivers()
            // Resumed by receive() when the mote answers, or null on timeout
            val result = try {
                withTimeoutOrNull(SET_CHANNEL_TIMEOUT_MILLIS) {
                    suspendCancellableCoroutine<Boolean> { continuation ->
                        this@ChannelChanger.continuation = continuation
                        communication.writeMessage(SetChannelMessage(
                            appPrefs.myAddress, appPrefs.connectorAddress, channel))
                    }
                }
            } finally {
                // Runs after a reply, the timeout, cancellation or a failed write.
                unregisterReceivers()

                Communication.releaseInstance(this@ChannelChanger.javaClass.canonicalName)
                continuation = null
            }
            // The timeout gives null, which becomes false, so a mote that stays silent for 1000 ms
            // yields false.
            result ?: false
        }
    }

    fun setChannelAsync(channel: Int): CompletableFuture<Boolean> {
        return GlobalScope.future { setChannel(channel) }
    }

    private fun registerReceivers() {
        val broadcastManager = LocalBroadcastManager.getInstance(appCtx)
        broadcastManager.registerReceiver(onChannelSetReceived,
            IntentFilter(ChannelSetMessage::class.java.canonicalName))
        broadcastManager.registerReceiver(onErrorReceived,
            IntentFilter(ErrorMessage::class.java.canonicalName))
    }

    private fun unregisterReceivers() {
        val broadcastManager = LocalBroadcastManager.getInstance(appCtx)
        broadcastManager.unregisterReceiver(onChannelSetReceived)
        broadcastManager.unregisterReceiver(onErrorReceived)
    }

    private val onChannelSetReceived = handleReceive()
    private val onErrorReceived = handleReceive()

    private fun handleReceive(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Broadcasts without a parcelable "message" extra are ignored.
                val message = intent.extras?.getParcelable<ActiveMessage>("message")
                if (message != null) {
                    receive(message)
                }
            }
        }
    }

    /**
     * Both reply types store the reported channel and resume with whether it equals the requested
     * one, so the result rests only on that match; e.g. a request for 15 answered with channel 11
     * gives false. The field is cleared before resuming, so a second reply finds no continuation
     * and resumes nothing.
     */
    private fun receive(msg: ActiveMessage) {
        if (msg is ChannelSetMessage) {
            appPrefs.currentChannel = msg.channel
            Timber.d("set channel successful (msg: $msg)")
            continuation?.let {
                continuation = null
                it.resume(msg.channel == channel)
            }
        } else if (msg is ErrorMessage) {
            appPrefs.currentChannel = msg.channel
            Timber.e("set channel failed (msg:$msg)")
            continuation?.let {
                continuation = null
                it.resume(msg.channel == channel)
            }
        }
    }
}
