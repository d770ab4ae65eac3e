/*
 * Listens for local broadcasts carrying a parcelable under the "message" extra. It completes the
 * shared claim deferred with the first AckDeviceClaimMessage and traces that event. It forwards
 * every message it extracts to the response handler.
 */
package com.lorvinex.claiming

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcelable

import com.lorvinex.claiming.message.AckDeviceClaimMessage

import io.opentelemetry.api.trace.Span

import kotlinx.coroutines.CompletableDeferred

class ClaimAckReceiver(private val ackReceived: CompletableDeferred<AckDeviceClaimMessage>, private val span: Span,  private val responseHandler: (Parcelable) -> Unit)
    : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Intents with no extras or no message are dropped without being forwarded.
        val extras = intent.extras ?: return
        val message = extras.getParcelable<Parcelable>("message") ?: return

        // The isCompleted check means a repeated acknowledgement adds no second trace event.
        if (message is AckDeviceClaimMessage && !ackReceived.isCompleted) {
            span.addEvent("set_claim_ack_received")

            ackReceived.complete(message)
        }
        // Every received message is forwarded, not only the acknowledgement
        responseHandler(message)
    }
}
