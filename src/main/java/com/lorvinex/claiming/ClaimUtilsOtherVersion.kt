/*
 * Two suspend senders built the same way. A CompletableDeferred is handed to a receiver registered
 * on the LocalBroadcastManager for the reply's action, and the message goes out over
 * Communication. The call then suspends on the deferred, and the receiver is unregistered in
 * finally on every exit. The token-signature path sends a list of fragments through
 * retryWithTimeout; the claim path sends one message and waits with no timeout of its own.
 */
package com.lorvinex.claiming

// Kept out of the build (build/excluded-sources.txt): two members of ClaimUtils from another
// version of the code. They call classes that are absent from this tree (BuildConfig.ORG_ID,
// generateSetBBMessages on ActiveMessage, SetBridgeFragmentAckReceiver, DataFragmentAckMessage,
// Communication.sendAck with an EventBus, ClaimingResponseAckReceiver, ClaimingResponseMessage)
// and nothing calls them: the claim flag is sent by the top-level sendClaimMessage
// (SendClaimMessage.kt) and the token signature by ClaimingViewModel.sendTokenToDevice.

import android.content.IntentFilter
import android.os.Parcelable
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorvinex.communication.Communication
import com.lorvinex.message.ActiveMessage
import io.opentelemetry.api.trace.Span
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope

object ClaimUtilsOtherVersion {

    suspend fun sendTokenSignatureMessage(
        message: ActiveMessage,
        deviceID: Int,
        manager: LocalBroadcastManager,
        comm: Communication,
        session: ClaimSession,
        retryTimeout: Long = GENERIC_RETRY_DELAY,
        maxRetries: Int = DEFAULT_RETRY_COUNT,
        span: Span,
        responseHandler: (Parcelable) -> Unit
    ) = coroutineScope {
        val messages = message.generateSetBBMessages(BuildConfig.ORG_ID, deviceID)
        val ackFragmentDeferred = CompletableDeferred<Parcelable>()
        val ackReceiver = SetBridgeFragmentAckReceiver(span, ackFragmentDeferred, responseHandler)

        val filter = IntentFilter()
        filter.addAction(DataFragmentAckMessage::class.java.canonicalName)
        // Registered before anything is sent, so an acknowledgement that comes back at once is not
        // lost; the action is the ack message's canonical class name.
        manager.registerReceiver(ackReceiver, filter)

        try {
            // Each attempt sends every fragment again, and the wait for the acknowledgement is
            // passed as awaitCondition.
            retryWithTimeout(
                maxRetries = maxRetries,
                retryTimeout = retryTimeout,
                span = span,
                timeoutEventName = "set_bridge_timeout",
                onAttempt = {
                    messages.forEachIndexed { _, msg ->
                        comm.sendAck(org.greenrobot.eventbus.EventBus.getDefault(), msg)
                    }
                },
                awaitCondition = { ackFragmentDeferred.await() }
            )
        } finally {
            // Runs on success, failure and cancellation alike.
            manager.unregisterReceiver(ackReceiver)
        }
    }

    suspend fun sendClaimMessage(
        message: ActiveMessage,
        manager: LocalBroadcastManager,
        comm: Communication,
        span: Span,
        responseHandler: (Parcelable) -> Unit
    ): Unit = coroutineScope {
        val deferred = CompletableDeferred<Parcelable>()
        val receiver = ClaimingResponseAckReceiver(span, deferred, responseHandler)

        val filter = IntentFilter()
        filter.addAction(ClaimingResponseMessage::class.java.canonicalName)
        manager.registerReceiver(receiver, filter)

        try {
            // The message is sent once; the wait below ends only when the deferred completes or
            // the caller's coroutine is cancelled.
            comm.sendAck(
                org.greenrobot.eventbus.EventBus.getDefault(),
                message.generateMessage(BuildConfig.ORG_ID)
            )

            deferred.await()
        } finally {
            manager.unregisterReceiver(receiver)
        }
    }
}
