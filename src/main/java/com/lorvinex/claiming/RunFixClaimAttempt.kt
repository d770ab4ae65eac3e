package com.lorvinex.claiming

import com.lorvinex.telemetry.Telemetry

import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanKind
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.context.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Runs the key exchange, then marks the device claimed and, for bridge types, sets its server
 * address. Any Exception goes to handleProcessFailure, whose retry callback restarts with one
 * deferral fewer.
 */
internal suspend fun ClaimingViewModel.runFixClaimAttempt(
    span: Span,
    deviceID: Int,
    deviceType: String,
    deferralsLeft: Int,
    onError: (String) -> Unit,
    forceRefresh: Boolean,
    onSuccess: () -> Unit,
    deviceGUID: String,
) {
    try {
        delay(300)
        val kexSpan = Telemetry.tracer("android_client")
            .spanBuilder("run_kex")
            .setSpanKind(SpanKind.INTERNAL)
            .apply { span?.let { setParent(Context.root().with(it)) } }
            .startSpan()
        var kexOk = false
        try {
            runKeyExchange(deviceID, kexSpan, forceRefresh = forceRefresh)
            kexOk = true
        } catch (t: Throwable) {
            if (t is ClaimException) kexSpan.setAttribute("claim.error_type", t::class.java.simpleName)
            kexSpan.recordException(t)
            // Rethrown so the outer catch handles the retry or error reporting.
            throw t
        } finally {
            // Set in finally so the span always ends; it is OK only when runKeyExchange returned
            // normally.
            kexSpan.setStatus(if (kexOk) StatusCode.OK else StatusCode.ERROR)
            kexSpan.end()
        }
        delay(300)
        setIsClaimedOnDevice(true, deviceID, span)
        if (deviceType.contains("bridge", ignoreCase = true)) {
            setBridgeServerAddress(deviceID, span)
        }
        span.addEvent("claim_state_fixed")
        withContext(Dispatchers.Main) {
            onSuccess()
        }
        endSpanOk(span)
    } catch (e: Exception) {
        handleProcessFailure(span, e, deviceID, deferralsLeft, onError) {
            fixClaimAttempt(span, deviceID, deviceGUID, deviceType, onSuccess, onError, deferralsLeft - 1)
        }
    }
}
