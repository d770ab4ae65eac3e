/*
 * Sends a claim message and waits for the device's acknowledgement. A ClaimAckReceiver is
 * registered for the acknowledgement's broadcast action, and the same deferred is shared between
 * that receiver and the waiting step. ClaimUtils.retryWithTimeout is handed both the sending step
 * and the awaiting step.
 */
package com.lorvinex.claiming

import android.content.IntentFilter
import android.os.Parcelable

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lorvinex.claiming.message.AckDeviceClaimMessage
import com.lorvinex.communication.Communication
import com.lorvinex.message.ActiveMessage

import io.opentelemetry.api.trace.Span

import kotlinx.coroutines.CompletableDeferred

suspend fun sendClaimMessage(
    localBroadcastManager: LocalBroadcastManager,
    span: Span,
    responseHandler: (Parcelable) -> Unit,
    comm: Communication?,
    message: ActiveMessage
) {
    val ackReceived = CompletableDeferred<AckDeviceClaimMessage>()

    val receiver = ClaimAckReceiver(ackReceived, span, responseHandler)

    val messageFilter = IntentFilter()
    messageFilter.addAction(AckDeviceClaimMessage::class.java.canonicalName)
    // Registered before anything is sent, so an acknowledgement broadcast after the first write
    // can reach the receiver.
    localBroadcastManager.registerReceiver(receiver, messageFilter)

    try {
        ClaimUtils.retryWithTimeout(
            6,
            4_000,
            span,
            "set_claim_ack_timeout",
            { attempt: Int ->
                sendClaimMessageAttempt(comm, message, span, attempt)
            },
            awaitCondition = {
                awaitClaimAck(ackReceived)
            }
        )
    } finally {
        // Runs on success, exception or cancellation, so the receiver does not outlive this call.
        localBroadcastManager.unregisterReceiver(receiver)
    }
}
