/*
 * Drives a siren on one remote device through a state machine whose current state is kept in
 * SavedStateHandle-backed LiveData so it survives process recreation. A toggle either raises a
 * warning event or starts activation, which first asks Communication for a key exchange; the
 * result arrives as a local broadcast and only then is the activate message sent, resent every 500
 * ms under a 3000 ms overall timeout. Acknowledgement broadcasts from the device move the state to
 * active or deactive, and timeouts chain through sirenTimeout into failed states and then back to
 * idle. An observer set up in init turns each state into status text, text style and button label
 * resources. Broadcast receivers and the Communication instance are obtained at construction and
 * released in onCleared.
 */
package com.lorvinex.siren

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorvinex.Event
import com.lorvinex.communication.Communication
import com.lorvinex.message.ActiveMessage
import com.lorvinex.security.DSecJNI
import com.lorvinex.siren.message.SirenActivateMessage
import com.lorvinex.siren.message.SirenActivatedMessage
import com.lorvinex.siren.message.SirenDeactivateMessage
import com.lorvinex.siren.message.SirenDeactivatedMessage
import com.lorvinex.smartexp.CommonConst
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.SmartApp
import com.lorvinex.smartexp.device.Device
import com.lorvinex.util.AppPreferences
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

class SirenViewModel(
    private val device: Device?,
    private val appPrefs: AppPreferences,
    private val appCtx: SmartApp,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * Obtained in init under this class's canonical name and released under the same name in
     * onCleared; every use goes through a safe call.
     */
    private var comm: Communication? = null

    /**
     * Starts as SIREN_IDLE only when nothing was saved under STATE_KEY; otherwise the restored
     * state is used.
     */
    private val _state: MutableLiveData<State> = savedStateHandle.getLiveData(STATE_KEY, State.SIREN_IDLE)
    private val state: LiveData<State> = _state

    /**
     * timeoutJob holds the pending step of the timeout chain that ends in sirenTimeout,
     * retryTimeoutJob resends the outstanding command, and clearTextTimeoutJob blanks the status
     * label some time after a result state.
     */
    private var timeoutJob: Job? = null
    private var retryTimeoutJob: Job? = null
    private var clearTextTimeoutJob: Job? = null

    /**
     * Progress shows only while a key exchange or command is outstanding, and the button is
     * enabled only in settled states; the two failed states are in neither set, so for their 100
     * ms the button is disabled and no progress shows.
     */
    val showProgress : LiveData<Boolean> = state.map { s -> s in arrayOf(State.EXCHANGING_KEYS, State.ACTIVATING_SIREN, State.DEACTIVATING_SIREN) }
    val sirenToggleButtonEnabled : LiveData<Boolean> = state.map { s -> s in arrayOf(State.SIREN_IDLE, State.SIREN_DEACTIVE, State.SIREN_ACTIVE) }

    /**
     * Set by toggleSiren when the warning preference is on; activate is the public entry that
     * skips this check.
     */
    private val _showWarningEvent: MutableLiveData<Event<Unit>> = savedStateHandle.getLiveData(SHOW_WARNING_EVENT_KEY)
    val showWarningEvent : LiveData<Event<Unit>> = _showWarningEvent

    private val _sirenToggleButtonLabelStrResId: MutableLiveData<Int> = savedStateHandle.getLiveData(TOGGLE_BUTTON_LABEL_KEY)
    val sirenToggleButtonLabelStrResId: LiveData<Int> = _sirenToggleButtonLabelStrResId

    private val _sirenStatusLabelStrResId: MutableLiveData<Int> = savedStateHandle.getLiveData(STATUS_LABEL_KEY)
    val sirenStatusLabelStrResId: LiveData<Int> = _sirenStatusLabelStrResId

    /**
     * Format argument for the status string: SIREN_DURATION_SECONDS in SIREN_ACTIVE, null after
     * deactivation or clearing.
     */
    private val _sirenStatusLabelArg: MutableLiveData<Int?> = savedStateHandle.getLiveData(STATUS_LABEL_ARG_KEY)
    val sirenStatusLabelArg: LiveData<Int?> = _sirenStatusLabelArg

    private val _sirenStatusLabelTextStyleResId: MutableLiveData<Int> = savedStateHandle.getLiveData(STATUS_LABEL_TEXT_STYLE_KEY)
    val sirenStatusLabelTextStyleResId : LiveData<Int> = _sirenStatusLabelTextStyleResId

    companion object {
        /**
         * With a 3000 ms overall timeout and a 500 ms retry period, a command sent at 0 ms is
         * resent at about 500, 1000, 1500, 2000 and 2500 ms before sirenTimeout fires;
         * END_STATE_TIMEOUT_MILLIS is how long a result state is held before sirenTimeout advances
         * it.
         */
        private const val ACK_TIMEOUT_MILLIS : Long = 3000
        private const val END_STATE_TIMEOUT_MILLIS : Long = 100
        private const val CMD_RETRY_PERIOD_MILLIS : Long = 500
        private const val STATE_KEY = "SVM_STATE_KEY"
        private const val SHOW_WARNING_EVENT_KEY = "SVM_SHOW_WARNING_EVENT_KEY"

        private const val TOGGLE_BUTTON_LABEL_KEY = "SVM_TOGGLE_BUTTON_LABEL_KEY"
        private const val STATUS_LABEL_KEY = "SVM_STATUS_LABEL_KEY"
        private const val STATUS_LABEL_ARG_KEY = "SVM_STATUS_LABEL_ARG_KEY"
        private const val STATUS_LABEL_TEXT_STYLE_KEY = "SVM_STATUS_LABEL_TEXT_STYLE_KEY"

        /**
         * Sent in the activate message and shown as the status label argument while active;
         * SIREN_ERROR_TEXT_TIMEOUT_MILLIS is how long result text stays before clearText.
         */
        private const val SIREN_DURATION_SECONDS: Int = 5
        private const val SIREN_ERROR_TEXT_TIMEOUT_MILLIS : Long = 5000
    }

    /**
     * Receives the outcome of key exchanges started in activateSiren.
     */
    private val onSecurityStatus = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            keyExchangeStatus(intent)
        }
    }

    /**
     * Both acknowledgement receivers share one implementation; receive tells the message types
     * apart.
     */
    private val onSirenActivatedReceived: BroadcastReceiver = handleReceive()
    private val onSirenDeactivatedReceived: BroadcastReceiver = handleReceive()

    /**
     * Normal path: SIREN_IDLE, EXCHANGING_KEYS, ACTIVATING_SIREN, SIREN_ACTIVE,
     * DEACTIVATING_SIREN, SIREN_DEACTIVE, then back to SIREN_IDLE; both failed states and
     * SIREN_DEACTIVE return to SIREN_IDLE after END_STATE_TIMEOUT_MILLIS.
     */
    private enum class State {
        EXCHANGING_KEYS,
        SIREN_IDLE,
        SIREN_DEACTIVE,
        ACTIVATING_SIREN,
        ACTIVATING_SIREN_FAILED,
        SIREN_ACTIVE,
        DEACTIVATING_SIREN,
        DEACTIVATING_SIREN_FAILED
    }

    init {
        comm = Communication.getInstance(this::class.java.canonicalName)
        registerReceivers()
        // These defaults replace any label values restored from the SavedStateHandle; the observer
        // below then rewrites them for the restored state, except in SIREN_IDLE, which only sets
        // the button label.
        _sirenToggleButtonLabelStrResId.value = R.string.activate_siren
        _sirenStatusLabelStrResId.value = R.string.empty_string
        _sirenStatusLabelArg.value = null
        _sirenStatusLabelTextStyleResId.value = R.style.TextAppearance_AppTheme_Body1_Medium_AllCaps
        // observeForever delivers the current state at once, so the labels match a restored state
        // before any transition happens.
        state.observeForever { s ->
            when(s) {
                State.ACTIVATING_SIREN_FAILED -> {
                    _sirenStatusLabelStrResId.value = R.string.siren_activating_failed
                    _sirenStatusLabelTextStyleResId.value = R.style.TextAppearance_AppTheme_Body1_Medium_AllCaps_Red
                    _sirenToggleButtonLabelStrResId.value = R.string.activate_siren

                    // Restarting the timer means failure text stays for 5000 ms after the most
                    // recent failure, not the first.
                    clearTextTimeoutJob?.cancel()
                    clearTextTimeoutJob = setTimeout(SIREN_ERROR_TEXT_TIMEOUT_MILLIS) {
                        clearText()
                    }
                }
                State.DEACTIVATING_SIREN_FAILED -> {
                    _sirenStatusLabelStrResId.value = R.string.siren_deactivating_failed
                    _sirenStatusLabelTextStyleResId.value = R.style.TextAppearance_AppTheme_Body1_Medium_AllCaps_Red
                    _sirenStatusLabelArg.value = null
                    _sirenToggleButtonLabelStrResId.value = R.string.deactivate_siren

                    clearTextTimeoutJob?.cancel()
                    clearTextTimeoutJob = setTimeout(SIREN_ERROR_TEXT_TIMEOUT_MILLIS) {
                        clearText()
                    }
                }
                State.DEACTIVATING_SIREN -> {
                    clearTextTimeoutJob?.cancel()
                    _sirenStatusLabelStrResId.value = R.string.siren_deactivating
                    _sirenStatusLabelTextStyleResId.value = R.style.TextAppearance_AppTheme_Body1_Medium_AllCaps
                    _sirenStatusLabelArg.value = null
                    _sirenToggleButtonLabelStrResId.value = R.string.deactivate_siren
                }
                // Cancelling the clear timer keeps a pending clearText from blanking the active
                // text with its duration argument of 5.
                State.SIREN_ACTIVE -> {
                    clearTextTimeoutJob?.cancel()
                    _sirenStatusLabelStrResId.value = R.string.siren_active
                    _sirenStatusLabelTextStyleResId.value = R.style.TextAppearance_AppTheme_Body1_Medium_AllCaps_Green
                    _sirenStatusLabelArg.value = SIREN_DURATION_SECONDS
                    _sirenToggleButtonLabelStrResId.value = R.string.deactivate_siren
                }
                State.SIREN_DEACTIVE -> {
                    _sirenStatusLabelStrResId.value = R.string.siren_deactive
                    _sirenStatusLabelTextStyleResId.value = R.style.TextAppearance_AppTheme_Body1_Medium_AllCaps
                    _sirenToggleButtonLabelStrResId.value = R.string.activate_siren

                    // SIREN_DEACTIVE lasts only 100 ms before sirenTimeout moves to SIREN_IDLE, so
                    // this timer, not the idle branch, removes the text.
                    clearTextTimeoutJob?.cancel()
                    clearTextTimeoutJob = setTimeout(SIREN_ERROR_TEXT_TIMEOUT_MILLIS) {
                        clearText()
                    }
                }
                // The status label is left as it is, so text from the preceding result state stays
                // until its clear timer runs.
                State.SIREN_IDLE -> {
                    _sirenToggleButtonLabelStrResId.value = R.string.activate_siren
                }
                // A key exchange and the activate command show the same activating text.
                State.EXCHANGING_KEYS, State.ACTIVATING_SIREN -> {
                    clearTextTimeoutJob?.cancel()
                    _sirenStatusLabelStrResId.value = R.string.siren_activating
                    _sirenStatusLabelTextStyleResId.value = R.style.TextAppearance_AppTheme_Body1_Medium_AllCaps
                    _sirenToggleButtonLabelStrResId.value = R.string.activate_siren
                }
                else -> { }
            }
        }
    }

    /**
     * Acts only from settled, non-active states; activateSiren then starts with a key exchange,
     * since none of these states is EXCHANGING_KEYS or ACTIVATING_SIREN.
     */
    fun activate() {
        when(state.value) {
            State.SIREN_IDLE, State.SIREN_DEACTIVE, State.ACTIVATING_SIREN_FAILED -> {
                activateSiren()
            }
            else -> {
                Timber.w("Ignoring activate in state ${state.value}")
            }
        }
    }

    /**
     * Active and deactivating states lead to deactivation, which also restarts an outstanding or
     * failed deactivation; any other state goes through the warning or straight to activate.
     */
    fun toggleSiren() {
        when(state.value) {
            State.SIREN_ACTIVE, State.DEACTIVATING_SIREN, State.DEACTIVATING_SIREN_FAILED -> {
                deactivateSiren()
            }
            else -> {
                if (appPrefs.showSirenWarning) {
                    _showWarningEvent.value = Event(Unit)
                } else {
                    activate()
                }
            }
        }
    }

    /**
     * Two-phase: called from a settled state it only starts the key exchange; called again by
     * keyExchangeStatus once keys are done or not needed, the state is EXCHANGING_KEYS and the
     * activate command is sent. With no device nothing happens.
     */
    private fun activateSiren() {
        if ( device != null ) {
            when(state.value) {
                State.SIREN_IDLE, State.SIREN_DEACTIVE, State.ACTIVATING_SIREN_FAILED -> {
                    // Activation request will be sent when key exchange succeeds in keyExchangeStatus
                    changeState(State.EXCHANGING_KEYS, "activateSiren")
                    comm?.startKeyExchange(device.id, CommonConst.AMID_ENCRYPTED)
                }
                State.EXCHANGING_KEYS, State.ACTIVATING_SIREN -> {
                    // Also reached in ACTIVATING_SIREN, so a later key exchange success sends
                    // again and restarts both timers.
                    changeState(State.ACTIVATING_SIREN, "activateSiren")
                    sendActivateMessage()
                    // Set global timeout
                    timeoutJob?.cancel()
                    timeoutJob = setTimeout(ACK_TIMEOUT_MILLIS) {
                        sirenTimeout()
                    }
                    // Start retrying in case ACK was lost
                    retryTimeoutJob?.cancel()
                    // The loop ends itself once the state leaves ACTIVATING_SIREN, for example on
                    // the activated acknowledgement or on sirenTimeout, so no explicit cancel is
                    // needed there.
                    retryTimeoutJob = viewModelScope.launch {
                        while(isActive) {
                            delay(CMD_RETRY_PERIOD_MILLIS)
                            // Check expected state
                            if (state.value == State.ACTIVATING_SIREN) {
                                sendActivateMessage()
                            } else {
                                break
                            }
                        }
                    }
                }
                else -> { }
            }
        }
    }

    /**
     * Needs no key exchange and does not check the state; toggleSiren only calls it from active or
     * deactivating states.
     */
    private fun deactivateSiren() {
        if (device != null) {
            // Disarm siren
            changeState(State.DEACTIVATING_SIREN, "deactivateSiren")
            sendDeactivateMessage()
            // Set global timeout
            timeoutJob?.cancel()
            timeoutJob = setTimeout(ACK_TIMEOUT_MILLIS) {
                sirenTimeout()
            }
            // Start retrying in case ACK was lost
            retryTimeoutJob?.cancel()
            // Ends once the state leaves DEACTIVATING_SIREN, after the deactivated acknowledgement
            // or the timeout.
            retryTimeoutJob = viewModelScope.launch {
                while(isActive) {
                    delay(CMD_RETRY_PERIOD_MILLIS)
                    // Check expected state
                    if (state.value == State.DEACTIVATING_SIREN) {
                        sendDeactivateMessage()
                    } else {
                        break
                    }
                }
            }
        }
    }

    /**
     * The destination is device.id and the source is the address stored in preferences; with no
     * device or no Communication nothing is sent.
     */
    private fun sendActivateMessage() {
        if (device != null && comm != null) {
            comm?.writeMessage(SirenActivateMessage(appPrefs.myAddress, device.id, SIREN_DURATION_SECONDS))
        }
    }

    private fun sendDeactivateMessage() {
        if (device != null && comm != null) {
            comm?.writeMessage(SirenDeactivateMessage(appPrefs.myAddress, device.id))
        }
    }

    /**
     * Called for key exchange statuses that are neither done nor failed; in ACTIVATING_SIREN it
     * stops the timeout and resends but leaves the state unchanged, and in EXCHANGING_KEYS it has
     * nothing to stop.
     */
    private fun pause() {
        when(state.value) {
            State.ACTIVATING_SIREN, State.DEACTIVATING_SIREN -> {
                timeoutJob?.cancel()
                retryTimeoutJob?.cancel()
            }
            else -> { }
        }
    }

    /**
     * A failed key exchange is shown as SIREN_DEACTIVE rather than a failed state; 100 ms later
     * sirenTimeout moves it to SIREN_IDLE.
     */
    private fun fail() {
        timeoutJob?.cancel()
        when(state.value) {
            State.DEACTIVATING_SIREN, State.ACTIVATING_SIREN, State.EXCHANGING_KEYS -> {
                changeState(State.SIREN_DEACTIVE, "fail")
                timeoutJob = setTimeout(END_STATE_TIMEOUT_MILLIS) {
                    sirenTimeout()
                }
            }
            else -> { }
        }
    }

    /**
     * Setting an equal state is skipped, so the observer does not run again and its clear timers
     * are not restarted.
     */
    private fun changeState(newState: State, tag: String) {
        if (state.value != newState) {
            Timber.d("$tag state ${state.value}->${newState}")
            _state.value = newState
        }
    }

    /**
     * Example: no acknowledgement 3000 ms after sending activate gives ACTIVATING_SIREN_FAILED,
     * and the next call 100 ms later gives SIREN_IDLE. In SIREN_ACTIVE with no deactivated message
     * within 7000 ms, it passes through SIREN_DEACTIVE to SIREN_IDLE in the same way.
     */
    private fun sirenTimeout() {
        // Missed ACK and the retry failed
        when(state.value) {
            State.ACTIVATING_SIREN -> {
                changeState(State.ACTIVATING_SIREN_FAILED, "sirenTimeout")
                timeoutJob = setTimeout(END_STATE_TIMEOUT_MILLIS) {
                    sirenTimeout()
                }
            }
            State.DEACTIVATING_SIREN -> {
                changeState(State.DEACTIVATING_SIREN_FAILED, "sirenTimeout")
                timeoutJob = setTimeout(END_STATE_TIMEOUT_MILLIS) {
                    sirenTimeout()
                }
            }
            State.ACTIVATING_SIREN_FAILED, State.SIREN_DEACTIVE, State.DEACTIVATING_SIREN_FAILED -> {
                changeState(State.SIREN_IDLE, "sirenTimeout")
            }
            State.SIREN_ACTIVE -> {
                Timber.w("Missed sirenDeactivated msg")
                changeState(State.SIREN_DEACTIVE, "sirenTimeout")
                timeoutJob?.cancel()
                timeoutJob = setTimeout(END_STATE_TIMEOUT_MILLIS) {
                    sirenTimeout()
                }
            }
            else -> { }
        }
    }

    /**
     * Also run by the observer's clear timers 5000 ms after a result state.
     */
    internal fun clearText() {
        _sirenStatusLabelStrResId.value = R.string.empty_string
        _sirenStatusLabelArg.value = null
        _sirenStatusLabelTextStyleResId.value = R.style.TextAppearance_AppTheme_Body1_Medium_AllCaps
    }

    private fun registerReceivers() {
        // Acknowledgement actions are the canonical class names of the message types; key exchange
        // results use the two plain action names below.
        LocalBroadcastManager.getInstance(appCtx).apply {
            registerReceiver(onSirenActivatedReceived, IntentFilter(SirenActivatedMessage::class.java.canonicalName))
            registerReceiver(onSirenDeactivatedReceived, IntentFilter(SirenDeactivatedMessage::class.java.canonicalName))

            val filter = IntentFilter("SECURITY_KEY_EXCHANGE")
            filter.addAction("SECURITY_KEY_EXCHANGE_NOT_NECESSARY")
            registerReceiver(onSecurityStatus, filter)
        }
    }

    /**
     * Unregisters exactly the three receivers registered in registerReceivers.
     */
    private fun unregisterReceivers() {
        LocalBroadcastManager.getInstance(appCtx).apply {
            unregisterReceiver(onSirenActivatedReceived)
            unregisterReceiver(onSirenDeactivatedReceived)
            unregisterReceiver(onSecurityStatus)
        }
    }

    private fun handleReceive(): BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The message is read from the "message" parcelable extra; an intent without it is
                // ignored.
                intent.extras?.getParcelable<ActiveMessage>("message")?.let {
                    receive(it)
                }
            }
        }
    }

    /**
     * Results count only while activation is in progress and only for this device's address;
     * Bundle.getInt gives 0 for a missing key, so a result without "addr" matches only a device
     * whose id is 0.
     */
    private fun keyExchangeStatus(intent: Intent) {
        when(state.value) {
            State.EXCHANGING_KEYS, State.ACTIVATING_SIREN -> {
                when (intent.action) {
                    "SECURITY_KEY_EXCHANGE" -> {
                        intent.extras?.apply {
                            val addr = getInt("addr")
                            val statusCode = getInt("statusCode")
                            if (device != null && device.id != null && addr == device.id) {
                                when (statusCode) {
                                    DSecJNI.KE_FAILED -> fail()
                                    // In EXCHANGING_KEYS this takes activateSiren's second branch
                                    // and sends the command.
                                    DSecJNI.KE_DONE -> activateSiren()
                                    else -> pause()
                                }
                            }
                        }
                    }
                    "SECURITY_KEY_EXCHANGE_NOT_NECESSARY" -> {
                        intent.extras?.apply {
                            val addr = getInt("addr")
                            if (device != null && device.id != null && addr == device.id) {
                                // The device needs no key exchange, so the command is sent at
                                // once.
                                activateSiren()
                            }
                        }
                    }
                }
            }
            else -> {
                Timber.w("Ignoring keyExchangeStatus in state ${state.value}")
            }
        }
    }

    /**
     * Last contact is recorded for every received siren message, before the source is checked
     * against this device.
     */
    private fun receive(msg: ActiveMessage) {
        // Last contact log
        appCtx.setAccessedDeviceLastContact(msg)

        if ( device != null && msg.src == device.id ) {
            if(msg is SirenActivatedMessage) {
                if (state.value == State.ACTIVATING_SIREN) {
                    changeState(State.SIREN_ACTIVE, "receive")
                    timeoutJob?.cancel()
                    // Waits longer than the SIREN_DURATION_SECONDS run for the device's
                    // deactivated message before sirenTimeout treats it as missed.
                    timeoutJob = setTimeout(7000L) {
                        sirenTimeout()
                    }
                } else {
                    Timber.w("Ignoring ${msg::class.java.canonicalName} in state ${state.value}")
                }
            } else if(msg is SirenDeactivatedMessage) {
                // Accepted in any state, so the device reporting that its run ended moves an
                // active siren to SIREN_DEACTIVE, as does an answer to a deactivate command.
                changeState(State.SIREN_DEACTIVE, "receive")
                timeoutJob?.cancel()
                timeoutJob = setTimeout(END_STATE_TIMEOUT_MILLIS) {
                    sirenTimeout()
                }
            }
        }
    }

    /**
     * Undoes both actions taken in init, using the same canonical name as getInstance.
     */
    override fun onCleared() {
        Timber.d("onCleared")
        unregisterReceivers()
        Communication.releaseInstance(this::class.java.canonicalName)
        super.onCleared()
    }

    /**
     * Runs on viewModelScope, so every pending timer is cancelled with the view model, and the
     * block runs on the main thread, where LiveData.value may be set.
     */
    private fun setTimeout(timeMillis: Long, block: suspend () -> Unit) =
        viewModelScope.launch {
            delay(timeMillis)
            block()
        }
}
