/*
 * Runs a device reboot as a state machine that goes from IDLE to EXCHANGING_KEYS, then
 * SENDING_REBOOT_COMMAND, then REBOOTING, and back to IDLE. Key-exchange status broadcasts and
 * reboot-ack broadcasts, received through LocalBroadcastManager, move it forward. Coroutine timers
 * end each attempt. Every state change is written to SavedStateHandle, and init restores it after
 * the ViewModel is recreated. Observers see progress through isRebooting and see the outcome
 * through the deviceRebooted and deviceRebootTimeout flags.
 */
package com.lorvinex.reboot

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
import com.lorvinex.reboot.message.RebootAckMessage
import com.lorvinex.reboot.message.RebootMessage
import com.lorvinex.security.DSecJNI
import com.lorvinex.smartexp.CommonConst
import com.lorvinex.smartexp.SmartApp
import com.lorvinex.smartexp.device.Device
import com.lorvinex.util.AppPreferences
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

class RebootViewModel(private val device: Device?, private val appPrefs: AppPreferences,
                      private val appCtx: SmartApp,
                      private val savedStateHandle: SavedStateHandle) : ViewModel() {
    companion object {
        /**
         * How long to wait for an ack after sending. With the 500 ms resend period, roughly seven
         * sends go out before the attempt times out.
         */
        private const val TIMEOUT_MILLIS = 3500L
        private const val RETRY_PERIOD_MILLIS = 500L
        /**
         * Wait after the ack before the reboot is reported as done.
         */
        private const val DEVICE_RESTART_TIMEOUT_MILLIS = 500L
        private const val STATE_SAVED_STATE_KEY = "RVM_STATE_SAVED_STATE_KEY"
    }

    private enum class State {
        IDLE,
        EXCHANGING_KEYS,
        SENDING_REBOOT_COMMAND,
        REBOOTING,
    }

    private val state = MutableLiveData<State>()
    /**
     * True in every state except IDLE, so the key exchange also counts as rebooting.
     */
    val isRebooting: LiveData<Boolean> = state.map { state -> state != State.IDLE }
    private val _deviceRebooted = MutableLiveData(false)
    val deviceRebooted: LiveData<Boolean> = _deviceRebooted
    private val _deviceRebootTimeout = MutableLiveData(false)
    val deviceRebootTimeout: LiveData<Boolean> = _deviceRebootTimeout
    /**
     * Holds the single overall timer. It is cancelled before being replaced so only one timer can
     * fire.
     */
    private var timeoutJob: Job? = null
    private var retryTimeoutJob: Job? = null

    private val onSecurityStatus = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            keyExchangeStatus(intent)
        }
    }

    private val onRebootAckReceived = handleReceive<RebootAckMessage>()

    private var comm: Communication?

    init {
        comm = Communication.getInstance(this::class.java.canonicalName)
        registerReceivers()
        // A restored EXCHANGING_KEYS is not resumed and falls back to IDLE. The two later states
        // only restart a timer so the attempt still ends.
        state.value = getSavedState()
        when (state.value) {
            State.EXCHANGING_KEYS -> changeState(State.IDLE, "init")
            State.SENDING_REBOOT_COMMAND ->
                timeoutJob = setTimeout(TIMEOUT_MILLIS) { rebootTimeout() }
            State.REBOOTING ->
                timeoutJob = setTimeout(DEVICE_RESTART_TIMEOUT_MILLIS) { rebootTimeout() }
            else -> {}
        }
    }

    fun reboot() {
        // Outcome flags are cleared only when a new attempt really starts, so a repeated call
        // mid-attempt keeps the current result.
        if (state.value == State.IDLE) {
            _deviceRebooted.value = false
            _deviceRebootTimeout.value = false
            rebootDevice()
        } else {
            Timber.w("Ignoring reboot in state ${state.value}")
        }
    }

    fun cancel() {
        if (state.value != State.IDLE) {
            // State changes first, so a running resend loop also sees IDLE and breaks.
            changeState(State.IDLE, "cancel")
            timeoutJob?.cancel()
            retryTimeoutJob?.cancel()
        }
    }

    private fun rebootDevice() {
        // With no device, nothing happens and the state stays IDLE.
        device?.let {
             when (state.value) {
                 State.IDLE -> {
                     changeState(State.EXCHANGING_KEYS, "rebootDevice")
                     comm?.startKeyExchange(device.id, CommonConst.AMID_ENCRYPTED)
                 }
                 // Reached from a KE_DONE or NOT_NECESSARY broadcast. A further key-exchange
                 // success while already sending resends at once and restarts both timers.
                 State.EXCHANGING_KEYS,
                 State.SENDING_REBOOT_COMMAND -> {
                     changeState(State.SENDING_REBOOT_COMMAND, "rebootDevice")
                     sendRebootMessage()
                     timeoutJob?.cancel()
                     timeoutJob = setTimeout(TIMEOUT_MILLIS) { rebootTimeout() }
                     retryTimeoutJob?.cancel()
                     // resend the command periodically until it is acknowledged
                     retryTimeoutJob = viewModelScope.launch {
                         while (this.isActive) {
                             delay(RETRY_PERIOD_MILLIS)
                             // The loop stops itself once an ack, timeout or cancel moves the
                             // state away from SENDING_REBOOT_COMMAND.
                             if (state.value == State.SENDING_REBOOT_COMMAND) {
                                 sendRebootMessage()
                             } else {
                                 break
                             }
                         }
                     }
                 }
                 else -> Timber.w("Ignoring rebootDevice in state ${state.value}")
             }
        }
    }

    private fun sendRebootMessage() {
        device?.let {
            comm?.writeMessage(RebootMessage(appPrefs.myAddress, device.id))
        }
    }

    private fun pause() {
        // Only SENDING_REBOOT_COMMAND pauses. The state is kept, so afterwards only cancel or
        // another status broadcast moves it.
        val pauseStates = arrayOf(State.SENDING_REBOOT_COMMAND)

        if (state.value in pauseStates) {
            timeoutJob?.cancel()
            retryTimeoutJob?.cancel()
        }
    }

    private fun fail() {
        cancel()
    }

    private fun changeState(newState: State, tag: String) {
        // Setting the same state again is a no-op and neither logs nor saves.
        if (state.value != newState) {
            Timber.d("$tag state ${state.value}->$newState")
            state.value = newState
            savedStateHandle.set(STATE_SAVED_STATE_KEY, newState)
        }
    }

    /**
     * A timeout while still sending means no ack arrived. A timeout in REBOOTING is the normal end
     * and reports success. In any other state it is ignored.
     */
    private fun rebootTimeout() {
        when (state.value) {
            State.SENDING_REBOOT_COMMAND -> {
                changeState(State.IDLE, "rebootTimeout")
                _deviceRebootTimeout.value = true
            }
            State.REBOOTING -> {
                changeState(State.IDLE, "rebootTimeout")
                _deviceRebooted.value = true
            }
            else -> return
        }
    }

    private fun registerReceivers() {
        val localBroadcastManager = LocalBroadcastManager.getInstance(appCtx)

        // after successful REBOOT command
        localBroadcastManager.registerReceiver(
                onRebootAckReceived, IntentFilter(
                RebootAckMessage::class.java.canonicalName))
        // One receiver handles both actions, and keyExchangeStatus tells them apart by intent
        // action.
        localBroadcastManager.registerReceiver(
                onSecurityStatus, IntentFilter().apply {
            addAction("SECURITY_KEY_EXCHANGE")
            addAction("SECURITY_KEY_EXCHANGE_NOT_NECESSARY")
        })
    }

    private fun unregisterReceivers() {
        val localBroadcastManager = LocalBroadcastManager.getInstance(appCtx)

        localBroadcastManager.unregisterReceiver(onRebootAckReceived)
        localBroadcastManager.unregisterReceiver(onSecurityStatus)
    }

    /**
     * Reads the parcelable stored under "message" and passes it to receive. Which messages arrive
     * depends only on the filter it is registered with.
     */
    private fun <T : ActiveMessage> handleReceive() : BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                intent.extras?.getParcelable<ActiveMessage>("message")?.let {
                    receive(it)
                }
            }
        }
    }

    private fun keyExchangeStatus(intent: Intent) {
        val action = intent.action
        val waitForStates = arrayOf(State.EXCHANGING_KEYS, State.SENDING_REBOOT_COMMAND)

        // Broadcasts outside these two states are ignored, for example one that arrives after
        // cancel.
        if (state.value in waitForStates) {
            if ("SECURITY_KEY_EXCHANGE" == action) {
                intent.extras?.let {
                    // getInt gives 0 for a missing key. With a null device the comparison is never
                    // true, so the broadcast is ignored.
                    val addr = it.getInt("addr")
                    val statusCode = it.getInt("statusCode")
                    if (addr == device?.id) {
                        when (statusCode) {
                            DSecJNI.KE_DONE -> {
                                rebootDevice()
                            }
                            DSecJNI.KE_FAILED -> {
                                fail()
                            }
                            else -> {
                                // Any other status code is treated as still in progress.
                                pause()
                            }
                        }
                    }
                }
            } else if ("SECURITY_KEY_EXCHANGE_NOT_NECESSARY" == action) {
                intent.extras?.let {
                    val addr = it.getInt("addr")
                    if (addr == device?.id) {
                        rebootDevice()
                    }
                }
            }
        }
    }

    private fun receive(msg: ActiveMessage) {
        // Last contact is recorded for every message, even ones from other devices.
        appCtx.setAccessedDeviceLastContact(msg)

        if (device != null && msg.src == device.id) {
            when (msg) {
                is RebootAckMessage -> {
                    // An ack in REBOOTING or IDLE, such as a duplicate, only logs.
                    if (state.value == State.SENDING_REBOOT_COMMAND) {
                        changeState(State.REBOOTING,"receive")
                        retryTimeoutJob?.cancel()
                        timeoutJob?.cancel()

                        // From here only the restart wait remains. When it expires, rebootTimeout
                        // reports deviceRebooted.
                        timeoutJob = setTimeout(DEVICE_RESTART_TIMEOUT_MILLIS) { rebootTimeout() }
                    } else {
                        Timber.w("Ignoring ${msg::class.java.canonicalName} " +
                                "in state ${state.value}")
                    }
                }
            }
        }
    }

    override fun onCleared() {
        Timber.d("onCleared")
        // Receivers are removed before the Communication instance is released, using the same name
        // it was obtained with in init.
        unregisterReceivers()
        Communication.releaseInstance(this::class.java.canonicalName)
        super.onCleared()
    }

    /**
     * Runs in viewModelScope, so pending timers end when the ViewModel is cleared. The returned
     * Job lets callers cancel it.
     */
    private fun setTimeout(timeMillis: Long, block: suspend () -> Unit) = viewModelScope.launch {
        delay(timeMillis)
        block()
    }

    private fun getSavedState(): State {
        // With nothing saved, such as on first creation, it starts as IDLE.
        return savedStateHandle.get<State>(STATE_SAVED_STATE_KEY) ?: State.IDLE
    }
}
