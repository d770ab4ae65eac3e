package com.lorvinex.claiming

import com.lorvinex.auth.data.Result
import com.lorvinex.claiming.message.DeviceClaimMessage
import com.lorvinex.telemetry.Telemetry
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanKind
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.context.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun ClaimingViewModel.runUnclaimAttempt(
    unclaimSpan: Span?,
    deviceID: Int,
    deferralsLeft: Int,
    onError: (String) -> Unit,
    forceRefresh: Boolean,
    message: DeviceClaimMessage,
    deviceGUID: String,
    onSuccess: () -> Unit,
    deviceType: String,
) {
    try {
        delay(300)

        // The parent is unclaimSpan on a root context; when unclaimSpan is null, the span takes
        // its parent from the current context.
        val kexSpan = Telemetry
            .tracer("android_client")
            .spanBuilder("run_kex")
            .setSpanKind(SpanKind.INTERNAL)
            .apply { unclaimSpan?.let { setParent(Context.root().with(it)) } }
            .startSpan()
        try {
            runKeyExchange(deviceID, kexSpan, forceRefresh = forceRefresh)
            kexSpan.setStatus(StatusCode.OK)
        } catch (t: Throwable) {
            if (t is ClaimException) {
                kexSpan.setAttribute("claim.error_type", t.javaClass.simpleName)
            }
            kexSpan.recordException(t)
            kexSpan.setStatus(StatusCode.ERROR)
            // Rethrow so the outer catch sees the failure; finally still ends the span.
            throw t
        } finally {
            kexSpan.end()
        }

        delay(1000)

        val sendMsgSpan = Telemetry
            .tracer("android_client")
            .spanBuilder("set_unclaim_on_device")
            .setSpanKind(SpanKind.INTERNAL)
            .apply { unclaimSpan?.let { setParent(Context.root().with(it)) } }
            .startSpan()
        try {
            // The server unclaim is requested only after the key exchange and the device message
            // have both completed without throwing.
            ClaimUtils.sendClaimMessage(
                message,
                broadcastManager,
                requireComm(),
                sendMsgSpan,
                { },
            )
            sendMsgSpan.setStatus(StatusCode.OK)
        } catch (t: Throwable) {
            if (t is ClaimException) {
                sendMsgSpan.setAttribute("claim.error_type", t.javaClass.simpleName)
            }
            sendMsgSpan.recordException(t)
            sendMsgSpan.setStatus(StatusCode.ERROR)
            throw t
        } finally {
            sendMsgSpan.end()
        }

        val reqSpan = Telemetry
            .tracer("android_client")
            .spanBuilder("unclaim_request")
            .setSpanKind(SpanKind.CLIENT)
            .apply { unclaimSpan?.let { setParent(Context.root().with(it)) } }
            .startSpan()
        try {
            val traceparent = Telemetry.toTraceparent(unclaimSpan)
            // The server request carries the parent unclaim span's traceparent, not reqSpan's, and
            // an Error without an exception still fails as UnclaimFailed.
            when (val result = certFetchingRepository.unclaimDevice(deviceGUID, traceparent)) {
                is Result.Error -> throw (result.exception ?: ClaimException.UnclaimFailed())
                else -> Unit
            }
            reqSpan.setStatus(StatusCode.OK)
        } catch (t: Throwable) {
            if (t is ClaimException) {
                reqSpan.setAttribute("claim.error_type", t.javaClass.simpleName)
            }
            reqSpan.recordException(t)
            reqSpan.setStatus(StatusCode.ERROR)
            throw t
        } finally {
            reqSpan.end()
        }

        Timber.i("Unclaim succeeded for $deviceID")
        // onSuccess runs on the main thread before the parent span is closed as OK.
        withContext(Dispatchers.Main) { onSuccess() }
        endSpanOk(unclaimSpan)
    } catch (e: Exception) {
        // Any Exception from the three steps ends here; the retry closure runs the whole attempt
        // again with deferralsLeft lowered by one. Throwables that are not Exceptions are not
        // caught.
        handleProcessFailure(
            unclaimSpan,
            e,
            deviceID,
            deferralsLeft,
            onError,
            {
                unclaimAttempt(
                    unclaimSpan,
                    deviceID,
                    deviceGUID,
                    deviceType,
                    onSuccess,
                    onError,
                    deferralsLeft - 1,
                )
            },
        )
    }
}
