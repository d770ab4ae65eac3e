/*
 * Fetches a device's real-time clock value by first running a key exchange and then sending a
 * get-RTC message, exposing progress, the received Calendar and a timeout flag as LiveData. A
 * three-value state machine, written to SavedStateHandle by changeState, gates each step. get
 * starts a request from IDLE, and broadcast receivers registered in init feed key-exchange status
 * and incoming messages back into it. requestRtc moves on to sending once keys are ready, and a
 * coroutine timer returns to IDLE and sets rtcTimeout if no reply comes within RTC_TIMEOUT_MILLIS.
 * onCleared unregisters the receivers and releases the Communication instance.
 */
package com.lorvinex.rtc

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
import com.lorvinex.communication.Communication
import com.lorvinex.message.ActiveMessage
import com.lorvinex.rtc.message.GetRtcMessage
import com.lorvinex.rtc.message.RtcMessage
import com.lorvinex.security.DSecJNI
import com.lorvinex.smartexp.CommonConst
import com.lorvinex.smartexp.SmartApp
import com.lorvinex.smartexp.device.Device
import com.lorvinex.util.AppPreferences
import java.util.Calendar
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class RtcViewModel(
    private val device: Device?,
    private val appPrefs: AppPreferences,
    private val appCtx: SmartApp,
    private val savedStateHandle: SavedStateHandle
) : ViewModel() {

    private enum class State {
        IDLE,
        EXCHANGING_KEYS,
        SENDING_GET_RTC_COMMAND
    }

    private val state = MutableLiveData<State>()

    /**
     * True in both non-IDLE states, so it stays true from the start of the key exchange until a
     * reply, failure or timeout.
     */
    val isGettingRtc: LiveData<Boolean> = state.map { it != State.IDLE }

    private val _rtc = MutableLiveData<Calendar?>()
    val rtc: LiveData<Calendar?> = _rtc

    private val _rtcTimeout = MutableLiveData(false)
    val rtcTimeout: LiveData<Boolean> = _rtcTimeout

    /**
     * Holds the pending response timer; it is cancelled before being replaced, so at most one
     * timer launched by requestRtc is live.
     */
    private var timeoutJob: Job? = null

    private val onRtcReceived = handleReceive<RtcMessage>()

    private val onSecurityStatus = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            keyExchangeStatus(intent)
        }
    }

    /**
     * Obtained under the class's canonical name; onCleared releases it with that same name.
     */
    private var comm: Communication? = Communication.getInstance(javaClass.canonicalName)

    init {
        registerReceivers()
        // Reads the last state written by changeState. A request saved as in progress no longer
        // runs in a recreated ViewModel, so it goes back to IDLE; with nothing saved it starts IDLE.
        state.value = getSavedState()
        if (state.value != State.IDLE) {
            changeState(State.IDLE, "init")
        }
    }

    fun get() {
        if (state.value != State.IDLE) {
            Timber.w("Ignoring get in state ${state.value}")
            return
        }

        // Clears the previous result and timeout flag so observers never see stale values from an
        // earlier request.
        _rtc.value = null
        _rtcTimeout.value = false

        requestRtc()
    }

    private fun requestRtc() {
        // Without a device nothing is requested and the state stays IDLE.
        device ?: return

        // This is entered twice per request: from IDLE it starts the key exchange, and after the
        // exchange reports done or not needed it sends the command.
        when (state.value) {
            State.IDLE -> {
                changeState(State.EXCHANGING_KEYS, "requestRtc")
                comm?.startKeyExchange(device.id, CommonConst.AMID_ENCRYPTED)
            }
            State.EXCHANGING_KEYS, State.SENDING_GET_RTC_COMMAND -> {
                changeState(State.SENDING_GET_RTC_COMMAND, "requestRtc")
                sendGetRtc()
                // Cancelling the old timer first stops it from timing out a resent command early,
                // so each send gets a full 5000 ms.
                timeoutJob?.cancel()
                timeoutJob = setTimeout(RTC_TIMEOUT_MILLIS) {
                    responseTimeout()
                }
            }
            else -> Timber.w("Ignoring requestRtc in state ${state.value}")
        }
    }

    private fun sendGetRtc() {
        device ?: return
        comm ?: return

        comm?.writeMessage(GetRtcMessage(appPrefs.myAddress, device.id))
    }

    /**
     * Only the timer is stopped and the state is kept, so only a later status broadcast or an RTC
     * reply moves the request on.
     */
    private fun pause() {
        if (state.value in arrayOf(State.SENDING_GET_RTC_COMMAND)) {
            timeoutJob?.cancel()
        }
    }

    private fun fail() {
        // A failed key exchange sets the same rtcTimeout flag that a missing reply does.
        if (state.value != State.IDLE) {
            changeState(State.IDLE, "fail")
            _rtcTimeout.value = true
            timeoutJob?.cancel()
        }
    }

    private fun changeState(newState: State, tag: String) {
        // The state is saved only when it changes, and that saved value is what getSavedState
        // reads after recreation.
        if (state.value != newState) {
            Timber.d("$tag state ${state.value}->$newState")
            state.value = newState
            savedStateHandle.set(STATE_SAVED_STATE_KEY, newState)
        }
    }

    private fun responseTimeout() {
        // A reply that already arrived put the state back to IDLE, so a timer firing late does
        // nothing.
        if (state.value == State.SENDING_GET_RTC_COMMAND) {
            changeState(State.IDLE, "responseTimeout")
            _rtcTimeout.value = true
        }
    }

    private fun registerReceivers() {
        LocalBroadcastManager.getInstance(appCtx).run {
            registerReceiver(onRtcReceived, IntentFilter(RtcMessage::class.java.canonicalName))
            // Both key-exchange actions go to the same receiver, which tells them apart by
            // intent.action.
            registerReceiver(onSecurityStatus, IntentFilter("SECURITY_KEY_EXCHANGE").apply {
                addAction("SECURITY_KEY_EXCHANGE_NOT_NECESSARY")
            })
        }
    }

    private fun unregisterReceivers() {
        LocalBroadcastManager.getInstance(appCtx).run {
            unregisterReceiver(onRtcReceived)
            unregisterReceiver(onSecurityStatus)
        }
    }

    private fun <T: ActiveMessage> handleReceive() = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Intents without a "message" parcelable are ignored.
            intent.extras?.getParcelable<T>("message")
                ?.run {
                    receive(this)
                }
        }
    }

    private fun keyExchangeStatus(intent: Intent) {
        // The returned Job is discarded, so cancelling timeoutJob does not stop a postponed
        // requestRtc.
        fun postpone(delayMillis: Long, block: () -> Unit) { setTimeout(delayMillis, block) }

        // Status broadcasts that arrive while no request is running are dropped.
        if (state.value !in arrayOf(State.EXCHANGING_KEYS, State.SENDING_GET_RTC_COMMAND))
            return

        when (intent.action) {
            "SECURITY_KEY_EXCHANGE" -> {
                intent.extras?.run {
                    val addr = getInt("addr")
                    val status  = getInt("statusCode")
                    // getInt returns 0 when "addr" is missing, so such broadcasts are ignored
                    // unless the device id is 0.
                    if (device?.id != addr)
                        return
                    // 12 continues with the request after a delay, 11 ends it, anything else pauses it
                    when (status) {
                        DSecJNI.KE_DONE -> {
                            postpone(DSEC_SUCCESS_DELAY_MILLIS) { requestRtc() }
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
            "SECURITY_KEY_EXCHANGE_NOT_NECESSARY" -> {
                intent.extras?.run {
                    val addr = getInt("addr")
                    if (device?.id != addr)
                        return
                    // When no exchange is needed, the command is sent at once, without the
                    // post-exchange delay.
                    requestRtc()
                }
            }
        }
    }

    private fun receive(msg: ActiveMessage) {
        // The last contact is recorded for every message, before the check on its source.
        appCtx.setAccessedDeviceLastContact(msg)
        if (device == null || msg.src != device.id)
            return
        when (msg) {
            is RtcMessage -> {
                if (state.value != State.SENDING_GET_RTC_COMMAND) {
                    Timber.w("Ignoring ${msg.javaClass.canonicalName} in state ${state.value}")
                    return
                }
                // The request ends and the timer is cancelled before the calendar is published, so
                // isGettingRtc is already false when rtc changes.
                changeState(State.IDLE, "receive")
                timeoutJob?.cancel()
                _rtc.value = msg.calendar
            }
        }
    }

    override fun onCleared() {
        Timber.d("onCleared")
        unregisterReceivers()
        Communication.releaseInstance(javaClass.canonicalName)
        super.onCleared()
    }

    /**
     * Jobs run in viewModelScope, so pending delays are cancelled when the ViewModel is cleared,
     * and the block runs on the main dispatcher, where setting LiveData values is allowed.
     */
    private fun setTimeout(timeMillis: Long, block: suspend () -> Unit) = viewModelScope.launch {
        delay(timeMillis)
        block()
    }

    private fun getSavedState() = savedStateHandle.get<State>(STATE_SAVED_STATE_KEY) ?: State.IDLE

    companion object {
        /**
         * Reply timeout, and the pause after a successful key exchange before the command is sent.
         */
        private const val RTC_TIMEOUT_MILLIS = 5000L
        private const val DSEC_SUCCESS_DELAY_MILLIS = 500L

        private const val STATE_SAVED_STATE_KEY = "RTCVM_STATE_SAVED_STATE_KEY"
    }
}
