/*
 * Writes the claim message when a channel exists, then records a trace event with the one-based
 * attempt number, so attempt 0 is logged as "1". The event is recorded even when comm is null.
 */
package com.lorvinex.claiming

import com.lorvinex.communication.Communication
import com.lorvinex.message.ActiveMessage

import io.opentelemetry.api.common.AttributeKey
import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.trace.Span

fun sendClaimMessageAttempt(
    comm: Communication?,
    message: ActiveMessage,
    span: Span,
    attempt: Int
) {
    comm?.writeMessage(message)
    span.addEvent(
        "send_set_claim_message",
        Attributes.of(
            AttributeKey.stringKey("attempt"),
            (attempt+1).toString(),
        )
    )
}
