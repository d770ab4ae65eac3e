/*
 * Listens for key-exchange broadcasts about one device address and turns them into the outcome of
 * a shared CompletableDeferred, which a caller such as awaitKeyExchange can suspend on. Success or
 * not-necessary completes it normally. An exchange that is already in progress, or one that
 * failed, completes it exceptionally. Each outcome is recorded as an event on the tracing span.
 */
package com.lorvinex.claiming

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.lorvinex.security.DSecJNI
import com.lorvinex.security.KeyExchangeStatusData

import io.opentelemetry.api.trace.Span

import kotlinx.coroutines.CompletableDeferred

import timber.log.Timber

/**
 * Only the first completion of the deferred takes effect, so later matching broadcasts leave the
 * result unchanged.
 */
internal class KeyExchangeReceiver(
    private val deviceID: Int,
    private val span: Span,
    private val deferred: CompletableDeferred<Unit>,
    private val model: ClaimingViewModel,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "SECURITY_KEY_EXCHANGE_IN_PROGRESS" ->
                if (intent.extras?.getInt("addr") == deviceID) {
                    // Another exchange running for this address ends the wait at once rather than
                    // waiting for that exchange to finish.
                    span.addEvent("kex_other_busy")
                    Timber.d("KEX in progress for $deviceID, failing fast to retry")
                    deferred.completeExceptionally(ClaimException.KeyExchangeFailed())
                }
            "SECURITY_KEY_EXCHANGE" ->
                if (intent.extras?.getInt("addr") == deviceID) {
                    // 12: exchange succeeded, 11: exchange failed
                    when (intent.extras?.getInt("statusCode")) {
                        // Any other status code is ignored, and the deferred stays pending.
                        DSecJNI.KE_DONE -> {
                            span.addEvent("kex_successful")
                            deferred.complete(Unit)
                        }
                        DSecJNI.KE_FAILED -> {
                            // A missing or differently typed statusData extra becomes null, and
                            // the failure is still reported.
                            val data = @Suppress("DEPRECATION")
                            intent.extras?.getSerializable("statusData") as? KeyExchangeStatusData
                            val reason = data?.describe() ?: "unknown reason"
                            Timber.w("KEX failed for $deviceID: $reason")
                            span.setAttribute("kex_failure_reason", data?.describe() ?: "unknown")
                            span.addEvent("kex_failed")
                            // The model picks the exception from the status data, which may be
                            // null.
                            deferred.completeExceptionally(model.kexFailureFor(data))
                        }
                    }
                }
            "SECURITY_KEY_EXCHANGE_NOT_NECESSARY" ->
                if (intent.extras?.getInt("addr") == deviceID) {
                    span.addEvent("kex_not_necessary")
                    deferred.complete(Unit)
                }
        }
    }
}
