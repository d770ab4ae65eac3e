/*
 * Drives each operation over two channels: the server through CertFetchingRepository and the
 * device through a shared Communication, with OpenTelemetry spans around each step. Each public
 * entry starts a parentless root span and an attempt with MAX_DEFERRALS deferrals. A failed
 * attempt goes to handleProcessFailure, whose retry lambda calls the attempt again with one fewer
 * deferral, and the root span is ended once, on final success or final failure. Claim attempts go
 * through the claimJobs channel, which the loop started in init drains in order, while fix and
 * unclaim attempts are launched directly on Dispatchers.IO. The sessions map is filled by
 * sendTokenToDevice and fed by tokenReceiver, and runningKexDevices keeps two key exchanges from
 * overlapping on one device.
 */
package com.lorvinex.claiming

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.Parcelable
import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorvinex.auth.data.Result
import com.lorvinex.claiming.message.DeviceClaimMessage
import com.lorvinex.claiming.message.FinishClaimPayload
import com.lorvinex.claiming.message.TokenSignatureCertDataMessage
import com.lorvinex.claiming.message.TokenSignatureMessage
import com.lorvinex.claiming.message.TokenSignatureResponseMessage
import com.lorvinex.communication.Communication
import com.lorvinex.feature.certFetching.CertFetchingRepository
import com.lorvinex.security.KeyExchangeStatusData
import com.lorvinex.security.KeyExchangeStatusData.KeyExchangeStatusType
import com.lorvinex.smartexp.CommonConst
import com.lorvinex.smartexp.SmartApp
import com.lorvinex.telemetry.Telemetry
import com.lorvinex.util.AppPreferences
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanKind
import io.opentelemetry.api.trace.StatusCode
import io.opentelemetry.context.Context
import io.opentelemetry.extension.kotlin.asContextElement
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import timber.log.Timber

/**
 * Claims devices into a device group, unclaims them and repairs a broken claim.
 *
 * Claim: server claim begin (token) → AM 171 token signature by the device → server claim finish
 * with the proof → key exchange with the returned comms certificate → AM 170 claim flag → for
 * bridges, the server host on AM 144. Claims run one at a time through a queue.
 * Unclaim: key exchange → AM 170 flag off → server unclaim. Fix claim: key exchange → claim flag →
 * bridge server.
 *
 * onSuccess and onError are called on the main thread. A failed attempt is retried (deferred) up
 * to MAX_DEFERRALS times before onError gets the failure's message.
 */
class ClaimingViewModel(
    private val appPrefs: AppPreferences,
    private val certFetchingRepository: CertFetchingRepository,
    appContext: SmartApp,
) : ViewModel() {

    companion object {
        /** Retries of a whole claim, unclaim or fix attempt after its first failure. */
        const val MAX_DEFERRALS = 2

        /** Version byte at the head of the claim-finish proof. */
        private const val PROOF_VERSION = 1
    }

    /**
     * Acquired lazily from Communication.getInstance under this class's canonical name by
     * requireComm or performKeyExchange, and fetched again whenever it is not connected; a
     * non-null value is what tells onCleared that a release is owed.
     */
    private var comm: Communication? = null

    /** Devices with a key exchange started by this model; one at a time per device. */
    private val runningKexDevices = ConcurrentHashMap<Int, Unit>()

    private val broadcastManager = LocalBroadcastManager.getInstance(appContext)

    /** Open token-signature sessions by device id. */
    private val sessions = ConcurrentHashMap<Int, ClaimUtils.ClaimSession>()

    /** Claim jobs with their telemetry context, run one after the other. */
    private val claimJobs = Channel<Pair<Context?, suspend () -> Unit>>(Channel.UNLIMITED)

    /** Routes the device's token signature and certificate fragments (AM 171) to its session. */
    private val tokenReceiver = object : BroadcastReceiver() {
        // Called for each broadcast with one of the two token actions registered in init; an
        // intent without extras or without a "message" parcelable is ignored.
        override fun onReceive(context: android.content.Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val message = intent.extras?.getParcelable<Parcelable>("message") ?: return
            ClaimUtils.onTokenMessage(message, sessions)
        }
    }

    /**
     * Registered for the model's whole life rather than per claim, so fragments arriving for any
     * open session are caught; onCleared holds the matching unregister.
     */
    init {
        val filter = IntentFilter()
        filter.addAction(TokenSignatureResponseMessage::class.java.canonicalName)
        filter.addAction(TokenSignatureCertDataMessage::class.java.canonicalName)
        broadcastManager.registerReceiver(tokenReceiver, filter)

        // The single consumer is what puts claims in order: each queued job is awaited through
        // enqueueClaimJobResult before the next one is taken, and the loop ends when claimJobs is
        // closed or viewModelScope is cancelled.
        viewModelScope.launch {
            for ((telemetryContext, job) in claimJobs) {
                try {
                    enqueueClaimJobResult(telemetryContext, job)
                } catch (e: CancellationException) {
                    // Rethrown so the loop stops with the scope; CancellationException is itself
                    // an Exception and would otherwise be logged and the loop would go on.
                    throw e
                } catch (e: Exception) {
                    // The job bodies report their own failures; this only keeps the queue running.
                    Timber.e(e, "Claim job failed")
                }
            }
        }
    }

    override fun onCleared() {
        // Unregistered first, so no token fragment reaches sessions once the model is being
        // cleared.
        broadcastManager.unregisterReceiver(tokenReceiver)
        // Closing the channel ends the consumer's for loop; after this, trySend in enqueueClaimJob
        // returns a failed result and the job is dropped without an error.
        claimJobs.close()
        // Released only when acquired: releasing with no holders left tears the connection down.
        if (comm != null) {
            Communication.releaseInstance(javaClass.canonicalName)
        }
        super.onCleared()
    }

    /**
     * Claims the device into the device group areaId. The device list calls this for each device
     * to claim; the claims run one after the other.
     */
    fun claimDevice(
        areaId: Long,
        deviceType: String,
        deviceGUID: String,
        deviceID: Int,
        deviceVersion: Int,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) {
        // Every retry of this claim reuses claimSpan, so all attempts appear under one trace.
        val claimSpan = startRootSpan("claim_device", deviceGUID)
        claimAttempt(claimSpan, areaId, deviceType, deviceGUID, deviceID, deviceVersion, onSuccess, onError, MAX_DEFERRALS)
    }

    /** Sets the claim flag (and the bridge server) again on a device the server has claimed. */
    fun fixClaim(
        deviceID: Int,
        deviceGUID: String,
        deviceType: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) {
        // Fix and unclaim attempts do not go through claimJobs, so they can run alongside a queued
        // claim; only the runningKexDevices check stops two key exchanges on the same device.
        val fixSpan = startRootSpan("fix_claim", deviceGUID)
        fixClaimAttempt(fixSpan, deviceID, deviceGUID, deviceType, onSuccess, onError, MAX_DEFERRALS)
    }

    /** Clears the claim flag on the device, then unclaims it on the server. */
    fun unClaimDevice(
        deviceID: Int,
        deviceGUID: String,
        deviceType: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) {
        val unclaimSpan = startRootSpan("unclaim_device", deviceGUID)
        unclaimAttempt(unclaimSpan, deviceID, deviceGUID, deviceType, onSuccess, onError, MAX_DEFERRALS)
    }

    /**
     * setNoParent makes each claim, fix or unclaim its own trace even when it is called while
     * another span is current.
     */
    private fun startRootSpan(name: String, deviceGUID: String): Span =
        Telemetry.tracer(Telemetry.OTEL_SCOPE_NAME)
            .spanBuilder(name)
            .setSpanKind(SpanKind.INTERNAL)
            .setNoParent()
            .setAttribute("device_guid", deviceGUID)
            .startSpan()

    /**
     * Starts fetching the claim token at once and queues the rest of the claim behind the claims
     * already queued.
     */
    internal fun claimAttempt(
        claimSpan: Span,
        areaId: Long,
        deviceType: String,
        deviceGUID: String,
        deviceID: Int,
        deviceVersion: Int,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        deferralsLeft: Int,
    ) {
        // viewModelScope has a SupervisorJob, so a failing fetch does not cancel the scope; its
        // exception comes out at tokenDeferred.await() in claimAttemptBody. The fetch runs while
        // earlier claims are still queued, so the token may already be there when this job is
        // dequeued.
        val tokenDeferred = viewModelScope.async(Dispatchers.IO) { fetchClaimToken(deviceGUID, claimSpan) }
        // Context.root().with(claimSpan) becomes part of the job's coroutine context in
        // enqueueClaimJobResult, so spans the job starts from the current context nest under
        // claimSpan.
        enqueueClaimJob(Context.root().with(claimSpan)) {
            claimAttemptBody(deviceID, deviceGUID, deferralsLeft, tokenDeferred, deviceVersion, claimSpan, areaId, deviceType, onSuccess, onError)
        }
    }

    private fun enqueueClaimJob(telemetryContext: Context?, job: suspend () -> Unit) {
        // claimJobs is UNLIMITED, so trySend fails only once the channel is closed; the result is
        // not checked.
        claimJobs.trySend(telemetryContext to job)
    }

    internal fun fixClaimAttempt(
        span: Span,
        deviceID: Int,
        deviceGUID: String,
        deviceType: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        deferralsLeft: Int,
    ) {
        // forceRefresh worked out: with MAX_DEFERRALS = 2 the first attempt has deferralsLeft 2
        // and passes false, while the retries with 1 and 0 pass true.
        viewModelScope.launch(Dispatchers.IO) {
            // A retry refreshes DSec, so the key exchange starts from fresh keys.
            runFixClaimAttempt(span, deviceID, deviceType, deferralsLeft, onError, deferralsLeft < MAX_DEFERRALS, onSuccess, deviceGUID)
        }
    }

    internal fun unclaimAttempt(
        unclaimSpan: Span?,
        deviceID: Int,
        deviceGUID: String,
        deviceType: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        deferralsLeft: Int,
    ) {
        // The claim flag is false here, and the message is built anew for each attempt, retries
        // included.
        val message = DeviceClaimMessage(appPrefs.myAddress, deviceID, false)
        viewModelScope.launch(Dispatchers.IO) {
            runUnclaimAttempt(unclaimSpan, deviceID, deferralsLeft, onError, deferralsLeft < MAX_DEFERRALS, message, deviceGUID, onSuccess, deviceType)
        }
    }

    /** GET claim/begin; returns the Base64 token the device has to sign. */
    private suspend fun fetchClaimToken(deviceGUID: String, span: Span): String =
        Telemetry.runWithTelemetry("claim_begin_request", SpanKind.CLIENT, parentSpan = span) { reqSpan ->
            val traceparent = with(Telemetry) { reqSpan.toTraceparent() }
            // Any Error becomes the thrown exception, or TokenFetchFailed when it carries none; a
            // Success with a null token throws TokenMissing.
            when (val result = certFetchingRepository.startClaimingDevice(deviceGUID, traceparent)) {
                is Result.Error -> throw (result.exception ?: ClaimException.TokenFetchFailed())
                is Result.Success -> result.data.token ?: throw ClaimException.TokenMissing()
            }
        }

    /**
     * Sends the token to the device on AM 171 until its signature and its certificate have both
     * arrived, and returns them as (signature, certificate).
     */
    internal suspend fun sendTokenToDevice(deviceID: Int, deviceVersion: Int, token: String, span: Span): Pair<ByteArray, ByteArray> {
        // The session is opened before the first send, so a reply arriving right after the write
        // already has an entry in sessions.
        val session = ClaimUtils.createSession(sessions, deviceID)
        try {
            val message = TokenSignatureMessage(appPrefs.myAddress, deviceID, deviceVersion, token)
            // The positional arguments are the retry count, the delay, the span, the timeout event
            // name and the per-attempt send, whose attempt index is ignored.
            ClaimUtils.retryWithTimeout(
                ClaimUtils.DEFAULT_RETRY_COUNT,
                ClaimUtils.GENERIC_RETRY_DELAY,
                span,
                "token_signature_timeout",
                { _: Int ->
                    requireComm().writeMessage(message)
                    span.addEvent("send_token_signature_message")
                },
                awaitCondition = { session.awaitSessionData() }
            )
            // Called again after the retry loop to take the result; the finally clears the session
            // on every path, so a later attempt for this device opens a fresh one.
            return session.awaitSessionData()
        } catch (e: TimeoutCancellationException) {
            // A timeout is turned into DeviceTimeout, so handleProcessFailure records a
            // ClaimException type on the span.
            throw ClaimException.DeviceTimeout()
        } finally {
            ClaimUtils.clearSession(sessions, deviceID)
        }
    }

    /**
     * POST claim/finish with the proof (version, device certificate, token signature); returns the
     * comms certificate (a NodeKeySet) the server sends back.
     */
    internal suspend fun finishClaim(
        areaId: Long,
        deviceType: String,
        deviceGUID: String,
        deviceToken: Pair<ByteArray, ByteArray>,
        span: Span,
    ): ByteArray {
        // The pair comes from sendTokenToDevice as (signature, certificate), while the proof puts
        // the certificate before the signature.
        val (tokenResponse, certificate) = deviceToken
        val proof = FinishClaimPayload(PROOF_VERSION, certificate, tokenResponse).encode()
        return Telemetry.runWithTelemetry("claim_finish_request", SpanKind.CLIENT, parentSpan = span) { reqSpan ->
            val traceparent = with(Telemetry) { reqSpan.toTraceparent() }
            when (val result = certFetchingRepository.finishClaimingDevice(deviceGUID, proof, areaId, deviceType, traceparent)) {
                is Result.Error -> throw (result.exception ?: ClaimException.FinishClaimFailed())
                is Result.Success -> {
                    // successful must be exactly true; a null counts as failure.
                    if (result.data.successful != true) throw ClaimException.FinishClaimFailed()
                    val commsCert = result.data.commsCert ?: throw ClaimException.NoCertificateReceived()
                    // A malformed Base64 string makes Base64.decode throw
                    // IllegalArgumentException, which claimAttemptBody handles like any other
                    // failure and retries.
                    Base64.decode(commsCert, Base64.DEFAULT)
                }
            }
        }
    }

    /** Key exchange with the comms certificate, claim flag, bridge server, then onSuccess. */
    internal suspend fun configureDevice(deviceID: Int, deviceType: String, bs: ByteArray, span: Span, onSuccess: () -> Unit) {
        // certBytes is non-null here, so a timeout in performKeyExchange does not force a DSec
        // reset on this path.
        performKeyExchange(deviceID, bs, false, span)
        delay(300)
        setIsClaimedOnDevice(true, deviceID, span)
        // The test is a case-insensitive substring match, so any type name containing "bridge" in
        // any case also gets the server address.
        if (deviceType.contains("bridge", ignoreCase = true)) {
            setBridgeServerAddress(deviceID, span)
        }
        span.addEvent("device_configured")
        // onSuccess runs on Dispatchers.Main; claimAttemptBody ends the span only after this
        // returns.
        withContext(Dispatchers.Main) {
            runConfigureDeviceSuccess(onSuccess)
        }
    }

    /**
     * A key exchange without a certificate, used by fix and unclaim; with no certificate, a
     * timeout in performKeyExchange also forces a DSec reset.
     */
    internal suspend fun runKeyExchange(deviceID: Int, span: Span, forceRefresh: Boolean) {
        performKeyExchange(deviceID, null, forceRefresh, span)
    }

    /** Sends the claim flag on AM 170 until the device acknowledges it. */
    internal suspend fun setIsClaimedOnDevice(isClaimed: Boolean, deviceID: Int, span: Span) {
        val message = DeviceClaimMessage(appPrefs.myAddress, deviceID, isClaimed)
        try {
            // Only a timeout is converted, to SetClaimStateFailed; any other exception from the
            // send passes through unchanged.
            sendClaimMessage(broadcastManager, span, ClaimResponseLogger, requireComm(), message)
        } catch (e: TimeoutCancellationException) {
            throw ClaimException.SetClaimStateFailed()
        }
    }

    /** Sets the server host as the bridge's server address (AM 144). */
    internal suspend fun setBridgeServerAddress(deviceID: Int, span: Span) {
        try {
            ClaimUtils.sendSetBridgeServerMessage(
                deviceID, broadcastManager, requireComm(), span, appPrefs, responseHandler = SetBridgeAddressLogger
            )
        } catch (e: TimeoutCancellationException) {
            throw ClaimException.SetBridgeAddressFailed()
        }
    }

    /** The connected Communication, or CommNotConnected. */
    internal fun requireComm(): Communication {
        // A connected instance is reused; otherwise the instance is fetched again, and the check
        // after the fetch throws CommNotConnected if it is still not connected.
        if (comm?.isConnected != true) {
            comm = Communication.getInstance(javaClass.canonicalName)
        }
        return comm?.takeIf { it.isConnected } ?: throw ClaimException.CommNotConnected()
    }

    /**
     * Maps a key-exchange status to a ClaimException; a null status or any type not listed gives
     * the generic KeyExchangeFailed.
     */
    internal fun kexFailureFor(data: KeyExchangeStatusData?): Throwable = when (data?.type) {
        KeyExchangeStatusType.TIMEOUT -> ClaimException.KexTimeout()
        KeyExchangeStatusType.CERT_DOES_NOT_MATCH -> ClaimException.CertMismatch()
        KeyExchangeStatusType.COULD_NOT_FETCH_CERT -> ClaimException.CertUnavailable()
        else -> ClaimException.KeyExchangeFailed()
    }

    /**
     * Null-safe because the unclaim span is nullable.
     */
    internal fun endSpanOk(span: Span?) {
        span?.setStatus(StatusCode.OK)
        span?.end()
    }

    /**
     * Retries the attempt after a pause while deferrals are left; otherwise ends the span as failed
     * and hands the failure's message to onError.
     */
    internal suspend fun handleProcessFailure(
        span: Span?,
        e: Exception,
        deviceID: Int,
        deferralsLeft: Int,
        onError: (String) -> Unit,
        retry: suspend () -> Unit,
    ) {
        // A cancelled model (onCleared) neither retries nor reports.
        currentCoroutineContext().ensureActive()
        Timber.w(e, "Claim process failed for $deviceID, deferrals left: $deferralsLeft")
        // The attribute is overwritten on each failed attempt, so it ends up holding the type of
        // the last failure.
        if (e is ClaimException) span?.setAttribute("claim.error_type", e.javaClass.simpleName)
        span?.recordException(e)
        // Worked example with MAX_DEFERRALS = 2: failures at deferralsLeft 2 and 1 are retried
        // after GENERIC_RETRY_DELAY, while a failure at 0 ends the span with ERROR and calls
        // onError, so one device gets at most three attempts.
        if (deferralsLeft > 0) {
            span?.addEvent("claim_process_deferred")
            delay(ClaimUtils.GENERIC_RETRY_DELAY)
            // Each retry target (claimAttempt, fixClaimAttempt, unclaimAttempt) only enqueues or
            // launches the next attempt and returns, so this call does not wait for that attempt.
            retry()
        } else {
            span?.setStatus(StatusCode.ERROR)
            span?.end()
            withContext(Dispatchers.Main) {
                reportProcessFailure(onError, e)
            }
        }
    }

    internal suspend fun claimAttemptBody(
        deviceID: Int,
        deviceGUID: String,
        deferralsLeft: Int,
        tokenDeferred: Deferred<String>,
        deviceVersion: Int,
        claimSpan: Span,
        areaId: Long,
        deviceType: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
    ) {
        Timber.i("Claim job dequeued for $deviceID (guid=$deviceGUID, deferralsLeft=$deferralsLeft)")
        try {
            // await rethrows the fetch's failure, which lands in the catch below like the failure
            // of any later step.
            val token = tokenDeferred.await()
            val deviceToken = sendTokenToDevice(deviceID, deviceVersion, token, claimSpan)

            val bs = finishClaim(areaId, deviceType, deviceGUID, deviceToken, claimSpan)

            Timber.d("Token/cert phase succeeded for $deviceID; configuring device")
            configureDevice(deviceID, deviceType, bs, claimSpan, onSuccess)
            Timber.i("Claim succeeded for $deviceID")
            endSpanOk(claimSpan)
        } catch (e: Exception) {
            // If this job fails or is cancelled while still waiting, the fetch is stopped; once
            // the fetch has finished, cancel does nothing.
            tokenDeferred.cancel()
            // Retry callback re-runs the claim with one fewer deferral left
            handleProcessFailure(claimSpan, e, deviceID, deferralsLeft, onError) {
                // The retry starts a new token fetch through claimAttempt and goes to the back of
                // the queue, behind any claims queued in the meantime.
                claimAttempt(claimSpan, areaId, deviceType, deviceGUID, deviceID, deviceVersion, onSuccess, onError, deferralsLeft = deferralsLeft - 1)
            }
        }
    }

    /**
     * Every job queued through claimAttempt carries Context.root().with(claimSpan);
     * asContextElement makes that context current for the job on Dispatchers.IO.
     */
    internal suspend fun enqueueClaimJobResult(
        telemetryContext: Context?,
        job: suspend () -> Unit,
    ) = withContext(Dispatchers.IO + telemetryContext!!.asContextElement()) {
        runClaimJob(job)
    }

    /**
     * Called by configureDevice on the main thread.
     */
    internal fun runConfigureDeviceSuccess(onSuccess: () -> Unit) {
        onSuccess()
    }

    internal suspend fun runFixClaimAttempt(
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
            // Waits 300 ms before the key exchange, and another 300 ms between the exchange and
            // the claim flag.
            delay(300)
            // The run_kex span is parented to the fix span explicitly through Context.root().with,
            // not through whatever context is current.
            val kexSpan = Telemetry.tracer("android_client")
                .spanBuilder("run_kex")
                .setSpanKind(SpanKind.INTERNAL)
                .apply { span?.let { setParent(Context.root().with(it)) } }
                .startSpan()
            // kexOk tells the finally which status to set, so the span is ended exactly once
            // whether the exchange succeeds or throws.
            var kexOk = false
            try {
                runKeyExchange(deviceID, kexSpan, forceRefresh = forceRefresh)
                kexOk = true
            } catch (t: Throwable) {
                if (t is ClaimException) kexSpan.setAttribute("claim.error_type", t::class.java.simpleName)
                kexSpan.recordException(t)
                // Rethrown to the outer catch, which passes it to handleProcessFailure for a retry
                // or the final onError.
                throw t
            } finally {
                kexSpan.setStatus(if (kexOk) StatusCode.OK else StatusCode.ERROR)
                kexSpan.end()
            }
            delay(300)
            // Unlike configureDevice, no server request comes before this; only the device is
            // reconfigured.
            setIsClaimedOnDevice(true, deviceID, span)
            if (deviceType.contains("bridge", ignoreCase = true)) {
                setBridgeServerAddress(deviceID, span)
            }
            span.addEvent("claim_state_fixed")
            withContext(Dispatchers.Main) {
                // onSuccess runs before endSpanOk, the same order as on the claim path.
                onSuccess()
            }
            endSpanOk(span)
        } catch (e: Exception) {
            handleProcessFailure(span, e, deviceID, deferralsLeft, onError) {
                fixClaimAttempt(span, deviceID, deviceGUID, deviceType, onSuccess, onError, deferralsLeft - 1)
            }
        }
    }

    internal fun runFixClaimAttemptSuccess(onSuccess: () -> Unit) {
        onSuccess()
    }

    internal suspend fun runUnclaimAttempt(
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
            // Waits 300 ms before the key exchange, and 1000 ms after it before the flag is sent.
            delay(300)

            // Each step's child span is ended in its own finally and the failure rethrown, so a
            // failed step ends its span with ERROR, skips the later steps and sends the whole
            // attempt to handleProcessFailure.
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
                // The device is told first; if this send fails, the server unclaim below is not
                // reached, and the retry repeats the key exchange and the send.
                sendClaimMessage(
                    broadcastManager,
                    sendMsgSpan,
                    UnclaimResponseLogger,
                    requireComm(),
                    message,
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
                val traceparent = with(Telemetry) { reqSpan.toTraceparent() }
                // The server request carries reqSpan's traceparent, and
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
            // onSuccess is called on the main thread, and only then is the root span ended.
            withContext(Dispatchers.Main) { onSuccess() }
            endSpanOk(unclaimSpan)
        } catch (e: Exception) {
            handleProcessFailure(
                unclaimSpan,
                e,
                deviceID,
                deferralsLeft,
                onError,
                {
                    // unclaimAttempt builds a new message, and because deferralsLeft is now below
                    // MAX_DEFERRALS, it asks for a DSec refresh.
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

    internal suspend fun performKeyExchange(
        deviceId: Int,
        certBytes: ByteArray?,
        forceRefresh: Boolean,
        span: Span
    ) {
        Timber.d(
            "Attempting KEX for $deviceId, hasCert=${certBytes != null}, forceRefresh=$forceRefresh, alreadyRunning=${runningKexDevices.containsKey(deviceId)}"
        )
        // putIfAbsent checks and claims the device in one atomic step; when it fails, the throw
        // comes before the try, so the finally does not remove the entry owned by the exchange
        // already running.
        if (runningKexDevices.putIfAbsent(deviceId, Unit) != null) {
            Timber.w("KEX already running for $deviceId, failing to avoid silent skip")
            throw ClaimException.KeyExchangeFailed()
        }
        val deferred = CompletableDeferred<Unit>()
        val receiver = KeyExchangeReceiver(deviceId, span, deferred, this)
        try {
            // The same reconnect as requireComm, written out so the failure can be recorded on the
            // span first.
            if (comm == null || comm?.isConnected != true) {
                comm = Communication.getInstance(javaClass.canonicalName)
            }
            if (comm?.isConnected != true) {
                span.addEvent("kex_comm_not_connected")
                Timber.w("Secure channel unavailable for $deviceId (not connected), failing fast")
                throw ClaimException.CommNotConnected()
            }
            // Worked timing: a busy first refreshDSec adds 2400 ms before the second try, a second
            // failure calls forceRefreshDSec, and a 300 ms pause follows, so about 2.7 s can pass
            // before the exchange starts.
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
            // The certificate is handed over before startKeyExchange is called below; the fix and
            // unclaim paths pass none.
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
            // Registered before startKeyExchange, so a status broadcast sent at once is not
            // missed; the receiver gets deviceId, the span, the deferred awaited below and this
            // model.
            broadcastManager.registerReceiver(
                receiver,
                filter
            )
            // A false return or a null comm both count as not connected.
            val ok = comm?.startKeyExchange(deviceId, CommonConst.AMID_ENCRYPTED) ?: false
            if (!ok) {
                span.addEvent("kex_not_started")
                Timber.w("startKeyExchange did not dispatch for $deviceId, secure channel unavailable")
                throw ClaimException.CommNotConnected()
            }
            span.addEvent("kex_started")

            // The wait is bounded at 40 s; if the deferred is completed with an exception, await
            // rethrows that exception unchanged.
            withTimeout(40_000) {
                deferred.await()
            }
        } catch (e: TimeoutCancellationException) {
            // Only the 40 s timeout lands here; on the certificate-less path it also forces a DSec
            // reset before KeyExchangeFailed is thrown.
            span.addEvent("kex_timeout")
            if (certBytes == null) {
                comm?.forceRefreshDSec()
            }
            throw ClaimException.KeyExchangeFailed()
        } finally {
            // The unregister is wrapped so that a failure there neither replaces the exception in
            // flight nor skips removing deviceId, which would block every later exchange for this
            // device.
            try {
                broadcastManager.unregisterReceiver(receiver)
            } catch (e: Exception) {
                Timber.e(e)
            }
            runningKexDevices.remove(deviceId)
        }
    }
}
