/*
 * Routes incoming token and certificate-fragment messages, by source id, into a per-device
 * ClaimSession whose two deferreds a claiming coroutine waits on through awaitSessionData. A
 * session must be created before requests go out, because messages for a device with no session in
 * the map are dropped. It should be cleared afterwards so the id can be claimed again. Certificate
 * fragments, keyed by offset, are joined once they cover the announced size. The file also sends
 * the bridge server address parameter to a device and retries until a local broadcast delivers the
 * acknowledgement.
 */
package com.lorvinex.claiming

import android.content.IntentFilter
import android.os.Parcelable
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorvinex.claiming.message.TokenSignatureCertDataMessage
import com.lorvinex.claiming.message.TokenSignatureResponseMessage
import com.lorvinex.communication.Communication
import com.lorvinex.confparam.message.AckSetParamMessage
import com.lorvinex.confparam.param.ConfParam
import com.lorvinex.message.ActiveMessage
import com.lorvinex.util.AppPreferences
import io.opentelemetry.api.trace.Span
import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeout
import timber.log.Timber

object ClaimUtils {

    const val SERVER_ADDR_PARAM_ID = 4099L
    const val SERVER_ADDR_SEQ_NO = 203
    /**
     * Used by sendSetBridgeServerMessage as the per-attempt wait for an acknowledgement, not as a
     * pause between attempts.
     */
    const val GENERIC_RETRY_DELAY = 4000L
    const val DEFAULT_RETRY_COUNT = 6

    class ClaimSession(val deviceId: Int) {
        val tokenDeferred = CompletableDeferred<ByteArray>()
        val certDeferred = CompletableDeferred<ByteArray>()
        /**
         * Sorted by offset so assembleCert can walk the fragments in ascending order to check that
         * they are contiguous.
         */
        val certFragments = ConcurrentSkipListMap<Int, ByteArray>()

        /**
         * -1 means the size is not yet known. It is written only inside synchronized(session) in
         * handleCertFragment.
         */
        @Volatile
        var expectedCertSize = -1
    }

    /** Create a new per-device claim session. Throws if one already exists. */
    fun createSession(sessions: ConcurrentHashMap<Int, ClaimSession>, deviceId: Int): ClaimSession {
        val session = ClaimSession(deviceId)
        // putIfAbsent makes the check and the insert one atomic step, so two concurrent claims for
        // the same device cannot both get a session; on conflict the new session is discarded.
        if (sessions.putIfAbsent(deviceId, session) != null) {
            throw ClaimException.DeviceAlreadyClaiming()
        }
        Timber.d("Claim session created for deviceId: $deviceId")
        return session
    }

    /** Remove the per-device claim session. */
    fun clearSession(sessions: ConcurrentHashMap<Int, ClaimSession>, deviceId: Int) {
        // The session's deferreds are not completed here, so a coroutine still waiting on them
        // ends only through its own timeout.
        sessions.remove(deviceId)
        Timber.d("Claim session cleared: $deviceId")
    }

    /**
     * Process a TokenSignatureResponseMessage or TokenSignatureCertDataMessage.
     * Looks up the per-device session to route the data to the correct claim coroutine.
     */
    fun onTokenMessage(response: Any, sessions: ConcurrentHashMap<Int, ClaimSession>) {
        // Any other message type is ignored.
        when (response) {
            is TokenSignatureResponseMessage -> {
                handleTokenResponse(response, sessions)
            }

            is TokenSignatureCertDataMessage -> {
                handleCertFragment(response, sessions)
            }
        }
    }

    /**
     * Wait for both token and certificate data for a session.
     * Both must be received (in either order) before returning.
     */
    suspend fun awaitSessionData(session: ClaimSession, timeout: Long): Pair<ByteArray, ByteArray> =
        withTimeout(timeout) {
            // Awaiting the token first does not force an order, because each handler completes its
            // deferred on its own. One timeout covers the combined wait, and an exceptional
            // completion of either deferred is rethrown from await.
            session.tokenDeferred.await() to session.certDeferred.await()
        }

    private fun handleTokenResponse(
        response: TokenSignatureResponseMessage,
        sessions: ConcurrentHashMap<Int, ClaimSession>,
    ) {
        // Responses from devices without an active session are dropped.
        val session = sessions[response.src] ?: return

        val token = response.responseToken
        if (token == null) {
            // The isCompleted check keeps the first outcome; a late or duplicate response cannot
            // replace it.
            if (!session.tokenDeferred.isCompleted) {
                session.tokenDeferred.completeExceptionally(ClaimException.InvalidTokenResponse())
            }
            return
        }

        Timber.d("Token received for ${response.src}")
        if (!session.tokenDeferred.isCompleted) {
            session.tokenDeferred.complete(token)
        }
    }

    private fun handleCertFragment(
        response: TokenSignatureCertDataMessage,
        sessions: ConcurrentHashMap<Int, ClaimSession>,
    ) {
        Timber.d("Cert fragment received for ${response.src}")
        val session = sessions[response.src] ?: return

        val certData = response.certData
        if (certData == null) {
            if (!session.certDeferred.isCompleted) {
                session.certDeferred.completeExceptionally(ClaimException.InvalidTokenResponse())
            }
            return
        }

        // Locking on the session makes the insert, the size update and the assembly one step, so
        // two concurrently arriving fragments cannot both assemble or read a half-updated map.
        synchronized(session) {
            // Retransmitted offsets are dropped; the first copy is kept.
            if (session.certFragments.containsKey(response.offset)) return

            session.certFragments[response.offset] = certData

            // The size comes from the first fragment seen while it is unknown; certSize on later
            // fragments is ignored.
            if (session.expectedCertSize <= 0) {
                session.expectedCertSize = response.certSize
            }

            assembleCert(session)
        }
    }

    /**
     * Attempts to assemble certificate from received fragments.
     * Verifies contiguity and completes certDeferred when all bytes are present.
     */
    fun assembleCert(session: ClaimSession) {
        val expected = session.expectedCertSize
        // With no known size there is nothing to compare against.
        if (expected <= 0) return

        // Verify fragments are contiguous starting at offset 0
        // and that the total doesn't exceed expected size
        var totalLength = 0
        for ((offset, fragment) in session.certFragments) {
            // For example, with expected 300, fragments at 0 (128 bytes) and 256 (44 bytes): the
            // second offset 256 differs from the running total 128, so this returns and waits for
            // offset 128.
            if (offset != totalLength) return // gap found, wait for more
            if (offset + fragment.size > expected) {
                // Overflow: complete exceptionally to unblock awaitSessionData.
                if (!session.certDeferred.isCompleted) {
                    session.certDeferred.completeExceptionally(ClaimException.InvalidTokenResponse())
                }
                return
            }
            totalLength += fragment.size
        }

        // If all fragments received and total matches expected size
        if (totalLength == expected && !session.certDeferred.isCompleted) {
            val fullCert = ByteArray(expected)
            for ((offset, fragment) in session.certFragments) {
                fragment.copyInto(fullCert, offset)
            }
            session.certDeferred.complete(fullCert)
            Timber.d("Full certificate received ($expected bytes) for ${session.deviceId}")
        }
    }

    @Throws(URISyntaxException::class)
    suspend fun sendSetBridgeServerMessage(
        deviceID: Int,
        broadcastManager: LocalBroadcastManager,
        comm: Communication,
        span: Span,
        appPrefs: AppPreferences,
        retryDelayMillis: Long = GENERIC_RETRY_DELAY,
        maxRetries: Int = DEFAULT_RETRY_COUNT,
        responseHandler: (Parcelable) -> Unit
    ) {
        // A null syncServer leaves the host null. A malformed address makes URI throw
        // URISyntaxException, as declared above.
        val bridgeHost = appPrefs.syncServer?.let { URI(it).host }
        val param = ConfParam(SERVER_ADDR_PARAM_ID, SERVER_ADDR_SEQ_NO, 1).also { it.setValue(bridgeHost) }

        // The messages are built once and resent unchanged on every retry.
        val messages = param.generateSetBBMessages(appPrefs.myAddress, deviceID)
        val completableDeferred = CompletableDeferred<AckSetParamMessage>()

        val receiver =
            SetBridgeServerReceiver(
                span = span,
                ackReceived = completableDeferred,
                responseHandler = responseHandler
            )

        val filter = IntentFilter()
        filter.addAction(AckSetParamMessage::class.java.canonicalName)
        // The receiver is registered before the first send so a fast ack is not missed. The
        // finally block unregisters it after success, failure or cancellation.
        broadcastManager.registerReceiver(receiver, filter)
        try {
            // The deferred stays completed once an ack arrives, so an ack answering an earlier
            // attempt satisfies a later await immediately.
            retryWithTimeout(
                maxRetries = maxRetries,
                retryTimeout = retryDelayMillis,
                span = span,
                timeoutEventName = "set_bridge_timeout",
                onAttempt = { attempt ->
                    sendSetBridgeServerAttempt(messages, span, comm, attempt)
                },
                awaitCondition = {
                    completableDeferred.await()
                }
            )
        } finally {
            broadcastManager.unregisterReceiver(receiver)
        }
    }

    /**
     * Runs [onAttempt] and waits up to [retryTimeout] for [awaitCondition], up to [maxRetries] times.
     * The failure of the last attempt is rethrown; ClaimException and cancellation are rethrown at once.
     */
    suspend fun retryWithTimeout(
        maxRetries: Int,
        retryTimeout: Long,
        span: Span,
        timeoutEventName: String? = null,
        onAttempt: suspend (attempt: Int) -> Unit,
        awaitCondition: suspend () -> Unit
    ) {
        // With maxRetries of 0 nothing runs and the function returns without error.
        repeat(maxRetries) { attempt ->
            try {
                onAttempt(attempt)
                // The timeout applies per attempt: with the defaults, 6 attempts of 4000 ms wait
                // up to about 24 seconds in total.
                withTimeout(retryTimeout) { awaitCondition() }
                // This is a non-local return out of retryWithTimeout, since repeat is inline.
                return
            } catch (e: TimeoutCancellationException) {
                timeoutEventName?.let { span.addEvent(it) }
                if (attempt == maxRetries - 1) throw e
            } catch (e: CancellationException) {
                // Genuine cancellation of the caller is never retried.
                throw e
            } catch (e: ClaimException) {
                throw e
            } catch (e: Exception) {
                // Any other failure from onAttempt or awaitCondition is retried; only the failure
                // of the final attempt is rethrown.
                if (attempt == maxRetries - 1) throw e
            }
        }
    }
}
