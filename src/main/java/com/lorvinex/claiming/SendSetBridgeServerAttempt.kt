/*
 * Writes each bridge-server configuration message in list order, then records one trace event per
 * attempt with a one-based number, so attempt 2 is logged as "3".
 */
package com.lorvinex.claiming

import com.lorvinex.communication.Communication
import com.lorvinex.confparam.message.SetBBMessage

import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.trace.Span

fun sendSetBridgeServerAttempt(
    messages: List<SetBBMessage>?,
    span: Span,
    comm: Communication?,
    attempt: Int
) {
    // messages must be non-null, because the !! operator throws otherwise; a null comm skips the
    // writes but still logs the event.
    messages!!.forEach { message -> comm?.writeMessage(message) }
    span.addEvent(
        "set_bridge_address",
        Attributes.of(
            AttributeKey.stringKey("attempt"),
            (attempt+1).toString(),
        )
    )
}
