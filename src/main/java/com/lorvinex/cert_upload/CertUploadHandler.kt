/*
 * Drives one certificate change on the device at dst as a state machine. It fetches a bundle
 * holding the new device certificate and a distributor certificate from the certificate service,
 * runs a key exchange, sends a cert update init, uploads the new certificate in fragments and
 * requests confirmation. Once the device reports success or, for an UPLOAD change, starts a key
 * exchange, it runs a confirming key exchange. Each transition sets state and calls tick(), which
 * runs tick_() on a private coroutine scope to do the work of the new state. receive(),
 * keyExchangeStatus(), the network handlers and the timeout runnable move the state on from device
 * replies, key exchange statuses, HTTP failures and silence. The run ends in SUCCESS or FAILED,
 * which tick_() reports through the callback with failReason, or in CANCELLED.
 */
package com.lorvinex.cert_upload

import android.content.Intent
import android.os.Handler
import android.util.Base64
import com.lorvinex.cert_upload.message.CertUpdateMessage
import com.lorvinex.message.IActiveMessageSend
import com.lorvinex.security.DSecJNI
import com.lorvinex.security.KeyExchangeStatusData
import com.lorvinex.server.HttpStatusCodes
import com.lorvinex.server.api.CertificateProvider
import com.lorvinex.server.api.certprovider.CertChangeBundleRequest
import com.lorvinex.server.api.certprovider.CertificateService
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.SecurityConst
import java.math.BigInteger
import java.util.Locale
import java.util.Random
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.koin.core.component.KoinComponent
import retrofit2.Response
import timber.log.Timber

/**
 * One instance carries one run. start() does nothing unless state is IDLE, and no transition in
 * this class leads back to IDLE. src and dst address every CertUpdateMessage, certType is sent as
 * its value in the bundle request and picks the wording of the start log, deviceCert is sent as
 * the requested certificate and deviceGuid is passed to certChangeBundle.
 */
class CertUploadHandler (
    private val src: Int,
    private val dst: Int,
    val callback: ICertUploadHandlerCallback,
    private val certType: CertUploadConst.CertType,
    private val deviceCert: String,
    private val deviceGuid: String) : KoinComponent
{
    // Everything the handler needs from the app goes through this interface: sending messages
    // (inherited send), logging, progress and result reporting, and control of the security layer.
    // Most calls from tick_() are wrapped in withContext(Dispatchers.Main).
    interface ICertUploadHandlerCallback : IActiveMessageSend {
        fun log(level: Int, msg: String)
        /**
         * Called on cancel, before each key exchange, when loading the device cert and on SUCCESS
         * or FAILED; its Boolean result is never read here.
         */
        fun refreshDSec(): Boolean
        fun provideCertForNextKeyExchange(cert: ByteArray?)
        /**
         * Its result decides the key exchange step: false moves the run straight to FAILED.
         */
        fun startKeyExchange(addr: Int, am: Int): Boolean
        /**
         * The largest payload for an active message to addr; tick_() subtracts
         * CUH_PAYLOAD_OVERHEAD and CUH_HEADER_SIZE from it to get the fragment size.
         */
        fun maxPayloadLength(addr: Int, am: Int): Int
        fun progress(statusStrId: Int, vararg formatArgs: Any?)
        fun progressAlt(statusStrId: Int, formatArgStrId: Int)
        fun success()
        fun failed(errorStrId: Int, vararg formatArgs: Any?)
        // Returns the current certificate of the device at dst, or null
        fun getCurrentDeviceCert(dst: Int): String?
    }

    // A SupervisorJob is not used, so a failure in one launched tick can cancel the scope's Job.
    // After cancel() or finalize() the scope launches no further work, which is how tick() calls
    // become inert once a run is cancelled.
    private val scope = CoroutineScope(Job().plus(Dispatchers.Default).plus(CoroutineName("CertUploadHandler")))

    // Created on first use, which is the FETCH_CERT_CHANGE_BUNDLE step.
    private val certificateService: CertificateService by lazy {
        CertificateProvider.createService(CertificateService::class.java)
    }

    // The order of next() is the normal path of a run. SUCCESS, FAILED and CANCELLED are reached
    // only through setState() and are not left again.
    internal enum class State {
        IDLE,
        FETCH_CERT_CHANGE_BUNDLE,
        KEYEX_INIT,
        UPDATE_INIT,
        SEND_CERT,
        REQUEST_CONFIRMATION,
        LOAD_DEVICE_CERT,
        KEYEX_CONFIRM,
        SUCCESS,
        FAILED,
        CANCELLED;

        /**
         * Terminal and cancelled states map to IDLE, but nextState() is only ever called from
         * running states.
         */
        fun next() : State {
            return when (this) {
                IDLE -> FETCH_CERT_CHANGE_BUNDLE
                FETCH_CERT_CHANGE_BUNDLE -> KEYEX_INIT
                KEYEX_INIT -> UPDATE_INIT
                UPDATE_INIT -> SEND_CERT
                SEND_CERT -> REQUEST_CONFIRMATION
                REQUEST_CONFIRMATION -> LOAD_DEVICE_CERT
                LOAD_DEVICE_CERT -> KEYEX_CONFIRM
                KEYEX_CONFIRM -> SUCCESS
                else -> IDLE
            }
        }
    }

    // Read and written both from the main thread (receive, keyExchangeStatus, timeout, cancel) and
    // from tick_() on Dispatchers.Default, with no synchronization.
    internal var state = State.IDLE

    // Byte position of the next fragment in deviceNewCert; reset to 0 on every SEND_CERT pass so a
    // resend starts from the first byte.
    private var offset: Int = 0
    // Payload bytes per fragment. For example, maxPayloadLength of 60 gives 60 - 24 - 4 = 32.
    private var maxFragSize: Int = 0
    // The coroutine currently running the fragment loop, kept so that a new SEND_CERT pass can
    // cancel and await it before starting again.
    private var sendCertJob: Job? = null
    // Decoded from the bundle and required to be exactly CUH_MOTE_NKS_LENGTH bytes; it is both the
    // uploaded certificate and the certificate given to the confirming key exchange.
    private var deviceNewCert: ByteArray? = null
    // Decoded from the bundle; handed to the security layer for the first key exchange and before
    // the update init.
    private var distributorCert: ByteArray? = null
    // Filled from the CERT_UPDATE_START payload; stays empty if that message carries no data.
    private var guid: String = ""

    // Attempt counter for the current state. It is cleared by nextState() and on a key exchange
    // request during upload, and raised after each key exchange start, init send and completed
    // fragment pass. It is compared against the CUH_*_RETRIES limits.
    private var retries: Int = 0
    // Counts confirmation requests over the whole run; nothing resets it, so returning to
    // REQUEST_CONFIRMATION after a resend keeps the earlier count.
    private var confirmationRetries: Int = 0
    // Exchange id of the key exchange being followed; set to null before each exchange starts and
    // fixed by the first status that arrives afterwards.
    private var currentExchangeId: Int? = null
    // String resource passed to failed(); it must be set before the tick that enters FAILED runs
    // tick_().
    private var failReason: Int = 0
    // When non-null, passed to failed() as the format argument; otherwise failed() is called with
    // the resource alone.
    private var failReasonFormatArg: Any? = null
    // A value in 0..254 chosen per instance and sent in every CertUpdateMessage.
    private val uid = Random().nextInt(255)

    // Bound to the looper of the thread that creates the handler, so the timeout runnable runs
    // there, not on the coroutine dispatcher.
    private val handler = Handler()
    // Fires when no expected reply arrived in time. Below the retry limit, calling tick() repeats
    // the current step. For example, UPDATE_INIT sends at most five inits with 16 s each, and
    // REQUEST_CONFIRMATION sends at most four requests with 6 s each. At the limit, tick() enters
    // FAILED instead.
    private val timeout = Runnable {
        when (state) {
            State.UPDATE_INIT -> {
                if (retries >= CUH_UPDATE_INIT_RETRIES) {
                    setState(State.FAILED, "timeout()")
                    failReason = R.string.cu_failed_no_response_to_init
                    failReasonFormatArg = null
                    callback.log(5, "Failed to get response to cert update init")
                }
                tick()
            }
            State.SEND_CERT -> {
                // retries rises once per completed fragment pass. After the first pass it is 1, so
                // a timeout moves on to a confirmation request rather than resending; a fourth
                // completed pass without success fails the run.
                if (retries >= CUH_SEND_CERT_RETRIES) {
                    setState(State.FAILED, "timeout()")

                    failReason = R.string.cu_failed_to_confirm
                    failReasonFormatArg = null
                    callback.log(5, "Failed to get confirmation")
                } else {
                    setState(State.REQUEST_CONFIRMATION, "timeout()")
                }
                tick()
            }
            State.REQUEST_CONFIRMATION -> {
                if (confirmationRetries >= CUH_REQ_CONFIRMATION_RETRIES) {
                    setState(State.FAILED, "timeout()")
                    failReason = R.string.cu_failed_to_confirm
                    failReasonFormatArg = null
                    callback.log(5, "Failed to get confirmation")
                }
                tick()
            }
            // After cancel() removes pending callbacks this only runs for a timeout already being
            // executed.
            State.CANCELLED -> {
                callback.log(0, "$state: ignoring timeout")
                Timber.d("%s: ignoring timeout", state)
            }
            else -> {}
        }
    }

    // Returns true only when the run was actually started from IDLE; it moves to
    // FETCH_CERT_CHANGE_BUNDLE and schedules the bundle download.
    fun start(): Boolean {
        return when (state) {
            State.IDLE -> {
                // dst is printed as four uppercase hex digits, for example 0x1A2 as 01A2.
                val msg = String.format(
                    "Start changing device %1\$04X %2\$s certificate to '%3\$s'",
                    dst,
                    if (certType == CertUploadConst.CertType.COMMUNICATION) "end-user" else "distributor",
                    deviceCert)
                callback.log(2, msg)
                nextState("start()")
                tick()
                true
            }
            else -> false
        }
    }

    // Stops any running tick_() or fragment loop by cancelling the scope before the state is
    // changed, so no coroutine can move the run on afterwards. States from KEYEX_INIT on also
    // refresh the security layer; those that post timeouts remove them too.
    fun cancel() {
        scope.cancel()

        when (state) {
            State.FETCH_CERT_CHANGE_BUNDLE -> {
                setState(State.CANCELLED, "cancel()")
            }
            State.KEYEX_INIT -> {
                setState(State.CANCELLED, "cancel()")
                callback.refreshDSec()
            }
            State.UPDATE_INIT -> {
                setState(State.CANCELLED, "cancel()")
                handler.removeCallbacks(timeout)
                callback.refreshDSec()
            }
            State.SEND_CERT -> {
                setState(State.CANCELLED, "cancel()")
                handler.removeCallbacks(timeout)
                callback.refreshDSec()
            }
            State.REQUEST_CONFIRMATION -> {
                setState(State.CANCELLED, "cancel()")
                handler.removeCallbacks(timeout)
                callback.refreshDSec()
            }
            State.LOAD_DEVICE_CERT -> {
                setState(State.CANCELLED, "cancel()")
                handler.removeCallbacks(timeout)
                callback.refreshDSec()
            }
            State.KEYEX_CONFIRM -> {
                setState(State.CANCELLED, "cancel()")
                handler.removeCallbacks(timeout)
                callback.refreshDSec()
            }
            else -> {}
        }
        // Logged even when the run was not active, for example from IDLE or a terminal state,
        // where state is left unchanged.
        callback.log(4, "Certificate change cancelled")
    }

    // True for every state from FETCH_CERT_CHANGE_BUNDLE through KEYEX_CONFIRM.
    val isRunning: Boolean
        get() {
            return when (state) {
                State.IDLE -> false
                State.CANCELLED -> false
                State.SUCCESS -> false
                State.FAILED -> false
                else -> true
            }
        }

    // Handles device replies. Messages whose src is not dst are dropped without logging, and only
    // UPDATE_INIT, SEND_CERT and REQUEST_CONFIRMATION act on a reply; any other state only logs
    // it.
    fun receive(msg: CertUpdateMessage) {
        if (msg.src == dst) {
            when (state) {
                State.UPDATE_INIT -> {
                    // msg must be CERT_UPDATE_BUSY,  CERT_UPDATE_START,  or CERT_UPDATE_FAILED
                    when(msg.header) {
                        3 -> {
                            handler.removeCallbacks(timeout)
                            // CERT_UPDATE_START arrival means success
                            callback.log(2, "Cert update init acked")
                            callback.progress(R.string.cu_rcv_init_ack)
                            // parse payload to get GUID
                            val guidData = msg.cuData
                            if (guidData != null) {
                                // The first 8 bytes are read as an unsigned big-endian number and
                                // printed as 16 zero-padded hex digits. For example, 00 00 00 00
                                // 00 00 01 2A gives "000000000000012A". copyOfRange throws if
                                // cuData holds fewer than 8 bytes.
                                val guidNum = BigInteger(1, guidData.copyOfRange(0, 8))
                                guid = String.format("%016X", guidNum)
                            }
                            nextState("CertUpdateMessage(CERT_UPDATE_START)")
                            tick()
                        }
                        // The init timeout is left running, so a busy reply does not stop the
                        // retry of the init.
                        6 -> {
                            callback.log(4, "Cert update busy")
                            callback.progress(R.string.cu_busy)
                        }
                        // CERT_UPDATE_FAILED: the device's error code in msg.info becomes the
                        // format argument of the failure message.
                        2 -> {
                            handler.removeCallbacks(timeout)
                            Timber.e("%s: CertUpdateMessage(CERT_UPDATE_FAILED) error code %d (%s)",
                                state, msg.info, CertUploadConst.CertUpdateError.get(msg.info))
                            setState(State.FAILED, "CertUpdateMessage(CERT_UPDATE_FAILED)")
                            failReason = R.string.cu_failed_with_error
                            failReasonFormatArg = CertUploadConst.CertUpdateError.get(msg.info)
                            callback.log(5, "Cert change failed, error ${msg.info} (${CertUploadConst.CertUpdateError.get(msg.info)})")
                            tick()
                        }
                        else -> {
                            callback.log(0, "$state: unhandled msg type ${msg.header} (${CertUploadConst.messageType(msg.header)})")
                            Timber.e("%s: unhandled msg type %d (%s)", state, msg.header, CertUploadConst.messageType(msg.header))
                        }
                    }
                }
                State.SEND_CERT -> {
                    // msg must be a resend request,  CERT_UPDATE_SUCCESS,  or CERT_UPDATE_FAILED
                    when(msg.header) {
                        // A resend request repeats the whole SEND_CERT pass from offset 0 without
                        // touching retries, so repeated resends also count towards
                        // CUH_SEND_CERT_RETRIES.
                        7 -> {
                            handler.removeCallbacks(timeout)
                            callback.log(2, "Cert resend requested")
                            Timber.d("%s: cert resend requested", state)
                            tick()
                        }
                        // CERT_UPDATE_SUCCESS during upload skips the confirmation request and
                        // goes straight on to LOAD_DEVICE_CERT.
                        1 -> {
                            handler.removeCallbacks(timeout)
                            nextState("CertUpdateMessage(CERT_UPDATE_SUCCESS)")
                            tick()
                        }
                        2 ->  {
                            handler.removeCallbacks(timeout)
                            Timber.e("%s: CertUpdateMessage(CERT_UPDATE_FAILED) error code %d (%s)",
                                state, msg.info, CertUploadConst.CertUpdateError.get(msg.info))
                            setState(State.FAILED, "CertUpdateMessage(CERT_UPDATE_FAILED)")
                            failReason = R.string.cu_failed_with_error
                            failReasonFormatArg = CertUploadConst.CertUpdateError.get(msg.info)
                            callback.log(5, "Cert change failed, error ${msg.info} (${CertUploadConst.CertUpdateError.get(msg.info)})")
                            tick()
                        }
                        else -> {
                            callback.log(0, "$state: unhandled msg type ${msg.header} (${CertUploadConst.messageType(msg.header)})")
                            Timber.e("%s: unhandled msg type %d (%s)", state, msg.header, CertUploadConst.messageType(msg.header))
                        }
                    }
                }
                State.REQUEST_CONFIRMATION -> {
                    // msg must be CERT_UPDATE_FAILED or CERT_UPDATE_SUCCESS or a resend request
                    when(msg.header) {
                        1 -> {
                            handler.removeCallbacks(timeout)
                            nextState("CertUpdateMessage(CERT_UPDATE_SUCCESS)")
                            tick()
                        }
                        2 -> {
                            handler.removeCallbacks(timeout)
                            Timber.e("%s: CertUpdateMessage(CERT_UPDATE_FAILED) error code %d (%s)",
                                state, msg.info, CertUploadConst.CertUpdateError.get(msg.info))
                            setState(State.FAILED, "CertUpdateMessage(CERT_UPDATE_FAILED)")
                            failReason = R.string.cu_failed_with_error
                            failReasonFormatArg = CertUploadConst.CertUpdateError.get(msg.info)
                            callback.log(5, "Cert change failed, error ${msg.info} (${CertUploadConst.CertUpdateError.get(msg.info)})")
                            tick()
                        }
                        // Going back to SEND_CERT keeps both retries and confirmationRetries, so a
                        // later confirmation phase starts with the earlier count.
                        7 -> {
                            handler.removeCallbacks(timeout)
                            Timber.d("%s: cert resend requested", state)
                            callback.log(2, "Cert resend requested")
                            setState(State.SEND_CERT, "CertUpdateMessage(CERT_UPDATE_SEND_DATA)")
                            tick()
                        }
                        else -> {
                            callback.log(0, "$state: unhandled msg type ${msg.header} (${CertUploadConst.messageType(msg.header)})")
                            Timber.e("%s: unhandled msg type %d (%s)", state, msg.header, CertUploadConst.messageType(msg.header))
                        }
                    }
                }
                State.CANCELLED -> {
                    callback.log(0, "$state: ignoring msg type ${msg.header} (${CertUploadConst.messageType(msg.header)})")
                    Timber.e("%s: ignoring msg type %d (%s)", state, msg.header, CertUploadConst.messageType(msg.header))
                }
                else -> {
                    callback.log(0, "$state: unhandled msg type ${msg.header} (${CertUploadConst.messageType(msg.header)})")
                    Timber.e("%s: unhandled msg type %d (%s)", state, msg.header, CertUploadConst.messageType(msg.header))
                }
            }
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    fun keyExchangeStatus(intent: Intent) {
        val action = intent.action
        // A missing addr reads as 0, which only matches when dst is 0.
        val addr = intent.extras?.getInt("addr") ?: 0
        val caId = intent.extras?.getInt("caId") ?: 0
        val eid  = intent.extras?.getInt("eid")
        // During a key exchange, the first status received fixes currentExchangeId, and statuses
        // with any other eid are dropped. In every other state, only statuses with that same eid
        // get through, except a status from dst during the upload or confirmation of an UPLOAD
        // change. Bundle.getInt returns 0 for a missing key, so eid is null only when the
        // intent has no extras.
        if (listOf(State.KEYEX_INIT, State.KEYEX_CONFIRM).contains(state)) {
            if (currentExchangeId == null) {
                currentExchangeId = eid
                callback.log(0, "Tracking key exchange eid=$eid")
            } else if (eid != currentExchangeId) {
                callback.log(0, "Ignoring foreign key exchange eid=$eid expected=$currentExchangeId")
                return
            }
        } else if (eid != currentExchangeId && !(certType == CertUploadConst.CertType.UPLOAD && addr == dst && listOf(State.SEND_CERT, State.REQUEST_CONFIRMATION).contains(state))) {
            return
        }
        val statusType = intent.extras?.getInt("statusType")
        // -1 only when the intent has no extras; a missing key in existing extras reads as 0.
        val statusCode = intent.extras?.getInt("statusCode") ?: -1
        val statusData = intent.extras?.get("statusData") as? KeyExchangeStatusData
        val statusStr = SecurityConst.statusCodeString(statusCode)
        val logMsg = "KeyExchangeStatus(addr:${Integer.toHexString(addr).uppercase(Locale.ROOT)} caId:${Integer.toHexString(caId).uppercase(Locale.ROOT)} eid:$eid statusType:$statusType statusCode:$statusCode ($statusStr) statusData:${statusData?.type?.name})"

        // For an UPLOAD change, a key exchange started by the device during upload or confirmation
        // counts as the device taking the new cert: the pending timeout is dropped and the run
        // jumps to LOAD_DEVICE_CERT with retries cleared.
        if (certType == CertUploadConst.CertType.UPLOAD && addr == dst && listOf(State.SEND_CERT, State.REQUEST_CONFIRMATION).contains(state)) {
            handler.removeCallbacks(timeout)
            callback.log(2, "Received key exchange request")
            callback.log(0, logMsg)
            setState(State.LOAD_DEVICE_CERT, "keyExchangeStatus()")
            retries = 0
            tick()
        } else {
            // if not for us ignore
            if (listOf(State.KEYEX_INIT, State.KEYEX_CONFIRM).contains(state) && addr == dst) {
                when(action) {
                    "SECURITY_KEY_EXCHANGE" -> {
                        val statusCodeInfoStrResId = SecurityConst.statusCodeStringRes(statusCode)
                        callback.log(0, logMsg)
                        Timber.d(logMsg)
                        when (statusCode) {
                            // KE_DONE moves KEYEX_INIT on to UPDATE_INIT and KEYEX_CONFIRM on to
                            // SUCCESS.
                            DSecJNI.KE_DONE -> {
                                callback.log(2, "Key exchange: completed")
                                callback.progress(R.string.cu_key_exchange_completed)
                                nextState("keyExchangeStatus()")
                                tick()
                            }
                            // retries has already been raised by each start in tick_(). So the
                            // first failure sees 1 and restarts the exchange, and the failure
                            // after the third start sees 3 and fails the run. For example, three
                            // starts are made at most.
                            DSecJNI.KE_FAILED -> {
                                if (retries >= CUH_KEY_EXCHANGE_RETRIES) {
                                    setState(State.FAILED, "keyExchangeStatus()")
                                    failReason = R.string.cu_failed_to_exchange_keys
                                    failReasonFormatArg = null
                                    callback.log(5, "Failed to exchange keys");
                                } else {
                                    callback.log(5, "Key exchange: failed")
                                }
                                tick()
                            }
                            else -> {
                                callback.log(2, "Key exchange: $statusStr")
                                callback.progressAlt(R.string.cu_key_exchange_status, statusCodeInfoStrResId)
                            }
                        }
                    }
                    "SECURITY_KEY_EXCHANGE_NOT_NECESSARY" -> {
                        callback.progress(R.string.cu_key_exchange_completed)
                        callback.log(2, "Key exchange: not necessary")
                        nextState("keyExchangeStatus()")
                        tick()
                    }
                }
            } else if(state == State.CANCELLED) {
                callback.log(0, "$state: ignoring keyExchangeStatus(addr: ${addr.toHexString()} caId: ${caId.toHexString()} eid: $eid statusType: $statusType statusCode: $statusCode (${statusStr}) statusData: $statusData)")
                Timber.d("%s: ignoring keyExchangeStatus(addr: %04X caId: %02x eid: %d statusType: %s statusCode: %d (%s) statusData: %s)",
                    state, addr, caId, eid, statusType, statusCode, statusStr, statusData)
            } else {
                callback.log(0, "$state: unhandled keyExchangeStatus(addr: ${addr.toHexString()} caId: ${caId.toHexString()} eid: $eid statusType: $statusType statusCode: $statusCode (${statusStr}) statusData: $statusData)")
                Timber.d("%s: unhandled keyExchangeStatus(addr: %04X caId: %02x eid: %d statusType: %s statusCode: %d (%s) statusData: %s)",
                    state, addr, caId, eid, statusType, statusCode, statusStr, statusData)
            }
        }
    }

    // Every forward step clears retries so each state counts its own attempts; setState() alone
    // keeps the count.
    private fun nextState(msg: String) {
        retries = 0
        setState(state.next(), msg)
    }

    // Only logs and assigns; the caller must call tick() or tick_() for the new state to do any
    // work.
    private fun setState(newState: State, msg: String) {
        Timber.d(state.toString() + "->" + newState.toString() + " from " + msg)
        callback.log(0, state.toString() + "->" + newState.toString() + " from " + msg)
        state = newState
    }

    // Runs the step asynchronously so callers on the main thread return at once. Calling it after
    // cancel() has no effect because the scope is cancelled.
    private fun tick() {
        scope.launch {
            tick_()
        }
    }

    // Performs the work of the current state. Steps that end in a state which needs no outside
    // event call tick_() directly in the same coroutine; steps that wait for the device or the
    // security layer return, and a later event calls tick() again. IDLE and CANCELLED do nothing.
    private suspend fun tick_() {
        when (state) {
            State.IDLE -> {

            }
            State.FETCH_CERT_CHANGE_BUNDLE -> {
                withContext(Dispatchers.Main) {
                    callback.log(2, "Requesting certificate bundle")
                    callback.progress(R.string.cu_downloading_device_cert_bundle)
                }

                // Any exception or non-2xx reply inside this block is passed to
                // handleNetworkError() or handleNetworkException(), which fail the run while the
                // state is still FETCH_CERT_CHANGE_BUNDLE.
                handleNetworkRequest {
                    // A null current cert is sent as an empty string.
                    val currentCert = callback.getCurrentDeviceCert(dst)
                    val requestBody = CertChangeBundleRequest(
                        deviceCert,
                        certType.value,
                        currentCert ?: ""
                    )

                    val response = certificateService.certChangeBundle(deviceGuid, requestBody)

                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body != null) {
                            // Both certificates must be present as non-empty Base64 text before
                            // anything is decoded.
                            if (body.toLoadDeviceCert.isEmpty() || body.clientDistributorCert.isEmpty()) {
                                setState(State.FAILED, "emptyBundle")
                                failReason = R.string.cu_failed_to_load_upload_cert
                                tick_()
                            } else {
                                // Base64.decode throws IllegalArgumentException on malformed text;
                                // that exception reaches handleNetworkException() and fails the
                                // run.
                                deviceNewCert = Base64.decode(body.toLoadDeviceCert, Base64.DEFAULT)

                                // The uploaded cert must be exactly CUH_MOTE_NKS_LENGTH bytes,
                                // because sendCert() splits exactly that many bytes into
                                // fragments.
                                if (deviceNewCert == null || deviceNewCert!!.size != CUH_MOTE_NKS_LENGTH) {
                                    Timber.e("Invalid device cert length: ${deviceNewCert?.size}")
                                    setState(State.FAILED, "decodeFail")
                                    failReason = R.string.cu_failed_to_load_upload_cert
                                    tick_()
                                } else {
                                    Timber.d("new device cert length = ${deviceNewCert!!.size}")
                                    distributorCert = Base64.decode(body.clientDistributorCert, Base64.DEFAULT)
                                    Timber.d("Distributor cert length = ${distributorCert?.size}")

                                    if (distributorCert == null || distributorCert!!.isEmpty()) {
                                        Timber.e("Invalid distributor cert")
                                        setState(State.FAILED, "decodeDistributorFail")
                                        failReason = R.string.cu_failed_to_load_upload_cert
                                        tick_()
                                    } else {
                                        // A distributor cert of another length is only warned
                                        // about and still used.
                                        if (distributorCert!!.size != CUH_MOTE_NKS_LENGTH) {
                                            Timber.w("Distributor cert length mismatch! Expected $CUH_MOTE_NKS_LENGTH")
                                        }

                                        // The bundle is kept, and after a pause of
                                        // CUH_DSEC_REFRESH_TIMEOUT ms the run moves on to
                                        // KEYEX_INIT in the same coroutine.
                                        delay(CUH_DSEC_REFRESH_TIMEOUT)
                                        nextState("bundleLoaded")
                                        tick_()
                                    }
                                }
                            }
                        } else {
                            setState(State.FAILED, "emptyBody")
                            failReason = R.string.cu_failed_to_load_upload_cert
                            tick_()
                        }
                    }
                    // The response is returned so that a non-2xx reply reaches handleNetworkError.
                    // That call fails the run.
                    response
                }
            }
            // Both key exchanges share this step and differ only in the certificate given to the
            // security layer and in the failure message. The step returns after starting the
            // exchange; keyExchangeStatus() continues the run.
            State.KEYEX_INIT, State.KEYEX_CONFIRM -> {
                val result = withContext(Dispatchers.Main) {
                    callback.refreshDSec()
                    // Cleared before the exchange is started so the first status of the new
                    // exchange becomes the tracked one, and statuses of an older exchange are
                    // dropped.
                    currentExchangeId = null
                    // Provide the cert to the security layer so it uses this for the next exchange:
                    // the confirm exchange keeps the new device cert from LOAD_DEVICE_CERT
                    callback.provideCertForNextKeyExchange(if (state == State.KEYEX_CONFIRM) deviceNewCert else distributorCert)
                    // 134: active message type of the cert update
                    callback.startKeyExchange(dst, CertUploadConst.AMID_CERT_UPDATE)
                }

                if (!result) {
                    // setState() has already replaced state, so the previous state is kept to
                    // choose the failure message.
                    val failedState = state
                    setState(State.FAILED, "tick()")
                    if (failedState == State.KEYEX_INIT) {
                        failReason = R.string.cu_failed_to_exchange_keys
                        failReasonFormatArg = null
                        withContext(Dispatchers.Main) {
                            callback.log(5, "Failed to exchange keys");
                        }
                    } else {
                        failReason = R.string.cu_failed_to_confirm_cert_change
                        failReasonFormatArg = null
                        withContext(Dispatchers.Main) {
                            callback.log(5, "Failed to confirm certificate change, because key exchange failed")
                        }
                    }
                    tick_()
                } else {
                    // The first start logs normally; restarts after KE_FAILED report the retry
                    // number, for example "retry 1" on the second start.
                    if (retries == 0) {
                        withContext(Dispatchers.Main) {
                            callback.log(2, "Starting key exchange")
                            callback.progress(R.string.cu_starting_key_exchange)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            callback.log(4, "Starting key exchange, retry $retries")
                            callback.progress(R.string.cu_starting_key_exchange_retry, retries)
                        }
                    }
                    // Counted after the start, so keyExchangeStatus() sees the number of starts
                    // made so far when it checks the limit.
                    retries += 1
                }
            }
            // Sends the init and waits for the device; receive() or the timeout continues the run.
            // retries counts the inits sent.
            State.UPDATE_INIT -> {
                // Provide the cert to the security layer so it uses this for the next exchange
                callback.provideCertForNextKeyExchange(distributorCert)

                if (retries == 0) {
                    withContext(Dispatchers.Main) {
                        callback.log(2, "Sending cert update init")
                        callback.progress(R.string.cu_snd_init)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        callback.log(4, "Sending cert update init, retry $retries")
                        callback.progress(R.string.cu_snd_init_retry, retries)
                    }
                }
                // The message carries header 5 and uid only; certType and deviceCert appear in the
                // log, not in the message.
                withContext(Dispatchers.Main) {
                    Timber.d("Sending CERT_UPDATE_INIT: target_ca_id=${certType.value}, target_ca=$deviceCert")
                    callback.send(
                        CertUpdateMessage(
                            src, dst, 5, uid))
                }
                // Posted after each send; the START, FAILED or resend handling removes it, a busy
                // reply leaves it.
                handler.postDelayed(timeout, CUH_UPDATE_INIT_TIMEOUT)
                retries += 1
            }
            // Each pass recomputes the fragment size, restarts at offset 0 and posts the send
            // timeout before the fragments go out, so the 6 s include the fragment delays.
            State.SEND_CERT -> {
                // Waits for an earlier fragment loop to end before this pass resets offset, so two
                // loops never advance the same offset.
                sendCertJob?.cancelAndJoin()
                // The loop runs in this coroutine, so storing its Job lets the next pass cancel
                // it.
                sendCertJob = currentCoroutineContext()[Job]
                maxFragSize = withContext(Dispatchers.Main) {
                    callback.maxPayloadLength(dst, CertUploadConst.AMID_CERT_UPDATE)
                } - CUH_PAYLOAD_OVERHEAD - CUH_HEADER_SIZE
                offset = 0

                // A payload of 28 bytes or less leaves no room for certificate data, and the run
                // fails at once.
                if (maxFragSize <= 0) {
                    setState(State.FAILED, "tick()")
                    failReason = R.string.cu_failed_to_upload_cert
                    failReasonFormatArg = null
                    withContext(Dispatchers.Main) {
                        callback.log(5, "Failed to upload cert");
                    }
                    tick_()
                } else {
                    if (retries == 0) {
                        withContext(Dispatchers.Main) {
                            callback.log(2, "Uploading cert")
                            callback.progress(R.string.cu_uploading_cert)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            callback.log(4, "Uploading cert, retry $retries")
                            callback.progress(R.string.cu_uploading_cert_retry, retries)
                        }
                    }
                    handler.postDelayed(timeout, CUH_SEND_CERT_TIMEOUT)
                    sendCert()
                }
            }
            // Sends header 8 and waits; a SUCCESS, FAILED or resend reply from receive(), or the
            // timeout, continues the run.
            State.REQUEST_CONFIRMATION -> {
                withContext(Dispatchers.Main) {
                    if (confirmationRetries == 0) {
                        callback.log(2, "Requesting confirmation")
                    } else {
                        callback.log(4, "Requesting confirmation, retry $confirmationRetries")
                    }
                    callback.progress(R.string.cu_requesting_confirmation)
                    callback.send(
                        CertUpdateMessage(
                            src, dst, 8, uid))
                }
                // The timeout reads confirmationRetries after this increment. So the first request
                // sees 1 and the fourth sees 4, which fails the run.
                handler.postDelayed(timeout, CUH_REQ_CONFIRMATION_TIMEOUT)
                confirmationRetries += 1
            }
            // Refreshes the security layer and switches it to the new device cert, then after
            // CUH_DSEC_REFRESH_TIMEOUT ms moves on to KEYEX_CONFIRM without waiting for any device
            // reply.
            State.LOAD_DEVICE_CERT -> {
                withContext(Dispatchers.Main) {
                    callback.refreshDSec()
                    callback.log(1, "Loading device cert")
                    // provide the cert for next key exchange
                    callback.provideCertForNextKeyExchange(deviceNewCert)
                }
                // Short timeout for dsec refresh
                delay(CUH_DSEC_REFRESH_TIMEOUT)
                withContext(Dispatchers.Main) {
                    callback.log(2, "Device cert loaded");
                }
                nextState("LOAD_DEVICE_CERT")
                tick_()
            }
            // Terminal: no further tick follows.
            State.SUCCESS -> {
                withContext(Dispatchers.Main) {
                    callback.log(3, "Cert change successful")
                    callback.refreshDSec()
                    callback.success()
                }
            }
            // Terminal: reports failReason to the app after refreshing the security layer.
            State.FAILED -> {
                withContext(Dispatchers.Main) {
                    callback.refreshDSec()
                    if (failReasonFormatArg != null) {
                        callback.failed(failReason, failReasonFormatArg)
                    } else {
                        callback.failed(failReason)
                    }
                }
            }
            State.CANCELLED -> {

            }
        }
    }

    // A null error body is reported with status -1. Only a failure during the bundle download
    // changes the run; in every other state the error is logged and ignored.
    internal fun handleNetworkError(errorBody: ResponseBody?, code: Int) {
        val statusStr = HttpStatusCodes.name(if (errorBody == null) -1 else code)
        when (state) {
            State.SUCCESS -> {
                Timber.e("certInstalled error: $statusStr")
            }
            State.FETCH_CERT_CHANGE_BUNDLE -> {
                setState(State.FAILED, "networkError")
                failReason = R.string.cu_failed_to_load_upload_cert
                tick()
            }
            State.CANCELLED -> {
                callback.log(0, "$state: ignoring network error response, code $code ($statusStr)")
                Timber.d("%s: ignoring network error response, error %d (%s)", state, code, statusStr)
            }
            else -> {
                callback.log(0, "$state: unhandled network error response, code $code ($statusStr)")
                Timber.e("%s: unhandled network error response, error %d (%s)", state, code, statusStr)
            }
        }
    }

    // Like handleNetworkError(), only the bundle download step fails the run on an exception.
    internal fun handleNetworkException(t: Throwable) {
        when (state) {
            State.SUCCESS -> {
                Timber.e("certInstalled exception: ${t.message}")
            }
            State.CANCELLED -> {
                callback.log(0, "$state: ignoring network exception ${t.message}")
                Timber.d("%s: ignoring network exception %s", state, t.message)
            }
            State.FETCH_CERT_CHANGE_BUNDLE -> {
                setState(State.FAILED, "networkException")
                failReason = R.string.cu_failed_to_load_upload_cert
                tick()
            }
            else -> {
                callback.log(0, "$state: unhandled network exception ${t.message}")
                Timber.e("%s: unhandled network exception %s", state, t.message)
            }
        }
    }


    // Sends one fragment, waits CUH_DSEC_REFRESH_TIMEOUT / 4 = 100 ms, then calls itself for the
    // next. It checks state before each fragment, so a change of state stops the loop after the
    // fragment in flight. For example, a 32-byte fragment size gives five fragments of 32 bytes
    // (0:32 up to 128:160) and a last one of 1 byte (160:161).
    private suspend fun sendCert() {
        if (state == State.SEND_CERT) {
            if (offset < CUH_MOTE_NKS_LENGTH) {
                var fragSize = maxFragSize
                // The last fragment is cut to the bytes that remain, so offset ends exactly at
                // CUH_MOTE_NKS_LENGTH.
                if (offset + fragSize >= CUH_MOTE_NKS_LENGTH) {
                    fragSize = CUH_MOTE_NKS_LENGTH - offset
                }
                if (deviceNewCert == null) return
                if (deviceNewCert!!.size < CUH_MOTE_NKS_LENGTH) {
                    Timber.e("Device cert too short: ${deviceNewCert!!.size}")
                    setState(State.FAILED, "invalidCertLength")
                    failReason = R.string.cu_failed_to_upload_cert
                    tick_()
                    return
                }
                // The message carries offset, maxFragSize and the fragment bytes; the last
                // fragment can be shorter than maxFragSize.
                if (offset + fragSize <= deviceNewCert!!.size) {
                    Timber.d("Sending cert bytes $offset:${offset+fragSize} / ${deviceNewCert!!.size}")
                    withContext(Dispatchers.Main) {
                        callback.log(1, "Sending cert bytes $offset:${offset+fragSize}")
                        // transmit next cert fragment
                        callback.send(
                            CertUpdateMessage(
                                src,
                                dst,
                                4,
                                uid,
                                offset,
                                maxFragSize,
                                deviceNewCert!!.copyOfRange(offset, offset + fragSize)
                            )
                        )
                    }
                } else {
                    Timber.w("Cannot send cert bytes $offset:${offset+fragSize} / ${deviceNewCert!!.size}")
                    withContext(Dispatchers.Main) {
                        callback.log(1, "Cannot send cert bytes $offset:${offset+fragSize}")
                    }
                }

                offset += fragSize
                delay(CUH_DSEC_REFRESH_TIMEOUT / 4)
                sendCert()
            } else {
                // One completed pass; the SEND_CERT timeout compares this count with
                // CUH_SEND_CERT_RETRIES.
                retries += 1
                // finished sending all cert fragments
                withContext(Dispatchers.Main) {
                    callback.log(1, "All cert bytes sent")
                }
                Timber.d("All cert bytes sent")
            }
        } else if (state == State.CANCELLED) {
            withContext(Dispatchers.Main) {
                callback.log(0, "$state: ignoring sendCert")
            }
            Timber.d("%s: ignoring sendCert", state)
        } else {
            withContext(Dispatchers.Main) {
                callback.log(0, "$state: unhandled sendCert")
            }
            Timber.e("%s: unhandled sendCert", state)
        }
    }

    // Cancels the scope if the object is finalized by the garbage collector.
    protected fun finalize() {
        scope.cancel()
    }

    // Runs a Retrofit call. A non-2xx response goes to handleNetworkError(), and any other
    // exception goes to handleNetworkException(). CancellationException is rethrown so that
    // cancelling the scope still ends the coroutine instead of being reported as a network
    // failure.
    private suspend fun <T> handleNetworkRequest(block: suspend () -> Response<T>) {
        supervisorScope {
            try {
                val response = block()
                if (!response.isSuccessful) {
                    handleNetworkError(response.errorBody(), response.code())
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                handleNetworkException(e)
            }
        }
    }

    // Time values are milliseconds, as taken by Handler.postDelayed() and delay(). Lengths and
    // overheads are in bytes, and the retry limits are attempt counts.
    companion object {
        private const val CUH_KEY_EXCHANGE_RETRIES: Long = 3
        private const val CUH_SEND_CERT_TIMEOUT: Long = 6000
        private const val CUH_UPDATE_INIT_TIMEOUT: Long = 16000
        private const val CUH_REQ_CONFIRMATION_TIMEOUT: Long = 6000
        /**
         * Also used as the pause before KEYEX_INIT and after loading the device cert; a quarter of
         * it (100 ms) is the gap between fragments.
         */
        private const val CUH_DSEC_REFRESH_TIMEOUT: Long = 400
        private const val CUH_HEADER_SIZE: Int = 4
        /**
         * The exact length required of the new device cert and the total number of bytes uploaded.
         */
        private const val CUH_MOTE_NKS_LENGTH: Int = 161
        private const val CUH_UPDATE_INIT_RETRIES: Long = 5
        private const val CUH_REQ_CONFIRMATION_RETRIES = 4L
        private const val CUH_SEND_CERT_RETRIES = 4L
        /**
         * Together with CUH_HEADER_SIZE, 28 bytes are taken from the maximum payload to get the
         * fragment size.
         */
        private const val CUH_PAYLOAD_OVERHEAD: Int = 24
    }
}
