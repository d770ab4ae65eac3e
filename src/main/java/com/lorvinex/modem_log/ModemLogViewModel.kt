/*
 * Runs a modem logging session on one remote device over a Communication channel and exposes the
 * log lines and button states as LiveData for a screen. Activation first runs a key exchange. It
 * then sends a turn-on request, resent every 500 ms until the device confirms, and each
 * confirmation arms a reactivation 150 s later while the request asks for 180 s. Replies arrive
 * through LocalBroadcastManager receivers, are filtered to the bound device, and drive a State
 * machine, while a SubState tracks one pending connect or power-down command. Timers and resend
 * loops are coroutines in viewModelScope held in three Job fields, and state, substate, logs and
 * the toggle label live in the SavedStateHandle.
 */
package com.lorvinex.modem_log

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorvinex.communication.Communication
import com.lorvinex.confparam.ConfId
import com.lorvinex.message.ActiveMessage
import com.lorvinex.modem_log.message.ConnectModemAckMessage
import com.lorvinex.modem_log.message.ConnectModemMessage
import com.lorvinex.modem_log.message.GetModemStateMessage
import com.lorvinex.modem_log.message.LogMsgHeaderMessage
import com.lorvinex.modem_log.message.LogMsgSegmentMessage
import com.lorvinex.modem_log.message.LoggingTurnedOffMessage
import com.lorvinex.modem_log.message.LoggingTurnedOnMessage
import com.lorvinex.modem_log.message.PowerDownModemAckMessage
import com.lorvinex.modem_log.message.PowerDownModemMessage
import com.lorvinex.modem_log.message.TurnLoggingOffMessage
import com.lorvinex.modem_log.message.TurnLoggingOnMessage
import com.lorvinex.security.DSecJNI
import com.lorvinex.smartexp.CommonConst
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.SmartApp
import com.lorvinex.smartexp.device.Device
import com.lorvinex.util.AppPreferences
import com.lorvinex.util.plusAssign
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * With a null device, no message is ever sent and every command below does nothing beyond logging,
 * so activation stays in IDLE.
 */
class ModemLogViewModel(
        val device: Device?,
        private val appPrefs: AppPreferences,
        private val appCtx: SmartApp,
        private val savedStateHandle: SavedStateHandle
) : ViewModel() {
    companion object {
        /**
         * 150 s is 30 s shorter than the 180 s duration sent in TurnLoggingOnMessage, so a renewal
         * goes out before that requested duration runs out.
         */
        private const val MODEM_LOGGING_REACTIVATE_INTERVAL_MILLIS = 150000L
        private const val MODEM_LOGGING_DURATION_MILLIS = 180000L
        /**
         * One deadline serves both state changes (answered through responseTimeout) and connect or
         * power-down acknowledgements (answered through ackTimeout).
         */
        private const val ACK_TIMEOUT_MILLIS = 3000L
        /**
         * Failed and inactive states are held this long before responseTimeout moves them on, e.g.
         * ACTIVATING_MODEM_LOGGING_FAILED becomes IDLE 100 ms later.
         */
        private const val END_STATE_TIMEOUT_MILLIS = 100L
        /**
         * With the 3 s deadline this allows an initial send plus resends at 500, 1000 ... up to
         * about 3000 ms before the timeout ends the wait.
         */
        private const val CMD_RETRY_PERIOD_MILLIS = 500L
        // savedStateHandle keys
        private const val INITIAL_STATE_KEY = "MLVM_INITIAL_STATE_KEY"
        private const val LOGS_KEY = "MLVM_LOGS_KEY"
        private const val STATE_KEY = "MLVM_STATE_KEY"
        private const val SUB_STATE_KEY = "MLVM_SUB_STATE_KEY"
        private const val TOGGLE_BUTTON_LABEL_KEY = "MLVM_TOGGLE_BUTTON_LABEL_KEY"
    }
    /**
     * Makes GetModemStateMessage go out once per session: set on the first MODEM_LOGGING_ACTIVE,
     * cleared only when state returns to IDLE, and persisted so a recreated model does not ask
     * again.
     */
    private var modemInitialStateRequested = false
    /**
     * Collects header and segment messages and hands back complete LogMsg entries. It is reset
     * whenever state becomes IDLE.
     */
    private val defragmenter = LogMsgDefragmenter()
    /**
     * Sequence of the last line added to the logs; null until the first line, used by
     * logOutMessage to count gaps.
     */
    private var lastSequence: Int? = null
    /**
     * Pending 150 s renewal timer, armed only when a turn-on confirmation arrives.
     */
    private var reActivateTimeoutJob: Job? = null
    /**
     * Holds whichever single deadline is pending: a 3 s response or ack timeout, or a 100 ms
     * end-state hop. Setting a new one usually cancels the old one first.
     */
    private var timeoutJob: Job? = null
    private val _logs: MutableLiveData<MutableList<LogMsg>>
    val logs: LiveData<MutableList<LogMsg>>
    private val _state: MutableLiveData<State>
    private val state: LiveData<State>
    private val _subState: MutableLiveData<SubState>
    private val subState: LiveData<SubState>
    /**
     * Resend loop for the request currently awaiting an answer. Each loop stops itself once state
     * or substate no longer matches the request.
     */
    private var retryTimeoutJob: Job? = null
    /**
     * True only in MODEM_LOGGING_ACTIVE with SubState.IDLE, the same condition connectToServer and
     * powerDownModem check before acting.
     */
    val modemControlButtonEnabled: MediatorLiveData<Boolean>
    /**
     * Enabled only in the three resting states, so the toggle cannot be pressed while a request or
     * key exchange is under way.
     */
    val modemLoggingToggleButtonEnabled: LiveData<Boolean>
    private val _modemLoggingToggleButtonLabelStrResId: MutableLiveData<Int>
    val modemLoggingToggleButtonLabelStrResId: LiveData<Int>
    private val onSecurityStatus: BroadcastReceiver
    /**
     * Obtained under this class's canonical name in init and released under the same name in
     * onCleared.
     */
    private var comm: Communication? = null
    /**
     * Each receiver is a separate handleReceive instance that forwards to receive();
     * registerReceivers gives each one a different message filter.
     */
    private val onLoggingTurnedOnReceived =
            handleReceive()
    private val onLoggingTurnedOffReceived =
            handleReceive()
    private val onLogMsgHeaderReceived =
            handleReceive()
    private val onLogMsgSegmentReceived =
            handleReceive()
    /**
     * Leaves the value untouched while either state or subState is still null.
     */
    private fun updateModemControlButtonEnabled(data: MediatorLiveData<Boolean>) {
        (state.value ?: return).let { state ->
            (subState.value ?: return).let { subState ->
                data.value = (state == State.MODEM_LOGGING_ACTIVE && subState == SubState.IDLE)
            }
        }
    }
    private val onConnectModemAckReceived =
            handleReceive()
    private val onPowerDownModemAckReceived =
            handleReceive()
    /**
     * Session phase. The FAILED and INACTIVE states are transient: responseTimeout moves them on
     * after END_STATE_TIMEOUT_MILLIS, ending in IDLE.
     */
    private enum class State {
        IDLE,
        MODEM_LOGGING_INACTIVE,
        EXCHANGING_KEYS,
        ACTIVATING_MODEM_LOGGING,
        ACTIVATING_MODEM_LOGGING_FAILED,
        MODEM_LOGGING_ACTIVE,
        DEACTIVATING_MODEM_LOGGING,
        DEACTIVATING_MODEM_LOGGING_FAILED,
        REACTIVATING_MODEM_LOGGING,
    }
    /**
     * Tracks a connect or power-down command while logging is active. Only one can be pending
     * because both commands require IDLE to start.
     */
    private enum class SubState {
        IDLE,
        WAITING_CONNECT_ACK,
        WAITING_POWER_DOWN_ACK,
    }
    /**
     * The LiveData fields must exist before the mediator and map are built from them, and
     * receivers are registered before activate() so early replies are not lost.
     */
    init {
        modemInitialStateRequested = savedStateHandle.get(INITIAL_STATE_KEY) ?: false
        // The default empty list is used only when no saved list exists under LOGS_KEY.
        _logs = savedStateHandle.getLiveData(LOGS_KEY, mutableListOf())
        logs = _logs;
        _state = savedStateHandle.getLiveData(STATE_KEY, State.IDLE)
        state = _state;
        _subState = savedStateHandle.getLiveData(SUB_STATE_KEY, SubState.IDLE)
        subState = _subState;

        modemControlButtonEnabled = MediatorLiveData<Boolean>().apply {
            this.addSource(state) {
                updateModemControlButtonEnabled(this)
            }
            this.addSource(subState) {
                updateModemControlButtonEnabled(this)
            }
            // Computes a first value straight from the restored state and subState rather than
            // waiting for a change.
            updateModemControlButtonEnabled(this)
        }
        // Recomputed on every state change; the array lists the resting states in which the toggle
        // may be pressed.
        modemLoggingToggleButtonEnabled = this.state.map {
            it in arrayOf(State.IDLE, State.MODEM_LOGGING_INACTIVE, State.MODEM_LOGGING_ACTIVE)
        }
        _modemLoggingToggleButtonLabelStrResId =
            savedStateHandle.getLiveData(TOGGLE_BUTTON_LABEL_KEY, R.string.activate_modem_logging)
        modemLoggingToggleButtonLabelStrResId =
            _modemLoggingToggleButtonLabelStrResId;
        onSecurityStatus = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                keyExchangeStatus(intent)
            }
        }
        comm = Communication.getInstance(javaClass.canonicalName)
        registerReceivers()
        // Observed forever, so these log lines and label changes happen even with no screen
        // attached. Because changeState only sets a differing value, each transition is logged
        // once.
        state.observeForever {
            when (it) {
                State.MODEM_LOGGING_ACTIVE -> {
                    _modemLoggingToggleButtonLabelStrResId.value = R.string.deactivate_modem_logging
                    _logs += LogMsg(msgType = 97, msg = "Modem logging activated")
                    // Reactivations also return to MODEM_LOGGING_ACTIVE, but the flag stays true
                    // until IDLE, so the modem state is requested only on the first activation.
                    if (!modemInitialStateRequested) {
                        modemInitialStateRequested = true
                        savedStateHandle[INITIAL_STATE_KEY] = modemInitialStateRequested
                        _logs += LogMsg(msgType = 97, msg = "Getting modem current state...")
                        sendGetModemStateMessage()
                    }
                }
                // Clearing the flag here lets the next activation ask for the modem state again.
                State.IDLE -> {
                    _modemLoggingToggleButtonLabelStrResId.value = R.string.activate_modem_logging
                    defragmenter.reset()
                    modemInitialStateRequested = false
                    savedStateHandle[INITIAL_STATE_KEY] = modemInitialStateRequested
                }
                State.MODEM_LOGGING_INACTIVE -> {
                    _modemLoggingToggleButtonLabelStrResId.value = R.string.activate_modem_logging
                    _logs += LogMsg(msgType = 97, msg = "Modem logging deactivated")
                }
                State.ACTIVATING_MODEM_LOGGING_FAILED -> {
                    _logs += LogMsg(msgType = 98, msg = "Activating modem logging failed")
                }
                State.DEACTIVATING_MODEM_LOGGING_FAILED -> {
                    _logs += LogMsg(msgType = 98, msg = "Deactivating modem logging failed")
                }
                State.DEACTIVATING_MODEM_LOGGING       -> {
                    _logs += LogMsg(msgType = 97, msg = "Deactivating modem logging...")
                }
                State.REACTIVATING_MODEM_LOGGING       -> {
                    _logs += LogMsg(msgType = 97, msg = "Reactivating modem logging...")
                }
                else -> {}
            }
        }
        activate()
    }
    /**
     * Allowed only from IDLE, MODEM_LOGGING_INACTIVE and ACTIVATING_MODEM_LOGGING_FAILED. It
     * writes a session header into the logs and then starts the key exchange through
     * activateModemLogging.
     */
    fun activate() {
        Timber.d("activate")
        if (state.value !in arrayOf(
                        State.IDLE,
                        State.MODEM_LOGGING_INACTIVE,
                        State.ACTIVATING_MODEM_LOGGING_FAILED
                )
        ) {
            Timber.w("Ignoring activate in state ${state.value}")
            return
        }
        // When earlier lines exist, the same default LogMsg is appended twice before this
        // session's lines.
        if (!_logs.value.isNullOrEmpty()) {
            val logMsg = LogMsg()
            _logs += mutableListOf(logMsg, logMsg)
        }
        // Takes the three version parameters, orders them by seqNo and joins their values with
        // dots, e.g. values 2, 5, 1 give "2.5.1". With none present, the string is empty and the
        // FW line is omitted.
        device?.let { device ->
            val fwver = device.params
                .filter { it.id in arrayOf(ConfId.CONFID_MOTE_SW_VERSION_MAJOR, ConfId.CONFID_MOTE_SW_VERSION_MINOR, ConfId.CONFID_MOTE_SW_VERSION_BUGFIX) }
                .sortedBy { it.seqNo }
                .fold(listOf<Long>()) { v, p -> v + p.value }
                .joinToString(".")
            // The device id is printed as uppercase hex, e.g. 1234 becomes "4D2".
            _logs += LogMsg(
                    msgType = 96, msg = "Device ${
                device.id.toString(16).uppercase(Locale.ROOT)
            } [${
                device.guid
            }]\nType: ${
                device.typeString
            }${
                if (fwver.isNotEmpty()) {
                    "\nFW version: $fwver"
                } else {
                    ""
                }
            }\nBattery: ${
                device.battery
            } mV"
            )
        }
        _logs += LogMsg(msgType = 97, msg = "Activating modem logging...")
        // activateModemLogging has no branch for MODEM_LOGGING_INACTIVE, so that state is first
        // moved to IDLE, which also resets the defragmenter and the initial-state flag.
        if (state.value == State.MODEM_LOGGING_INACTIVE) changeState(State.IDLE, "activate")
        activateModemLogging()
    }
    /**
     * Used from onCleared. It cancels every timer, then sends a single turn-off with a 3 s
     * response timeout if logging is active or being requested; otherwise it just returns to IDLE.
     */
    private fun deactivate() {
        cancelAllJobs()
        if (state.value !in arrayOf(
                        State.ACTIVATING_MODEM_LOGGING,
                        State.MODEM_LOGGING_ACTIVE,
                        State.REACTIVATING_MODEM_LOGGING
                )
        ) {
            changeState(State.IDLE, "deactivate")
            return
        }
        changeState(State.DEACTIVATING_MODEM_LOGGING, "deactivate")
        sendDeactivateMessage()
        timeoutJob = setTimeout(ACK_TIMEOUT_MILLIS) {
            responseTimeout()
        }
        return
    }
    /**
     * In an active or deactivating state (including its failed form) a press deactivates. Any
     * other state goes to activate(), which itself ignores states it does not accept.
     */
    fun toggleModemLogging() {
        when (state.value) {
            State.MODEM_LOGGING_ACTIVE,
            State.DEACTIVATING_MODEM_LOGGING,
            State.DEACTIVATING_MODEM_LOGGING_FAILED -> deactivateModemLogging()
            else                                    -> activate()
        }
    }
    /**
     * SubState changes to WAITING_CONNECT_ACK before sending, so an acknowledgement that arrives
     * at once is still recognised by receive().
     */
    fun connectToServer() {
        if (state.value != State.MODEM_LOGGING_ACTIVE || subState.value != SubState.IDLE) {
            Timber.d("Ignoring connectToServer")
            return
        }
        device?.let {
            _logs += LogMsg(msgType = 97, msg = "Requesting modem to connect...")
            changeSubState(SubState.WAITING_CONNECT_ACK, "connectToServer")
            sendConnectMessage()
            // Replaces any earlier deadline with a 3 s ack timeout; ackTimeout only acts while a
            // command wait is still set.
            timeoutJob?.cancel()
            timeoutJob = setTimeout(ACK_TIMEOUT_MILLIS) {
                ackTimeout()
            }
            retryTimeoutJob?.cancel()
            // Resend the request periodically until it is acknowledged
            retryTimeoutJob = viewModelScope.launch {
                // The delay comes first, so the first resend is 500 ms after the initial send. The
                // loop ends when the ack, ackTimeout or a state change clears the wait.
                do {
                    delay(CMD_RETRY_PERIOD_MILLIS)
                    if (state.value == State.MODEM_LOGGING_ACTIVE && subState.value == SubState.WAITING_CONNECT_ACK) {
                        sendConnectMessage()
                    } else {
                        break
                    }
                } while (isActive)
            }
        }
    }
    /**
     * Same flow as connectToServer, but it waits in WAITING_POWER_DOWN_ACK and sends
     * PowerDownModemMessage.
     */
    fun powerDownModem() {
        if (state.value != State.MODEM_LOGGING_ACTIVE || subState.value != SubState.IDLE) {
            Timber.d("Ignoring powerDownModem")
            return
        }
        // Put modem to shutdown state
        device?.let {
            _logs += LogMsg(msgType = 97, msg = "Requesting modem to power down...")
            changeSubState(SubState.WAITING_POWER_DOWN_ACK, "powerDownModem")
            sendPowerDownMessage()
            timeoutJob?.cancel()
            timeoutJob = setTimeout(ACK_TIMEOUT_MILLIS) {
                ackTimeout()
            }
            retryTimeoutJob?.cancel()
            // Resend the request periodically until it is acknowledged
            retryTimeoutJob = viewModelScope.launch {
                do {
                    delay(CMD_RETRY_PERIOD_MILLIS)
                    if (state.value == State.MODEM_LOGGING_ACTIVE && subState.value == SubState.WAITING_POWER_DOWN_ACK) {
                        sendPowerDownMessage()
                    } else {
                        break
                    }
                } while (isActive)
            }
        }
    }
    /**
     * Runs when a key exchange reports done or not needed. From EXCHANGING_KEYS it moves on to
     * ACTIVATING_MODEM_LOGGING and sends turn-on, from DEACTIVATING_MODEM_LOGGING it restarts
     * deactivation, and from REACTIVATING_MODEM_LOGGING it resends turn-on without a state change.
     */
    private fun keyExchangeCompleted() {
        device?.let {
            when (state.value) {
                State.IDLE,
                State.ACTIVATING_MODEM_LOGGING_FAILED -> {
                    changeState(State.EXCHANGING_KEYS, "activateModemLogging")
                    comm?.startKeyExchange(it.id, CommonConst.AMID_ENCRYPTED)
                }
                // Restarts the turn-off sequence with a new deadline and resend loop.
                State.DEACTIVATING_MODEM_LOGGING      -> deactivateModemLogging()
                State.EXCHANGING_KEYS,
                State.ACTIVATING_MODEM_LOGGING        -> {
                    changeState(State.ACTIVATING_MODEM_LOGGING, "activateModemLogging")
                    runActivationProcedure()
                }
                State.REACTIVATING_MODEM_LOGGING      -> runActivationProcedure()
                else                                  -> {}
            }
        }
    }
    /**
     * From IDLE or a failed activation it only starts the key exchange; the turn-on is sent later,
     * when keyExchangeStatus reports success. REACTIVATING_MODEM_LOGGING, set by
     * reActivateTimeout, skips the key exchange and sends at once.
     */
    private fun activateModemLogging() {
        device?.let {
            when (state.value) {
                State.IDLE,
                State.ACTIVATING_MODEM_LOGGING_FAILED -> {
                    changeState(State.EXCHANGING_KEYS, "activateModemLogging")
                    comm?.startKeyExchange(it.id, CommonConst.AMID_ENCRYPTED)
                }
                State.EXCHANGING_KEYS,
                State.ACTIVATING_MODEM_LOGGING        -> {
                    changeState(State.ACTIVATING_MODEM_LOGGING, "activateModemLogging")
                    runActivationProcedure()
                }
                State.REACTIVATING_MODEM_LOGGING      -> runActivationProcedure()
                else                                  -> {}
            }
        }
    }
    /**
     * SubState is forced back to IDLE, dropping any pending connect or power-down wait. The resend
     * loop only continues in ACTIVATING_MODEM_LOGGING, so during a reactivation it stops at its
     * first check and the 3 s timeout decides the outcome.
     */
    private fun runActivationProcedure() {
        changeSubState(SubState.IDLE, "runActivationProcedure")
        sendActivateMessage()
        timeoutJob?.cancel()
        timeoutJob = setTimeout(ACK_TIMEOUT_MILLIS) {
            responseTimeout()
        }
        retryTimeoutJob?.cancel()
        // Resend the request periodically while activating
        retryTimeoutJob = viewModelScope.launch {
            while (isActive) {
                delay(CMD_RETRY_PERIOD_MILLIS)
                if (state.value != State.ACTIVATING_MODEM_LOGGING) {
                    break
                }
                sendActivateMessage()
            }
        }
    }
    /**
     * Enters DEACTIVATING_MODEM_LOGGING from any state. With no reply, responseTimeout turns this
     * into DEACTIVATING_MODEM_LOGGING_FAILED after 3 s and IDLE 100 ms later.
     */
    private fun deactivateModemLogging() {
        if (device != null) {
            changeState(State.DEACTIVATING_MODEM_LOGGING, "deactivateModemLogging")
            changeSubState(SubState.IDLE, "deactivateModemLogging")
            sendDeactivateMessage()
            timeoutJob?.cancel()
            timeoutJob = setTimeout(ACK_TIMEOUT_MILLIS) {
                responseTimeout()
            }
            retryTimeoutJob?.cancel()
            // Resend the request periodically while deactivating
            retryTimeoutJob = viewModelScope.launch {
                while (isActive) {
                    delay(CMD_RETRY_PERIOD_MILLIS)
                    if (state.value != State.DEACTIVATING_MODEM_LOGGING) {
                        break
                    }
                    sendDeactivateMessage()
                }
            }
        }
    }
    /**
     * All five send helpers address the bound device from appPrefs.myAddress and quietly send
     * nothing when device or comm is null.
     */
    private fun sendActivateMessage() {
        device?.let { device ->
            comm?.writeMessage(
                    TurnLoggingOnMessage(
                            appPrefs.myAddress,
                            device.id,
                            MODEM_LOGGING_DURATION_MILLIS
                    )
            )
        }
    }
    private fun sendDeactivateMessage() {
        device?.let { device ->
            comm?.writeMessage(TurnLoggingOffMessage(appPrefs.myAddress, device.id))
        }
    }
    private fun sendGetModemStateMessage() {
        device?.let { device ->
            comm?.writeMessage(GetModemStateMessage(appPrefs.myAddress, device.id))
        }
    }
    private fun sendConnectMessage() {
        device?.let { device ->
            comm?.writeMessage(ConnectModemMessage(appPrefs.myAddress, device.id))
        }
    }
    private fun sendPowerDownMessage() {
        device?.let { device ->
            comm?.writeMessage(PowerDownModemMessage(appPrefs.myAddress, device.id))
        }
    }
    /**
     * Used for key-exchange status codes other than done or failed: it cancels every timer in the
     * transitional states but keeps the state, so the session waits for a later status.
     */
    private fun pause() {
        if (state.value in arrayOf(
                        State.ACTIVATING_MODEM_LOGGING,
                        State.DEACTIVATING_MODEM_LOGGING,
                        State.REACTIVATING_MODEM_LOGGING
                )
        ) {
            cancelAllJobs()
        }
    }
    /**
     * A failed key exchange goes through MODEM_LOGGING_INACTIVE, which resets the toggle label,
     * and 100 ms later responseTimeout moves it to IDLE.
     */
    private fun fail() {
        if (state.value in arrayOf(
                        State.EXCHANGING_KEYS,
                        State.DEACTIVATING_MODEM_LOGGING,
                        State.ACTIVATING_MODEM_LOGGING,
                        State.REACTIVATING_MODEM_LOGGING
                )
        ) {
            cancelAllJobs()
            changeState(State.MODEM_LOGGING_INACTIVE, "fail")
            timeoutJob = setTimeout(END_STATE_TIMEOUT_MILLIS) {
                responseTimeout()
            }
        } else {
            Timber.w("Ignoring fail in state ${state.value}")
        }
    }
    /**
     * Setting only differing values keeps the state observer from repeating its log lines or
     * requests for the same state.
     */
    private fun changeState(newState: State, tag: String) {
        if (state.value != newState) {
            Timber.d("${tag} state ${state.value}->${newState}")
            _state.value = newState
        }
    }
    private fun changeSubState(newState: SubState, tag: String) {
        if (subState.value != newState) {
            Timber.d("${tag} subState ${subState.value}->${newState}")
            _subState.value = newState
        }
    }
    private fun cancelAllJobs() {
        reActivateTimeoutJob?.cancel()
        timeoutJob?.cancel()
        retryTimeoutJob?.cancel()
    }
    /**
     * Steps the state after a deadline. For example, an activation without reply goes
     * ACTIVATING_MODEM_LOGGING → (3 s) ACTIVATING_MODEM_LOGGING_FAILED → (100 ms) IDLE. A
     * deactivation goes DEACTIVATING_MODEM_LOGGING → DEACTIVATING_MODEM_LOGGING_FAILED → IDLE.
     */
    private fun responseTimeout() {
        when (state.value) {
            State.DEACTIVATING_MODEM_LOGGING -> {
                changeState(State.DEACTIVATING_MODEM_LOGGING_FAILED, "responseTimeout")
                timeoutJob = setTimeout(END_STATE_TIMEOUT_MILLIS) {
                    responseTimeout()
                }
            }
            State.DEACTIVATING_MODEM_LOGGING_FAILED -> {
                changeState(State.IDLE, "responseTimeout")
            }
            State.ACTIVATING_MODEM_LOGGING,
            State.REACTIVATING_MODEM_LOGGING -> {
                changeState(State.ACTIVATING_MODEM_LOGGING_FAILED, "responseTimeout")
                timeoutJob = setTimeout(END_STATE_TIMEOUT_MILLIS) {
                    responseTimeout()
                }
            }
            State.ACTIVATING_MODEM_LOGGING_FAILED,
            State.MODEM_LOGGING_INACTIVE -> {
                changeState(State.IDLE, "responseTimeout")
            }
            // A deadline that fires while active is treated as a lost turn-off reply, and the
            // session winds down through MODEM_LOGGING_INACTIVE to IDLE.
            State.MODEM_LOGGING_ACTIVE -> {
                Timber.w("Missed modemLoggingDeactivated msg")
                changeState(State.MODEM_LOGGING_INACTIVE, "responseTimeout")
                timeoutJob?.cancel()
                timeoutJob = setTimeout(END_STATE_TIMEOUT_MILLIS) {
                    responseTimeout()
                }
            }
            else -> {}
        }
    }
    /**
     * Clearing the wait also ends the matching resend loop at its next check, and it enables the
     * control buttons again.
     */
    private fun ackTimeout() {
        when (subState.value) {
            SubState.WAITING_CONNECT_ACK -> {
                _logs += LogMsg(msgType = 98, msg = "Modem did not respond to request")
                changeSubState(SubState.IDLE, "ackTimeout")
            }
            SubState.WAITING_POWER_DOWN_ACK -> {
                _logs += LogMsg(msgType = 98, msg = "Modem did not respond to request")
                changeSubState(SubState.IDLE, "ackTimeout")
            }
            else -> {}
        }
    }
    /**
     * Fires 150 s after the last turn-on confirmation and does nothing unless logging is still
     * active. A new confirmation re-arms it; no answer leads through
     * ACTIVATING_MODEM_LOGGING_FAILED to IDLE.
     */
    private fun reActivateTimeout() {
        Timber.d("reActivateTimeout")
        if (state.value == State.MODEM_LOGGING_ACTIVE) {
            changeState(State.REACTIVATING_MODEM_LOGGING, "reActivateTimeout")
            activateModemLogging()
        }
    }
    /**
     * Each message receiver listens on the message class's canonical name as its action. The
     * security receiver takes both key-exchange actions.
     */
    private fun registerReceivers() {
        val lbm = LocalBroadcastManager.getInstance(appCtx)
        lbm.registerReceiver(
                onLoggingTurnedOnReceived,
                IntentFilter(LoggingTurnedOnMessage::class.java.canonicalName)
        )
        lbm.registerReceiver(
                onLoggingTurnedOffReceived,
                IntentFilter(LoggingTurnedOffMessage::class.java.canonicalName)
        )
        lbm.registerReceiver(
                onLogMsgHeaderReceived,
                IntentFilter(LogMsgHeaderMessage::class.java.canonicalName)
        )
        lbm.registerReceiver(
                onLogMsgSegmentReceived,
                IntentFilter(LogMsgSegmentMessage::class.java.canonicalName)
        )
        lbm.registerReceiver(
                onConnectModemAckReceived,
                IntentFilter(ConnectModemAckMessage::class.java.canonicalName)
        )
        lbm.registerReceiver(
                onPowerDownModemAckReceived,
                IntentFilter(PowerDownModemAckMessage::class.java.canonicalName)
        )
        lbm.registerReceiver(
                onSecurityStatus,
                IntentFilter("SECURITY_KEY_EXCHANGE").apply {
                    addAction("SECURITY_KEY_EXCHANGE_NOT_NECESSARY")
                }
        )

    }

    /**
     * Must release every receiver registered above, since they hold references to this model.
     */
    private fun unregisterReceivers() {
        val lbm = LocalBroadcastManager.getInstance(appCtx)
        lbm.unregisterReceiver(onLoggingTurnedOnReceived)
        lbm.unregisterReceiver(onLoggingTurnedOffReceived)
        lbm.unregisterReceiver(onLogMsgHeaderReceived)
        lbm.unregisterReceiver(onLogMsgSegmentReceived)
        lbm.unregisterReceiver(onConnectModemAckReceived)
        lbm.unregisterReceiver(onPowerDownModemAckReceived)
        lbm.unregisterReceiver(onSecurityStatus)
    }
    /**
     * Reads the Parcelable "message" extra and passes it to receive(); an intent without extras or
     * without that extra is dropped.
     */
    private fun handleReceive() = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = intent.extras?.let {
            it.getParcelable<ActiveMessage>("message")?.let { msg ->
                receive(msg)
            }
        } ?: Unit
    }
    /**
     * Key-exchange news matters only while a request is being set up or renewed, so other states
     * return at once. Only broadcasts whose "addr" equals the device id are used.
     */
    private fun keyExchangeStatus(intent: Intent) {
        val action = intent.action
        if (state.value !in arrayOf(
                        State.EXCHANGING_KEYS,
                        State.ACTIVATING_MODEM_LOGGING,
                        State.DEACTIVATING_MODEM_LOGGING,
                        State.REACTIVATING_MODEM_LOGGING
                )
        ) {
            return
        }
        if ("SECURITY_KEY_EXCHANGE" == action) {
            intent.extras?.let { extras ->
                val addr = extras.getInt("addr")
                val statusCode = extras.getInt("statusCode")
                device?.let { dev ->
                    dev.id?.let { devid ->
                        if (addr == devid) {
                            // 12: key exchange completed, 11: key exchange failed
                            when (statusCode) {
                                DSecJNI.KE_DONE -> {
                                    keyExchangeCompleted()
                                }
                                DSecJNI.KE_FAILED -> {
                                    fail()
                                }
                                else -> {
                                    pause()
                                }
                            }
                        }
                    }
                }
            }
            return
        }
        if ("SECURITY_KEY_EXCHANGE_NOT_NECESSARY" == action) {
            intent.extras?.let { extras ->
                val addr = extras.getInt("addr")
                device?.let {
                    if (addr == it.id) {
                        keyExchangeCompleted()
                    }
                }
            }
            return
        }
        // Reached only when the action is neither of the two names handled above.
        Timber.w("Ignoring keyExchangeStatus in state ${state.value}")
    }

    /**
     * Last contact is recorded for every message, before messages from other sources are dropped
     * by the src check.
     */
    private fun receive(msg: ActiveMessage) {
        appCtx.setAccessedDeviceLastContact(msg)
        device?.let {
            if (msg.src != it.id) return
            when (msg) {
                is LoggingTurnedOnMessage -> {
                    Timber.d("received LoggingTurnedOnMessage(duration=${msg.duration}), state ${state.value}")
                    // Any turn-on confirmation cancels the pending deadline, the resend loop and
                    // the earlier renewal timer, even in states where it is otherwise ignored.
                    cancelAllJobs()
                    if (state.value in arrayOf(
                                    State.MODEM_LOGGING_ACTIVE,
                                    State.ACTIVATING_MODEM_LOGGING,
                                    State.REACTIVATING_MODEM_LOGGING,
                                    State.DEACTIVATING_MODEM_LOGGING
                            )
                    ) {
                        changeState(State.MODEM_LOGGING_ACTIVE, "receive")
                        reActivateTimeoutJob = setTimeout(MODEM_LOGGING_REACTIVATE_INTERVAL_MILLIS) {
                            reActivateTimeout()
                        }
                    } else {
                        Timber.w("Ignoring LoggingTurnedOnMessage in state ${state.value}")
                    }
                }
                is LoggingTurnedOffMessage -> {
                    Timber.d("received LoggingTurnedOffMessage(), state ${state.value}")
                    cancelAllJobs()
                    // DEACTIVATING_MODEM_LOGGING and the listed states both go to
                    // MODEM_LOGGING_INACTIVE and then to IDLE after 100 ms. In the other states
                    // the message only cancels the timers.
                    if (state.value == State.DEACTIVATING_MODEM_LOGGING) {
                        changeState(State.MODEM_LOGGING_INACTIVE, "receive")
                        timeoutJob = setTimeout(END_STATE_TIMEOUT_MILLIS) {
                            responseTimeout()
                        }
                    } else if(state.value in arrayOf(
                            State.DEACTIVATING_MODEM_LOGGING_FAILED,
                            State.ACTIVATING_MODEM_LOGGING,
                            State.REACTIVATING_MODEM_LOGGING,
                            State.MODEM_LOGGING_ACTIVE,
                            State.MODEM_LOGGING_INACTIVE)) {
                        changeState(State.MODEM_LOGGING_INACTIVE, "receive")
                        timeoutJob = setTimeout(END_STATE_TIMEOUT_MILLIS) {
                            responseTimeout()
                        }
                    }

                }
                is LogMsgHeaderMessage -> {
                    Timber.v("rcv LogMsgHeaderMessage in state ${state.value}: $msg")
                    // Before storing a new header, the defragmenter is first asked with get(true)
                    // and whatever it returns is logged. Then the header is stored and any message
                    // now available is logged.
                    defragmenter.get(true)?.let {
                        logOutMessage(it)
                    }
                    defragmenter.put(msg)
                    defragmenter.get()?.let {
                        logOutMessage(it)
                    }
                    // Log traffic counts as proof that logging is active, so a reactivating or
                    // activating session moves to MODEM_LOGGING_ACTIVE here too.
                    changeState(State.MODEM_LOGGING_ACTIVE, "receive")
                }
                is LogMsgSegmentMessage -> {
                    Timber.v("rcv LogMsgSegmentMessage in state ${state.value}: $msg")
                    defragmenter.put(msg)
                    defragmenter.get()?.let {
                        logOutMessage(it)
                    }
                    changeState(State.MODEM_LOGGING_ACTIVE, "receive")
                }
                is ConnectModemAckMessage -> {
                    val st = state.value
                    val ast = subState.value
                    Timber.d("received ConnectModemAckMessage($msg), state $st, subState $ast")
                    // Acknowledgements count only while that command is awaited; a late ack after
                    // ackTimeout has fired is ignored.
                    if (subState.value == SubState.WAITING_CONNECT_ACK) {
                        timeoutJob?.cancel()
                        retryTimeoutJob?.cancel()
                        _logs += if (msg.accepted) {
                            LogMsg(msgType = 97, msg = "Modem accepted request")
                        } else {
                            LogMsg(msgType = 98, msg = "Modem did not accept request")
                        }
                        changeSubState(SubState.IDLE, "receive")
                    }
                }
                is PowerDownModemAckMessage -> {
                    val st = state.value
                    val ast = subState.value
                    Timber.d("received PowerDownModemAckMessage($msg), state $st, subState $ast")
                    if (subState.value == SubState.WAITING_POWER_DOWN_ACK) {
                        timeoutJob?.cancel()
                        retryTimeoutJob?.cancel()
                        _logs += if (msg.accepted) {
                            LogMsg(msgType = 97, msg = "Modem accepted request")
                        } else {
                            LogMsg(msgType = 98, msg = "Modem did not accept request")
                        }
                        changeSubState(SubState.IDLE, "receive")
                    }
                }
                else -> {
                }
            }
        }
    }
    /**
     * Reports gaps by sequence number: last 7 and new 10 give "Missed 2 log line(s)". An equal or
     * lower number is not reported. msgType 1 lines get a "MODEM " prefix, changing the passed
     * object itself.
     */
    private fun logOutMessage(msg: LogMsg) {
        lastSequence?.let {
            if (msg.sequence > it && msg.sequence - it > 1) {
                Timber.w("Missed ${msg.sequence - it - 1} log line(s)")
                _logs += LogMsg(
                        msgType = 98,
                        msg = "Missed ${msg.sequence - it - 1} log line(s)"

                )
            }
        }
        if (msg.msgType == 1) {
            msg.msg = "MODEM ${msg.msg}"
        }
        Timber.d(msg.toString())
        _logs += msg
        lastSequence = msg.sequence
    }
    /**
     * Sends the turn-off before the receivers and the Communication instance are released.
     */
    override fun onCleared() {
        Timber.d("onCleared")
        deactivate()
        unregisterReceivers()
        Communication.releaseInstance(javaClass.canonicalName)
        super.onCleared()
    }
    /**
     * Runs block after the delay in viewModelScope; cancelling the returned Job drops it.
     * viewModelScope runs on the main dispatcher, so LiveData values can be set directly inside
     * block.
     */
    private fun setTimeout(
            timeMillis: Long,
            block: suspend () -> Unit
    ): Job {
        return viewModelScope.launch {
            delay(timeMillis)
            block()
        }
    }

    /**
     * Empties the list in place and posts the same instance, so observers are told about the
     * change on the main thread.
     */
    fun clearLogs() {
        _logs.value?.clear()
        _logs.postValue(_logs.value)
    }
}
