/*
 * Runs a per-device alarm session as a state machine whose single `State` value drives every
 * label, colour and alpha LiveData through one observer set up in init. On start, it asks
 * `Communication` for a key exchange and waits for the result broadcast. It then sends a
 * handheld-mode start command, resending it every retry period until an acknowledgment arrives by
 * local broadcast. An acknowledgment moves it to HH_MODE_ENABLED and schedules a re-enable shortly
 * before the device's period would lapse. Alarm messages switch it to ALARM_RECEIVED, which runs a
 * timed blink and then returns to HH_MODE_ENABLED. Each state change is copied into the
 * `SavedStateHandle`, and `onCleared` stops the mode, unregisters the receivers and releases the
 * `Communication` instance.
 */
package com.lorvinex.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.TypedValue

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lorvinex.Event
import com.lorvinex.alarm.AlarmConst.AlarmType
import com.lorvinex.alarm.message.AlarmMessage
import com.lorvinex.alarm.message.AlarmV3Message
import com.lorvinex.alarm.message.AlarmV4Message
import com.lorvinex.alarm.message.AlarmV5Message
import com.lorvinex.alarm.message.BaseAlarmMessage
import com.lorvinex.alarm.message.HandheldModeStateMessage
import com.lorvinex.alarm.message.NoAlarmAckMessage
import com.lorvinex.alarm.message.NoAlarmMessage
import com.lorvinex.alarm.message.StartHandheldModeMessage
import com.lorvinex.alarm.message.StopHandheldModeMessage
import com.lorvinex.communication.Communication
import com.lorvinex.message.ActiveMessage
import com.lorvinex.security.DSecJNI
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

/**
 * `device` may be null; every send, the key exchange and every broadcast match go through
 * `device?.`, so with no device `start` leaves the state at IDLE and no message is written.
 */
class AlarmViewModel(
    private val device: Device?,
    private val appPrefs: AppPreferences,
    private val appCtx: SmartApp,
    private val savedStateHandle: SavedStateHandle,
) : ViewModel() {

    companion object {
        // Delay after a confirmed Handheld Mode before it is re-enabled,
        // shorter than the Handheld Mode period HH_MODE_TIMEOUT_MILLIS
        private const val HH_MODE_RE_ENABLING_TIMEOUT_MILLIS = 109000L // 1m49s

        // Handheld Mode period sent with the start command
        private const val HH_MODE_TIMEOUT_MILLIS = 120000L // 2m

        // How long the enabling state waits for the acknowledgment before failing
        private const val HH_MODE_ENABLE_ACK_TIMEOUT_MILLIS = 11000L // 11s
        /**
         * Sent as the period of a `NoAlarmMessage` to devices without the new handheld mode, so a
         * stop reuses the start message with a 1 ms period.
         */
        private const val HH_MODE_STOP_TIMEOUT_MILLIS = 1L // 1ms
        /**
         * If no disable acknowledgment arrives within this window, `ackTimeout` moves
         * DISABLING_HH_MODE to HH_MODE_FAILED.
         */
        private const val HH_MODE_DISABLE_ACK_TIMEOUT_MILLIS = 400L // 400ms

        // While enabling, the start command is resent every retry period.
        private const val HH_MODE_CMD_RETRY_PERIOD_MILLIS = 2500L
        /**
         * Background alpha that odd blink frames fade toward, starting from 255; also the initial
         * background alpha.
         */
        private const val BACKGROUND_ALPHA_FADE_TO = 0 // 0%
        private const val BLINKING_PERIOD = 250L
        /**
         * The blink loop runs frames for blinks 0 through 12, so 13 frames separated by 12 delays
         * of 250 ms, about 3 seconds in all.
         */
        private const val BLINKS = 12
        /**
         * Key under which `changeState` stores the current `State` and from which `getSavedState`
         * reads it back.
         */
        private const val STATE_SAVED_STATE_KEY: String = "AVM_STATE_SAVED_STATE_KEY"
    }

    /**
     * Each job below is a `viewModelScope` coroutine; `cancelAllJobs` cancels the last three, but
     * never `blinkingJob`.
     */
    private var blinkingJob: Job? = null
    private var reEnableTimeoutJob: Job? = null
    private var ackTimeoutJob: Job? = null
    private var retryTimeoutJob: Job? = null

    /**
     * ENABLING_HH_MODE and RE_ENABLING_HH_MODE are the only states in which the retry loop keeps
     * resending the start command.
     */
    private enum class State {
        IDLE,
        EXCHANGING_KEYS,
        ENABLING_HH_MODE,
        HH_MODE_ENABLED,
        ALARM_RECEIVED,
        RE_ENABLING_HH_MODE,
        DISABLING_HH_MODE,
        HH_MODE_FAILED
    }
    /**
     * Starts at IDLE; init then replaces it with the restored state before calling `start`.
     */
    private val _state = MutableLiveData(State.IDLE)
    private val state: LiveData<State> = _state

    /**
     * True only for the three states that wait on the device or on the key exchange.
     */
    val showProgress: LiveData<Boolean> = state.map {
        it in arrayOf(
            State.ENABLING_HH_MODE, State.DISABLING_HH_MODE, State.EXCHANGING_KEYS
        )
    }

    /**
     * Both values are read from dimension resources in init, so they cannot be initialised inline.
     */
    private val alphaEmphasisDisabled: Float
    private val alphaEmphasisFull: Float

    private val _alarmLabelStrResId = MutableLiveData(R.string.alarm_notifications_disabled)
    val alarmLabelStrResId: LiveData<Int> = _alarmLabelStrResId

    private val _alarmLayoutBackgroundColorResId = MutableLiveData<Int?>(android.R.color.transparent)
    val alarmLayoutBackgroundColorResId: LiveData<Int?> = _alarmLayoutBackgroundColorResId

    private val _alarmLayoutBackgroundDrawableResId = MutableLiveData<Int?>(R.drawable.round_outline)
    val alarmLayoutBackgroundDrawableResId: LiveData<Int?> = _alarmLayoutBackgroundDrawableResId

    private val _alarmLayoutBackgroundAlpha = MutableLiveData<Int?>(BACKGROUND_ALPHA_FADE_TO)
    val alarmLayoutBackgroundAlpha: LiveData<Int?> = _alarmLayoutBackgroundAlpha

    private val _alarmLabelTextColorResId = MutableLiveData<Int?>(R.color.color_on_background)
    val alarmLabelTextColorResId: LiveData<Int?> = _alarmLabelTextColorResId

    /**
     * Assigned in init after `alphaEmphasisDisabled` has been read, because its initial value
     * depends on that value.
     */
    private val _alarmLabelTextAlpha: MutableLiveData<Float>

    val alarmLabelTextAlpha: LiveData<Float>

    /**
     * Holds the latest alarm type as a one-shot `Event`; the blink loop consumes it, so each alarm
     * relabels the view at most once.
     */
    private val alarmEvent = MutableLiveData<Event<AlarmType>>()

    private val onSecurityStatus: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            keyExchangeStatus(intent)
        }
    }
    /**
     * Six separate receiver instances, one per message action, all routing the parcelled message
     * to `receive`.
     */
    private val onNoAlarmAckReceived = handleReceive<ActiveMessage>()
    private val onHandheldModeStateReceived = handleReceive<ActiveMessage>()
    private val onAlarmReceived = handleReceive<ActiveMessage>()
    private val onAlarmV3Received = handleReceive<ActiveMessage>()
    private val onAlarmV4Received = handleReceive<ActiveMessage>()
    private val onAlarmV5Received = handleReceive<ActiveMessage>()

    /**
     * Keyed by this class's canonical name; `onCleared` releases it with the same key, and calls
     * tolerate a null instance.
     */
    private var comm = Communication.getInstance(javaClass.canonicalName)

    /**
     * The order matters: the alphas must be read before the text-alpha LiveData is built, and
     * receivers and the observer are in place before `start` sends anything.
     */
    init {
        val value = TypedValue()
        appCtx.resources.getValue(R.dimen.alpha_emphasis_medium, value, true)
        alphaEmphasisDisabled = value.float
        appCtx.resources.getValue(R.dimen.alpha_emphasis_full, value, true)
        alphaEmphasisFull = value.float

        _alarmLabelTextAlpha = MutableLiveData(alphaEmphasisDisabled)
        alarmLabelTextAlpha = _alarmLabelTextAlpha

        registerReceivers()

        // Every state change first resets the view properties and then overrides them per state;
        // RE_ENABLING_HH_MODE falls to `else`, so it keeps the previous label (for example
        // alarm_no_alarm) with reset colours.
        state.observeForever {
            // reset to default values
            _alarmLayoutBackgroundColorResId.value = android.R.color.transparent
            // The reset clears the drawable and background alpha to null rather than to their
            // initial values.
            _alarmLayoutBackgroundDrawableResId.value = null
            _alarmLayoutBackgroundAlpha.value = null
            _alarmLabelTextColorResId.value = R.color.color_on_background
            _alarmLabelTextAlpha.value = alphaEmphasisFull

            when (it) {
                State.IDLE -> {
                    _alarmLabelStrResId.value = R.string.alarm_notifications_disabled
                    _alarmLabelTextAlpha.value = alphaEmphasisDisabled
                }

                State.EXCHANGING_KEYS, State.ENABLING_HH_MODE -> {
                    _alarmLabelStrResId.value = R.string.alarm_enabling_alarm_notification
                }

                State.HH_MODE_ENABLED -> {
                    _alarmLabelStrResId.value = R.string.alarm_no_alarm
                }

                State.DISABLING_HH_MODE -> {
                    _alarmLabelStrResId.value = R.string.alarm_disabling_alarm_notification
                }

                State.ALARM_RECEIVED -> {
                    // `showAlarm` drives the view from its own coroutine after this reset,
                    // overwriting these defaults on each frame.
                    showAlarm()
                }

                State.HH_MODE_FAILED -> {
                    _alarmLabelStrResId.value = R.string.alarm_enabling_alarm_notification_failed
                }

                else -> {}
            }
        }

        // restore state after ViewModel recreation
        _state.value = getSavedState().let {
            // Restoring writes `_state` directly instead of calling `changeState`, so the saved
            // value is not rewritten at this point.
            if (it in arrayOf(
                    State.EXCHANGING_KEYS,
                    State.ENABLING_HH_MODE,
                    State.HH_MODE_ENABLED,
                    State.RE_ENABLING_HH_MODE,
                    State.ALARM_RECEIVED
                )
            ) State.IDLE else it
        }

        // Key exchange, enabling, enabled, re-enabling and alarm states are restored as IDLE so
        // that start begins again. start only acts if the restored state is IDLE or
        // HH_MODE_FAILED; any other restored state is left as it is.
        start()
    }

    /**
     * Public entry point; calling it in any active state only logs a warning, so repeated calls
     * cannot start a second exchange.
     */
    fun start() {
        if (state.value in arrayOf(State.IDLE, State.HH_MODE_FAILED)) {
            enableHHMode()
        } else {
            Timber.w("Ignoring start in state ${state.value}")
        }
    }

    /**
     * Called only from `onCleared`; EXCHANGING_KEYS, ALARM_RECEIVED and the other non-listed
     * states go straight to IDLE without sending a stop command.
     */
    private fun stop() {
        cancelAllJobs()

        if (state.value in arrayOf(
                State.HH_MODE_ENABLED,
                State.ENABLING_HH_MODE,
                State.RE_ENABLING_HH_MODE
            )
        ) {
            // The state is set before sending, so a fast acknowledgment is matched against
            // DISABLING_HH_MODE in `receive` and leads to IDLE.
            changeState(State.DISABLING_HH_MODE, "stop")

            sendStopMsg()

            ackTimeoutJob = setTimeout(HH_MODE_DISABLE_ACK_TIMEOUT_MILLIS) { ackTimeout() }
        } else {
            changeState(State.IDLE, "stop")
        }
    }

    /**
     * Called by `start` and again when a key-exchange broadcast reports that keys are ready, so
     * the same call first begins the exchange and later begins enabling.
     */
    private fun enableHHMode() {
        when (state.value) {
            State.IDLE, State.HH_MODE_FAILED -> {
                device?.also {
                    // The exchange result comes back as a SECURITY_KEY_EXCHANGE broadcast handled
                    // by `keyExchangeStatus`, which calls this method again in EXCHANGING_KEYS.
                    comm?.startKeyExchange(it.id, CommonConst.AMID_ENCRYPTED)
                    changeState(State.EXCHANGING_KEYS, "start")
                }
            }

            State.EXCHANGING_KEYS -> {
                // The state changes before the first send so that the retry loop, checking the
                // state after its delay, finds ENABLING_HH_MODE and keeps resending.
                changeState(State.ENABLING_HH_MODE, "start")
                startHandheldMode()
            }

            State.ENABLING_HH_MODE, State.HH_MODE_ENABLED, State.RE_ENABLING_HH_MODE -> {
                // Already enabling or enabled: resends the start command and restarts the
                // acknowledgment and retry timers.
                startHandheldMode()
            }

            else -> {
                Timber.w("Ignoring enableHHMode in state ${state.value}")
            }
        }
    }

    /**
     * Used for key-exchange status codes other than done or failed; it stops all timers but keeps
     * the state, so nothing is resent or timed out until another event arrives.
     */
    private fun pauseHHMode() {
        if (state.value in arrayOf(
                State.ENABLING_HH_MODE,
                State.HH_MODE_ENABLED,
                State.RE_ENABLING_HH_MODE
            )
        ) {
            cancelAllJobs()
        } else {
            Timber.w("Ignoring pauseHHMode in state ${state.value}")
        }
    }

    /**
     * Triggered by a failed key exchange; HH_MODE_FAILED lets `start` try again.
     */
    private fun failHHMode() {
        if (state.value in arrayOf(
                State.EXCHANGING_KEYS,
                State.ENABLING_HH_MODE,
                State.HH_MODE_ENABLED,
                State.RE_ENABLING_HH_MODE
            )
        ) {
            changeState(State.HH_MODE_FAILED, "failHHMode")
            cancelAllJobs()
        } else {
            Timber.w("Ignoring failHHMode in state ${state.value}")
        }
    }

    /**
     * With no acknowledgment, the command goes out at 0, 2.5, 5, 7.5 and 10 s, five sends in all;
     * at 11 s `ackTimeout` cancels the loop and fails the mode.
     */
    private fun startHandheldMode() {
        sendStartMsg()

        ackTimeoutJob?.cancel()
        ackTimeoutJob = setTimeout(HH_MODE_ENABLE_ACK_TIMEOUT_MILLIS) { ackTimeout() }

        retryTimeoutJob?.cancel()
        retryTimeoutJob = viewModelScope.launch {
            if (!isActive) {
                return@launch
            }
            delay(HH_MODE_CMD_RETRY_PERIOD_MILLIS) // the start command was just sent
            // The loop also ends on its own once an acknowledgment has moved the state to
            // HH_MODE_ENABLED.
            while (isActive && (state.value in arrayOf(
                    State.ENABLING_HH_MODE,
                    State.RE_ENABLING_HH_MODE
                ))
            ) {
                sendStartMsg()
                delay(HH_MODE_CMD_RETRY_PERIOD_MILLIS)
            }
        }
    }

    /**
     * Devices with the new handheld mode get a `StartHandheldModeMessage`; others get a
     * `NoAlarmMessage` carrying the same 120 s period.
     */
    private fun sendStartMsg() {
        device?.also {
            if (it.hasNewHandheldMode()) {
                comm?.writeMessage(
                    StartHandheldModeMessage(
                        appPrefs.myAddress,
                        it.id,
                        2,
                        HH_MODE_TIMEOUT_MILLIS
                    )
                )
            } else {
                comm?.writeMessage(
                    NoAlarmMessage(
                        appPrefs.myAddress,
                        it.id,
                        HH_MODE_TIMEOUT_MILLIS
                    )
                )
            }
        }
    }

    /**
     * Mirrors `sendStartMsg`: the new message type for newer devices, and a `NoAlarmMessage` with
     * the 1 ms period for older ones.
     */
    private fun sendStopMsg() {
        device?.also {
            if (it.hasNewHandheldMode()) {
                comm?.writeMessage(
                    StopHandheldModeMessage(
                        appPrefs.myAddress,
                        it.id,
                        2
                    )
                )
            } else {
                comm?.writeMessage(
                    NoAlarmMessage(
                        appPrefs.myAddress,
                        it.id,
                        HH_MODE_STOP_TIMEOUT_MILLIS
                    )
                )
            }
        }
    }

    /**
     * While a blink is running, a further alarm does not restart the coroutine; the loop instead
     * picks up the new `alarmEvent` on its next frame.
     */
    private fun showAlarm() {
        if (blinkingJob?.isActive == true) return // the alarm is already being shown

        blinkingJob = viewModelScope.launch {
            val red = 255
            var blinks = 0
            var contrast: Int
            // each even/odd iteration sets the background/foreground properties for the text view
            while (isActive) {

                // Resetting `blinks` to 0 or 1 keeps the current even or odd phase but restarts
                // the count. For example, at blinks 7 a new alarm sets it to 1, so the fade starts
                // again from near full red.
                alarmEvent.value?.getContentIfNotHandled()?.also {
                    _alarmLabelStrResId.value = AlarmConst.alarmTypeStringId(it)
                    // Without this reset, a second alarm arriving late in a blink would show only
                    // for the few frames left.
                    blinks = if (blinks % 2 == 0) 0 else 1
                }

                // Even frames show error-coloured text on a plain on-error background; odd frames
                // show the red rectangle drawable with a fading alpha.
                if (blinks % 2 == 0) { // even
                    // text
                    _alarmLabelTextColorResId.value = R.color.color_error
                    // background
                    _alarmLayoutBackgroundColorResId.value = R.color.color_on_error
                    _alarmLayoutBackgroundDrawableResId.value = null
                    _alarmLayoutBackgroundAlpha.value = null
                } else { // odd
                    // alpha: red (255) fades to 0
                    contrast = red + blinks * (BACKGROUND_ALPHA_FADE_TO - red) / BLINKS
                    // text
                    if (contrast < 125) {
                        _alarmLabelTextColorResId.value = R.color.color_error
                    } else {
                        _alarmLabelTextColorResId.value = R.color.color_on_error
                    }
                    // background: custom red rectangle
                    _alarmLayoutBackgroundColorResId.value = null
                    _alarmLayoutBackgroundDrawableResId.value = R.drawable.round_rectangle_red
                    _alarmLayoutBackgroundAlpha.value = contrast
                }
                // Post-increment compares the old value, so the frame at blinks 12 is still drawn
                // before the loop ends.
                if (blinks++ >= BLINKS) {
                    // Returning to HH_MODE_ENABLED makes the observer restore the alarm_no_alarm
                    // label and default colours; a re-enable timer that was waiting on
                    // ALARM_RECEIVED can then fire.
                    changeState(State.HH_MODE_ENABLED, "showAlarm")
                    break
                }
                delay(BLINKING_PERIOD)
            }
        }
    }

    /**
     * Setting the current state again is a no-op, so the observer does not rerun and the saved
     * state is not rewritten.
     */
    private fun changeState(newState: State, tag: String) {
        if (state.value != newState) {
            Timber.d("$tag state ${state.value}->$newState")
            _state.value = newState
            // save current state to survive the configuration change
            savedStateHandle.set(STATE_SAVED_STATE_KEY, newState)
        }
    }

    /**
     * `blinkingJob` is left running, so a blink in progress continues across these cancellations.
     */
    private fun cancelAllJobs() {
        reEnableTimeoutJob?.cancel()
        ackTimeoutJob?.cancel()
        retryTimeoutJob?.cancel()
    }

    /**
     * The retry loop is cancelled in every state; only the four listed states are moved to
     * HH_MODE_FAILED, and any other state just logs a warning.
     */
    private fun ackTimeout() {
        retryTimeoutJob?.cancel()
        if (state.value !in arrayOf(
                State.ENABLING_HH_MODE,
                State.HH_MODE_ENABLED,
                State.RE_ENABLING_HH_MODE,
                State.DISABLING_HH_MODE
            )
        ) {
            Timber.w("ackTimeout in state ${state.value}")
            return
        }
        changeState(State.HH_MODE_FAILED, "ackTimeout")
    }

    /**
     * A re-enable fires only from HH_MODE_ENABLED; while an alarm is shown it is tried again after
     * a blinking period, and in any other state the timeout does nothing.
     */
    private fun reEnableTimeout() {
        // After an acknowledgment this fires at 109 s. The resent start then has an 11 s
        // acknowledgment window ending at 120 s, which is the period granted by the previous
        // command.
        if (state.value == State.HH_MODE_ENABLED) {
            changeState(State.RE_ENABLING_HH_MODE, "reEnableTimeout")
            startHandheldMode()
        } else if (state.value == State.ALARM_RECEIVED) {
            // The new job replaces `reEnableTimeoutJob`, so `cancelAllJobs` still reaches the
            // latest retry.
            reEnableTimeoutJob = setTimeout(BLINKING_PERIOD) { reEnableTimeout() }
        }
    }

    /**
     * Each message is received under its class's canonical name as the action; both security
     * actions share one receiver. These registrations must match `unregisterReceivers`, which
     * `onCleared` calls.
     */
    private fun registerReceivers() {
        LocalBroadcastManager.getInstance(appCtx).also {
            it.registerReceiver(
                onNoAlarmAckReceived,
                IntentFilter(NoAlarmAckMessage::class.java.canonicalName)
            )
            it.registerReceiver(
                onHandheldModeStateReceived,
                IntentFilter(HandheldModeStateMessage::class.java.canonicalName)
            )
            it.registerReceiver(onAlarmReceived, IntentFilter(AlarmMessage::class.java.canonicalName))
            it.registerReceiver(onAlarmV3Received, IntentFilter(AlarmV3Message::class.java.canonicalName))
            it.registerReceiver(onAlarmV4Received, IntentFilter(AlarmV4Message::class.java.canonicalName))
            it.registerReceiver(onAlarmV5Received, IntentFilter(AlarmV5Message::class.java.canonicalName))
            it.registerReceiver(
                onSecurityStatus,
                IntentFilter("SECURITY_KEY_EXCHANGE").apply {
                    addAction("SECURITY_KEY_EXCHANGE_NOT_NECESSARY")
                }
            )
        }
    }

    private fun unregisterReceivers() {
        LocalBroadcastManager.getInstance(appCtx).also {
            it.unregisterReceiver(onNoAlarmAckReceived)
            it.unregisterReceiver(onHandheldModeStateReceived)
            it.unregisterReceiver(onAlarmReceived)
            it.unregisterReceiver(onAlarmV3Received)
            it.unregisterReceiver(onAlarmV4Received)
            it.unregisterReceiver(onAlarmV5Received)
            it.unregisterReceiver(onSecurityStatus)
        }
    }

    /**
     * Broadcasts without extras, or without a "message" parcelable, are ignored.
     */
    private fun <T : ActiveMessage> handleReceive() = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            (intent.extras?.getParcelable<T>("message"))?.also {
                receive(it)
            }
        }
    }

    /**
     * Broadcasts whose "addr" differs from this device's id are ignored; with a null device, no
     * address matches.
     */
    private fun keyExchangeStatus(intent: Intent) {
        val action = intent.action
        if (action == "SECURITY_KEY_EXCHANGE") {
            val extras = intent.extras
            if (extras != null) {
                if (extras.getInt("addr") == device?.id) { // keys for this device?
                    when (extras.getInt("statusCode")) { // failure (11) or success (12)?
                        DSecJNI.KE_FAILED -> {
                            failHHMode()
                        }

                        DSecJNI.KE_DONE -> {
                            enableHHMode()
                        }

                        else -> {
                            // Any other status code pauses the mode in an active state rather than
                            // failing it.
                            pauseHHMode()
                        }
                    }
                }
            }
        } else if (action == "SECURITY_KEY_EXCHANGE_NOT_NECESSARY") {
            val extras = intent.extras
            if (extras != null) {
                if (extras.getInt("addr") == device?.id) { // keys for this device?
                    enableHHMode()
                }
            }
        }
    }

    /**
     * The last-contact update runs for every message, before the source check discards messages
     * from other devices.
     */
    private fun receive(msg: ActiveMessage) {
        appCtx.setAccessedDeviceLastContact(msg)
        if (device?.id != msg.src) {
            return
        }
        if (msg is BaseAlarmMessage) {
            // The event is set before the state change so the blink loop started by the observer
            // finds it on its first frame; alarms are accepted in any state, including IDLE.
            alarmEvent.value = Event(extractAlarmType(msg.trigger))
            // reEnableTimeoutJob is kept; the state is set back when the blinking is over
            changeState(State.ALARM_RECEIVED, "receive")
            return
        }
        if (msg is HandheldModeStateMessage) {
            Timber.d("received HandheldModeStateMessage(enabled=${msg.handheldModeEnabled}), state ${state.value}")
            if (msg.handheldModeEnabled) {
                // Timers are cancelled for every enabled report, even in states such as
                // DISABLING_HH_MODE, where the state itself is kept.
                cancelAllJobs()
                if (state.value in arrayOf(
                        State.HH_MODE_ENABLED,
                        State.ENABLING_HH_MODE,
                        State.RE_ENABLING_HH_MODE
                    )
                ) {
                    changeState(State.HH_MODE_ENABLED, "receive")
                    // Each acknowledgment schedules the next refresh, so the mode is renewed every
                    // 109 s while acknowledgments keep arriving.
                    reEnableTimeoutJob = setTimeout(HH_MODE_RE_ENABLING_TIMEOUT_MILLIS) { reEnableTimeout() }
                }
            } else {
                if (state.value == State.DISABLING_HH_MODE) {
                    cancelAllJobs()
                    changeState(State.IDLE, "receive")
                } else if (state.value in arrayOf(
                        State.HH_MODE_ENABLED,
                        State.ENABLING_HH_MODE,
                        State.RE_ENABLING_HH_MODE
                    )
                ) {
                    // The device reports the mode as off while this session wants it on, so the
                    // start command is resent with fresh timers.
                    changeState(State.RE_ENABLING_HH_MODE, "receive")
                    startHandheldMode()
                }
            }
            return
        }
        // Acknowledgment used by devices driven through `NoAlarmMessage`, with the same results as
        // the state message: enabled with a refresh timer, or IDLE after a stop.
        if (msg is NoAlarmAckMessage) {
            cancelAllJobs()
            when (state.value) {
                State.RE_ENABLING_HH_MODE, State.ENABLING_HH_MODE, State.HH_MODE_ENABLED -> {
                    changeState(State.HH_MODE_ENABLED, "receive")
                    reEnableTimeoutJob = setTimeout(HH_MODE_RE_ENABLING_TIMEOUT_MILLIS) { reEnableTimeout() }
                }
                State.DISABLING_HH_MODE -> {
                    changeState(State.IDLE, "receive")
                }
                else -> {
                    Timber.w("Ignoring ${msg.javaClass.canonicalName} in state ${state.value}")
                }
            }
        }
    }

    /**
     * Bits are tested in a fixed priority, so several set bits yield the first match. For example,
     * 0x13 gives PIR, 0x12 gives TAMPER, 0x10 gives BATTERY and 0x04 gives UNKNOWN.
     */
    private fun extractAlarmType(trigger: Int) =
        if ((trigger and 1) == 1) {
            AlarmType.PIR
        } else if ((trigger and 2) == 2) {
            AlarmType.TAMPER
        } else if ((trigger and 0x10) == 0x10) {
            AlarmType.BATTERY
        } else {
            AlarmType.UNKNOWN
        }

    /**
     * `stop` runs first because it writes through `comm`, which is released only afterward.
     */
    override fun onCleared() {
        Timber.d("onCleared")
        stop()
        unregisterReceivers()
        Communication.releaseInstance(javaClass.canonicalName)
        super.onCleared()
    }

    /**
     * Cancelling the returned job before the delay ends means `block` never runs.
     */
    private fun setTimeout(timeMillis: Long, block: suspend () -> Unit) = viewModelScope.launch {
        delay(timeMillis)
        block()
    }

    /**
     * Returns IDLE when nothing has been saved, as on the first creation.
     */
    private fun getSavedState(): State {
        val state: State = savedStateHandle[STATE_SAVED_STATE_KEY] ?: State.IDLE
        return state
    }
}
