/*
 * Receives local broadcasts carrying a parcelable "message", completes the acknowledgement
 * deferred when that message is an AckSetParamMessage, and forwards every extracted message to the
 * response handler.
 */
package com.lorvinex.claiming

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcelable

import com.lorvinex.confparam.message.AckSetParamMessage

import io.opentelemetry.api.trace.Span

import kotlinx.coroutines.CompletableDeferred

class SetBridgeServerReceiver(
    private val span: Span,
    private val ackReceived: CompletableDeferred<AckSetParamMessage>,
    private val responseHandler: (Parcelable) -> Unit,
)
    : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras ?: return
        val message = extras.getParcelable<Parcelable>("message") ?: return

        // There is no completion check here, so repeated acknowledgements log the trace event
        // again. complete() on an already completed deferred returns false and keeps the first
        // value.
        if (message is AckSetParamMessage) {
            span.addEvent("received_set_bridge_server_address_ack")

            ackReceived.complete(message)
        }
        // Every received message is forwarded, not only the acknowledgement
        responseHandler(message)
    }
}
