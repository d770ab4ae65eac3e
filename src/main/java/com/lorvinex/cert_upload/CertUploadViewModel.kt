/*
 * Runs a certificate upload to a device as a step-by-step state machine held in LiveData. Every
 * step change goes through changeState, which logs it and stores it in the SavedStateHandle, so a
 * recreated view model resumes from the stored step. Certificate update messages and key exchange
 * broadcasts come in through local broadcast receivers, which are registered at construction and
 * removed in onCleared. Timeouts are delayed coroutines on viewModelScope.
 */
package com.lorvinex.cert_upload

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorvinex.cert_upload.message.CertUpdateMessage
import com.lorvinex.communication.Communication
import com.lorvinex.message.ActiveMessage
import com.lorvinex.server.api.CertificateProvider
import com.lorvinex.server.api.certprovider.CertificateService
import com.lorvinex.smartexp.SmartApp
import com.lorvinex.smartexp.device.Device
import com.lorvinex.util.AppPreferences
import java.util.Random
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class CertUploadViewModel(
    private val device: Device?,
    private val appPrefs: AppPreferences,
    private val appCtx: SmartApp,
    private val savedStateHandle: SavedStateHandle
) : ViewModel() {
    private enum class State {
        IDLE,
        FETCH_UPLOAD_CERT,
        KEYEX_INIT,
        UPDATE_INIT,
        FETCH_DEVICE_CERT,
        SEND_CERT,
        REQUEST_CONFIRMATION,
        LOAD_DEVICE_CERT,
        KEYEX_CONFIRM,
        SUCCESS,
        FAILED,
        CANCELLED
        ;

        /**
         * The main path runs IDLE, FETCH_UPLOAD_CERT, KEYEX_INIT, UPDATE_INIT, FETCH_DEVICE_CERT,
         * SEND_CERT, SUCCESS. REQUEST_CONFIRMATION and KEYEX_CONFIRM also end in SUCCESS, and
         * LOAD_DEVICE_CERT leads to KEYEX_CONFIRM. SUCCESS, FAILED and CANCELLED fall back to
         * IDLE.
         */
        fun next(): State = when (this) {
            IDLE -> FETCH_UPLOAD_CERT
            FETCH_UPLOAD_CERT -> KEYEX_INIT
            KEYEX_INIT -> UPDATE_INIT
            UPDATE_INIT -> FETCH_DEVICE_CERT
            FETCH_DEVICE_CERT -> SEND_CERT
            SEND_CERT -> SUCCESS
            REQUEST_CONFIRMATION -> SUCCESS
            LOAD_DEVICE_CERT -> KEYEX_CONFIRM
            KEYEX_CONFIRM -> SUCCESS
            else -> IDLE
        }
    }

    private val _state: MutableLiveData<State> = MutableLiveData(State.IDLE)
    private val state: LiveData<State> get() = _state

    /**
     * Advancing resets the retry counter, so each step starts with its own retry budget. If the
     * state value is null, nothing changes.
     */
    private fun nextState(tag: String) {
        retries = 0
        state.value?.let { s -> changeState(s.next(), tag) }
    }

    /**
     * Setting the current state again does nothing: there is no log line and no saved-state write.
     * LiveData's value setter must be called on the main thread.
     */
    private fun changeState(newState: State, tag: String) {
        if (state.value != newState) {
            Timber.d("$tag state ${state.value}->$newState")
            _state.value = newState
            savedStateHandle.set<State>(STATE_SAVED_STATE_KEY, newState)
        }
    }

    companion object {
        private const val STATE_SAVED_STATE_KEY = "CUVM_STATE_SAVED_STATE_KEY"
        // update initialization timeout and number of retries
        private const val CUH_UPDATE_INIT_TIMEOUT_MILLIS: Long = 2000
        private const val CUH_UPDATE_INIT_RETRIES: Long = 5
        // timeout after sending certificate
        private const val CUH_SEND_CERT_TIMEOUT_MILLIS: Long = 5000
        private const val CUH_SEND_CERT_RETRIES: Long = 4
        // timeout after requesting certificate write confirmation
        private const val CUH_REQ_CONFIRMATION_TIMEOUT_MILLIS: Long = 2000
        private const val CUH_REQ_CONFIRMATION_RETRIES: Long = 4
        private const val CUH_KEY_EXCHANGE_RETRIES: Long = 3
        // timeout to wait for D-Sec after sending a key exchange request
        private const val CUH_DSEC_REFRESH_TIMEOUT_MILLIS: Long = 300
        // cert. update message header size
        private const val CUH_HEADER_SIZE: Int = 4
        // cert. update message payload overhead for cryptography
        private const val CUH_PAYLOAD_OVERHEAD = 24
        private const val CUH_MOTE_NKS_LENGTH = 161
    }

    val certType = MutableLiveData<CertUploadConst.CertType>()
    val uploadCert = MutableLiveData<String>()
    val deviceCert = MutableLiveData<String>()
    private val _logs = MutableLiveData<List<LogListItem>>()

    private var offset = 0
    /**
     * Reset to zero by nextState on every step change.
     */
    private var retries = 0
    private var guid: String = ""
    private var confirmationRetries = 0
    private var failReason: Int = 0
    private var failReasonFormatArg: Any? = null
    private var deviceNewCert: ByteArray? = null
    private var nodeCertName: String? = null
    private var maxFragSize: Int = 0
    private var gettingCertInfo: Boolean = false

    private val scope = CoroutineScope(Job() + Dispatchers.Default + CoroutineName("CertUploadHandler"))
    private val certificateService by lazy { CertificateProvider.createService(CertificateService::class.java) }

    private fun registerReceivers() {
        LocalBroadcastManager.getInstance(appCtx).let {
            // The action is the canonical class name of CertUpdateMessage, so senders must
            // broadcast with exactly that action.
            it.registerReceiver(onCertUpdateMessage, IntentFilter(CertUpdateMessage::class.java.canonicalName))
            // A single receiver takes both key exchange actions and passes the whole intent on, so
            // keyExchangeStatus has to tell them apart by action.
            it.registerReceiver(onSecurityStatus, IntentFilter("SECURITY_KEY_EXCHANGE").apply {
                addAction("SECURITY_KEY_EXCHANGE_NOT_NECESSARY")
            })
        }
    }

    private fun unregisterReceivers() {
        LocalBroadcastManager.getInstance(appCtx).let {
            it.unregisterReceiver(onCertUpdateMessage)
            it.unregisterReceiver(onSecurityStatus)
        }
    }

    private val onCertUpdateMessage = handleReceive<CertUpdateMessage>()
    /**
     * Intents without extras, or without a parcelable under "message", are ignored silently.
     */
    private fun <T : ActiveMessage> handleReceive(): BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            intent.extras?.getParcelable<T>("message")?.let {
                receive(it)
            }
        }
    }

    /**
     * nextInt(255) yields a value from 0 to 254 inclusive.
     */
    private val uid: Int = Random().nextInt(255)

    private var comm: Communication = Communication.getInstance(this::class.java.canonicalName)

    private val onSecurityStatus = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            keyExchangeStatus(intent)
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in textual order. This block must stay
     * below the receiver properties, or registerReceivers would see them still null.
     */
    init {
        registerReceivers()
        // keep the state LiveData active without a lifecycle owner
        state.observeForever {}
        // Restores the step saved before process death, so the flow continues instead of
        // restarting from IDLE.
        _state.value = getSavedState()
    }

    /**
     * Releases the Communication instance under the same canonical name it was obtained with.
     */
    override fun onCleared() {
        Timber.d("onCleared")
        unregisterReceivers()
        Communication.releaseInstance(this::class.java.canonicalName)
        super.onCleared()
    }

    /**
     * The returned Job lets the caller cancel a pending timeout, and clearing the view model
     * cancels it as well. viewModelScope runs on the main dispatcher, so the block may call
     * changeState.
     */
    private fun setTimeout(timeMillis: Long, block: suspend () -> Unit) : Job = viewModelScope.launch {
        delay(timeMillis)
        block()
    }

    private fun getSavedState(): State {
        // With no stored value, for example on first creation, the flow starts at IDLE.
        return savedStateHandle[STATE_SAVED_STATE_KEY] ?: State.IDLE
    }

    private fun receive(msg: ActiveMessage) {}

    private fun keyExchangeStatus(intent: Intent) {}
}
