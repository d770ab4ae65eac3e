package com.lorvinex.claiming

import android.content.IntentFilter
import com.lorvinex.communication.Communication
import io.opentelemetry.api.trace.Span
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import timber.log.Timber

/**
 * Runs one key exchange per device at a time. It throws KeyExchangeFailed on a duplicate call or a
 * timeout, and CommNotConnected when the channel is unavailable.
 */
internal suspend fun ClaimingViewModel.performKeyExchange(
    deviceId: Int,
    certBytes: ByteArray?,
    forceRefresh: Boolean,
    span: Span
) {
    Timber.d(
        "Attempting KEX for $deviceId, hasCert=${certBytes != null}, forceRefresh=$forceRefresh, alreadyRunning=${runningKexDevices.containsKey(deviceId)}"
    )
    // Reserves the device atomically. This throw sits outside the try, so the finally never
    // removes the entry owned by the exchange already running.
    if (runningKexDevices.putIfAbsent(deviceId, Unit) != null) {
        Timber.w("KEX already running for $deviceId, failing to avoid silent skip")
        throw ClaimException.KeyExchangeFailed()
    }
    val deferred = CompletableDeferred<Unit>()
    val receiver = KeyExchangeReceiver(deviceId, span, deferred, this)
    try {
        // Gets a fresh instance when none is held or the held one is disconnected.
        if (comm == null || comm?.isConnected != true) {
            comm = Communication.getInstance(javaClass.canonicalName)
        }
        if (comm?.isConnected != true) {
            span.addEvent("kex_comm_not_connected")
            Timber.w("Secure channel unavailable for $deviceId (not connected), failing fast")
            throw ClaimException.CommNotConnected()
        }
        if (forceRefresh) {
            // Retry once after a pause, then force a reset if the channel is still busy
            var refreshd = comm?.refreshDSec() ?: false
            if (!refreshd) {
                Timber.d("refreshDSec deferred (busy), waiting before retry for $deviceId")
                delay(2400)
                refreshd = comm?.refreshDSec() ?: false
            }
            if (!refreshd) {
                Timber.w("refreshDSec still busy, forcing DSec reset for $deviceId")
                comm?.forceRefreshDSec()
            }
            delay(300)
        }
        // The certificate has to be handed over before startKeyExchange, which is what consumes
        // it.
        certBytes?.let { comm?.provideCertForNextKeyExchange(it) }
        val filter = IntentFilter().apply {
            addAction(
                "SECURITY_KEY_EXCHANGE"
            )
            addAction(
                "SECURITY_KEY_EXCHANGE_NOT_NECESSARY"
            )
            addAction(
                "SECURITY_KEY_EXCHANGE_IN_PROGRESS"
            )
        }
        // Registered before the start call, so a quick reply cannot arrive unheard.
        broadcastManager.registerReceiver(
            receiver,
            filter
        )
        val ok = comm?.startKeyExchange(deviceId, 132) ?: false
        if (!ok) {
            span.addEvent("kex_not_started")
            Timber.w("startKeyExchange did not dispatch for $deviceId, secure channel unavailable")
            throw ClaimException.CommNotConnected()
        }
        span.addEvent("kex_started")

        // Waits at most 40 s for the receiver to complete the deferred.
        withTimeout(40_000) {
            deferred.await()
        }
    } catch (e: TimeoutCancellationException) {
        span.addEvent("kex_timeout")
        // The DSec reset on timeout happens only when no certificate was supplied.
        if (certBytes == null) {
            comm?.forceRefreshDSec()
        }
        throw ClaimException.KeyExchangeFailed()
    } finally {
        try {
            // This can throw when an early exit skipped registration. It is swallowed so the
            // device entry is still released.
            broadcastManager.unregisterReceiver(receiver)
        } catch (e: Exception) {
            Timber.e(e)
        }
        runningKexDevices.remove(deviceId)
    }
}
