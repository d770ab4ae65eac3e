/*
 * Runs a search for motes over one or more radio channels as a finite state machine, and shows its
 * progress, current channel, status label, results and start and finish flags to the UI through
 * LiveData. Public calls and incoming broadcast messages become events that are fed to the lazily
 * built machine with processEventBlocking, so all search state changes happen inside that machine.
 * For each channel it sends an InitiateMessage, waits for a QueryMessage that confirms the
 * channel, collects ResultMessages and moves on at a DoneMessage; a CancelMessage serves both user
 * cancels and restarts. Coroutine jobs on viewModelScope drive the response, search, progress and
 * return-to-idle timers, and the state entry and exit hooks start and cancel them.
 */
package com.lorvinex.motesearch

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorvinex.claiming.message.TokenSignatureMessage
import com.lorvinex.communication.Communication
import com.lorvinex.confparam.message.AckSetParamMessage
import com.lorvinex.message.ActiveMessage
import com.lorvinex.motesearch.message.CancelMessage
import com.lorvinex.motesearch.message.DoneMessage
import com.lorvinex.motesearch.message.InitiateMessage
import com.lorvinex.motesearch.message.QueryMessage
import com.lorvinex.motesearch.message.ResultMessage
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.SmartApp
import com.lorvinex.util.AppPreferences
import com.lorvinex.util.toInt
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.collections.emptyList
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.nsk.kstatemachine.state.DefaultState
import ru.nsk.kstatemachine.event.Event
import ru.nsk.kstatemachine.statemachine.StateMachine
import ru.nsk.kstatemachine.state.activeStates
import ru.nsk.kstatemachine.state.addInitialState
import ru.nsk.kstatemachine.statemachine.createStdLibStateMachine
import ru.nsk.kstatemachine.statemachine.processEventBlocking
import ru.nsk.kstatemachine.state.invoke
import ru.nsk.kstatemachine.state.onEntry
import ru.nsk.kstatemachine.state.onExit
import ru.nsk.kstatemachine.statemachine.onStarted
import ru.nsk.kstatemachine.statemachine.onTransitionTriggered
import ru.nsk.kstatemachine.transition.onTriggered
import ru.nsk.kstatemachine.transition.stay
import ru.nsk.kstatemachine.transition.targetState
import ru.nsk.kstatemachine.state.transition
import ru.nsk.kstatemachine.state.transitionConditionally
import ru.nsk.kstatemachine.state.transitionOn
import timber.log.Timber

/**
 * appPrefs supplies the own and connector addresses, the search period and the round count. appCtx
 * is the context used to get the LocalBroadcastManager.
 */
class MoteSearchViewModel(
        private val appPrefs: AppPreferences,
        private val appCtx: SmartApp
) : ViewModel() {
    /**
     * Events fed to the machine: user requests, timer expiries, and one wrapper per incoming
     * message type. Transition lambdas read the wrapped message through event.
     */
    private sealed class Events {
        object CancelSearchEvent : Event
        data class StartSearchEvent(val channels: List<Int>) : Event
        object SearchTimeoutEvent : Event
        object IdleTransitionTimeoutEvent : Event
        object ResponseTimeoutEvent : Event
        data class QueryMessageReceivedEvent(val msg: QueryMessage) : Event
        data class ResultMessageReceivedEvent(val msg: ResultMessage) : Event
        data class DoneMessageReceivedEvent(val msg: DoneMessage) : Event
        data class AckSetParamMessageReceivedEvent(val msg: AckSetParamMessage) : Event
    }
    /**
     * Each state class is created once in initStateMachine. Its name appears in the transition log
     * written by onTransitionTriggered.
     */
    private sealed class States {
        class IdleState : DefaultState("Idle")
        class StartingChannelSearchState : DefaultState("Starting")
        class SearchingChannelState : DefaultState("Searching")
        class CancellingSearchState : DefaultState("Cancelling")
        class RestartingSearchState : DefaultState("Restarting")
        class SearchFailedState : DefaultState("Failed")
        class SearchCompletedState : DefaultState("Completed")
    }

    /**
     * Built on first access, so the first call to search, searchAllChannels, cancel or isDone
     * creates the machine.
     */
    private val sm by lazy {
        initStateMachine()
    }

    companion object {
        // Radio channel range
        const val MIN_CHANNEL = 11
        /**
         * searchAllChannels queues every channel from 11 to 26 inclusive, 16 channels in all.
         */
        const val MAX_CHANNEL = 26

        // Search timing and progress parameters
        private const val SEARCH_BUFFER_MILLIS = 1200L
        /**
         * 1200 / 4 = 300 ms: how long startingChannel waits for the first QueryMessage before it
         * counts a failed start.
         */
        private const val START_TIMEOUT_MILLIS = SEARCH_BUFFER_MILLIS / 4
        /**
         * How long restarting and cancelling wait for a DoneMessage that confirms the cancel.
         */
        private const val CANCEL_TIMEOUT_MILLIS = 1000L
        /**
         * How long failed and completed stay before they move back to idle.
         */
        private const val FINAL_STATE_TIMEOUT_MILLIS = 1000L

        /**
         * A multi-channel search uses 100 steps of 1 percent. A single-channel search uses 50
         * steps of 2 percent, because each tick adds 100 / getProgressSteps().
         */
        private const val MAX_PROGRESS_STEPS = 100
        private const val MIN_PROGRESS_STEPS = MAX_PROGRESS_STEPS / 2
        /**
         * Lower bound on the interval between progress ticks, so short searches do not tick faster
         * than every 100 ms.
         */
        private const val MIN_PROGRESS_UPDATE_MILLIS = 100L

        /**
         * The ResponseTimeoutEvent handler post-increments failedInits against this value. Counts
         * 0, 1 and 2 pass, so three restarts are allowed and the fourth missed response fails the
         * search.
         */
        private const val MAX_FAILED_INITS = 3
    }

    // State exposed to the UI
    private val _searchProgress = MutableLiveData<Int>(0)
    /**
     * Percentage from 0 to 100. It is set to 100 in idle, failed and completed, and to 0 when a
     * new search is accepted.
     */
    val searchProgress: LiveData<Int> = _searchProgress
    private val _searchChannel = MutableLiveData<Int>(MIN_CHANNEL)
    val searchChannel: LiveData<Int> = _searchChannel
    private val _searchProcessLabelStrResId = MutableLiveData<Int>(R.string.search_ongoing_status)
    val searchProcessLabelStrResId: LiveData<Int> = _searchProcessLabelStrResId
    private val _searchStarted = MutableLiveData<Boolean>(false)
    val searchStarted: LiveData<Boolean> = _searchStarted
    /**
     * Null until idle is first left, which sets it to false. It becomes true only when failed or
     * completed hands over to idle.
     */
    private val _searchFinished = MutableLiveData<Boolean>()
    val searchFinished: LiveData<Boolean> = _searchFinished
    private val _searchFoundDevices = MutableLiveData<Boolean>(false)
    val searchFoundDevices: LiveData<Boolean> = _searchFoundDevices
    private val _searchInProgress = MutableLiveData<Boolean>(false)
    val searchInProgress: LiveData<Boolean> = _searchInProgress
    /**
     * Cleared each time startingChannel is entered, so during a multi-channel search it holds only
     * the current channel's results.
     */
    private val _searchResults = MutableLiveData<List<ResultMessage>>(emptyList())
    val searchResults: LiveData<List<ResultMessage>> = _searchResults
    /**
     * Fetched with Communication.getInstance under this class's canonical name, and released under
     * the same name in onCleared.
     */
    private var comm: Communication? = null
    private val searchChannels = mutableListOf<Int>()
    /**
     * Index into searchChannels for the channel in progress. The Done handler in searching moves
     * it past lastIndex to mark the end of the search.
     */
    private var currentChannelIndex = 0
    /**
     * Search rounds begun on the current channel. It is reset to 0 on entering startingChannel,
     * becomes 1 on entering searching, and grows with each further QueryMessage up to
     * getMotesearchCount().
     */
    private var searchCount = 0
    /**
     * Counts start timeouts across a whole search, including every channel and restart. Only
     * idle's onEntry resets it.
     */
    private var failedInits = 0
    private var searchTimeoutJob: Job? = null
    private var progressTimeoutJob: Job? = null
    private var responseTimeoutJob: Job? = null
    /**
     * Owned by failed and completed, which replace it themselves. cancelAllJobs does not touch it.
     */
    private var transitionTimeoutJob: Job? = null
    /**
     * handleReceive builds a separate receiver instance for each field, so each can be registered
     * with its own filter and unregistered alone. All of them route into receive.
     */
    private val onQueryReceived = handleReceive()
    private val onParamSet = handleReceive()
    private val onAck = handleReceive()
    private val onResultReceived = handleReceive()
    private val onDoneReceived = handleReceive()

    /**
     * Queues a single-channel search. The effect depends on the active state; for example,
     * startingChannel ignores a list equal to the one in progress.
     */
    fun search(channel: Int) {
        sm.processEventBlocking(Events.StartSearchEvent(listOf(channel)))
    }

    /**
     * Builds the full list from MIN_CHANNEL to MAX_CHANNEL. Because the list has more than one
     * entry, each channel gets one round.
     */
    fun searchAllChannels() {
        sm.processEventBlocking(Events.StartSearchEvent((MIN_CHANNEL..MAX_CHANNEL).toList()))
    }

    /**
     * Idle, failed, cancelling and completed leave this without effect. In startingChannel and
     * searching it sends a CancelMessage; in restarting it moves to cancelling without sending
     * one.
     */
    fun cancel() {
        sm.processEventBlocking(Events.CancelSearchEvent)
    }

    /**
     * True while no search is running: in idle, or during the short stay in failed or completed
     * before returning to idle.
     */
    fun isDone(): Boolean {
        return sm.activeStates().any {
           it is States.IdleState || it is States.SearchFailedState || it is States.SearchCompletedState
        }
    }

    /**
     * Rounds per channel. It is fixed at 1 for multi-channel lists; otherwise it comes from
     * appPrefs.motesearchCount.
     */
    private fun getMotesearchCount(): Int {
        if (searchChannels.size > 1) {
            // A multi-channel search runs a single round per channel
            return 1
        }
        return appPrefs.motesearchCount
    }
    /**
     * Share of the whole search already finished, counted in rounds. For example, with 16
     * channels, 1 round each, currentChannelIndex 3 and searchCount 1, the result is (3 + 0) / 16
     * = 0.1875. For one channel with 3 rounds and searchCount 2, the result is (0 + 1) / 3 ≈
     * 0.333. The clamp keeps the result in 0..1 when searchCount is still 0.
     */
    private fun getBaseProgress(): Double {
        val total = 1.0 / (searchChannels.size * getMotesearchCount()) * (currentChannelIndex * getMotesearchCount() + searchCount - 1)
        return total.coerceIn(0.0, 1.0)
    }
    /**
     * The number of ticks from 0 to 100 percent, which sets both the tick size and, in
     * recalculateTimeouts, the tick count.
     */
    private fun getProgressSteps(): Int {
        return if (searchChannels.size > 1) MAX_PROGRESS_STEPS else MIN_PROGRESS_STEPS
    }
    /**
     * Expected time for the whole list, without the trailing buffer, scaled by portion. With a
     * period of 2000 ms, 1 round and 16 channels: 5200 × 16 = 83200 ms.
     */
    private fun calculateTotalSearchTimeout(portion: Double = 1.0): Long {
        return (calculateChannelSearchTimeout(withFinalBuffer = false) * searchChannels.size * portion).roundToLong()
    }
    /**
     * Each round takes twice the period plus SEARCH_BUFFER_MILLIS; portion scales the rounds. A
     * trailing SEARCH_BUFFER_MILLIS is weighted by withFinalBuffer.toInt(). With a period of 2000
     * ms, 3 rounds and portion 1, the rounds part is (4000 + 1200) × 3 = 15600 ms.
     */
    private fun calculateChannelSearchTimeout(portion: Double = 1.0,
                                              withFinalBuffer: Boolean = true): Long {
        return (portion * (appPrefs.motesearchPeriod * 2 + SEARCH_BUFFER_MILLIS).toDouble() * getMotesearchCount() + SEARCH_BUFFER_MILLIS * withFinalBuffer.toInt()).roundToLong()
    }
    /**
     * Stops the response, search and progress timers when failed or completed is entered.
     * transitionTimeoutJob is left to those states.
     */
    private fun cancelAllJobs() {
        responseTimeoutJob?.cancel()
        searchTimeoutJob?.cancel()
        progressTimeoutJob?.cancel()
    }

    /**
     * Called from timer coroutines on viewModelScope, so the event reaches the machine on the main
     * thread, as broadcast deliveries do.
     */
    private fun responseTimeout() {
        // Signal that the response from the mote searcher is overdue
        sm.processEventBlocking(Events.ResponseTimeoutEvent)
    }
    private fun searchTimeout() {
        // Signal channel search timeout
        sm.processEventBlocking(Events.SearchTimeoutEvent)
    }
    private fun idleTransitionTimeout() {
        // Move from Failed or Completed back to Idle
        sm.processEventBlocking(Events.IdleTransitionTimeoutEvent)
    }

    /**
     * Called from idle's onExit, so messages reach the machine only while a search is active. Each
     * filter matches intents whose action is the canonical class name of a message type.
     */
    private fun registerReceivers() {
        val bcm = LocalBroadcastManager.getInstance(appCtx)
        bcm.registerReceiver(onQueryReceived, IntentFilter(QueryMessage::class.java.canonicalName))
        bcm.registerReceiver(onResultReceived, IntentFilter(ResultMessage::class.java.canonicalName))
        bcm.registerReceiver(onDoneReceived, IntentFilter(DoneMessage::class.java.canonicalName))
        bcm.registerReceiver(onParamSet, IntentFilter(AckSetParamMessage::class.java.canonicalName))
        bcm.registerReceiver(onAck, IntentFilter(TokenSignatureMessage::class.java.canonicalName))
    }

    /**
     * Undoes registerReceivers. It is called on every entry to idle and from onCleared.
     */
    private fun unregisterReceivers() {
        val bcm = LocalBroadcastManager.getInstance(appCtx)
        bcm.unregisterReceiver(onQueryReceived)
        bcm.unregisterReceiver(onResultReceived)
        bcm.unregisterReceiver(onDoneReceived)
        bcm.unregisterReceiver(onParamSet)
        bcm.unregisterReceiver(onAck)
    }

    /**
     * Reads the ActiveMessage parcelable stored under the "message" extra. Intents without extras
     * or without that entry are dropped.
     */
    private fun handleReceive() : BroadcastReceiver {
        return object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                intent.extras?.getParcelable<ActiveMessage>("message")
                        ?.let {
                            receive(it)
                        }
            }
        }
    }

    /**
     * Turns each supported message type into its event. Any other ActiveMessage subtype matches no
     * branch and is dropped.
     */
    private fun receive(msg: ActiveMessage) {
        when(msg) {
            is QueryMessage -> {
                // A connectorAddress of 0 accepts QueryMessages from any source. Otherwise only
                // the configured connector is accepted. The other message types are not checked
                // against the source.
                val expectedSrc = appPrefs.connectorAddress
                if (expectedSrc != 0 && msg.src != expectedSrc) {
                    Timber.d("Ignoring QueryMessage from unexpected source: ${msg.src}")
                    return
                }

                Timber.d("QueryMessage:$msg")
                sm.processEventBlocking(Events.QueryMessageReceivedEvent(msg))
            }
            is ResultMessage -> {
                Timber.d("ResultMessage:$msg")
                sm.processEventBlocking(Events.ResultMessageReceivedEvent(msg))
            }
            is DoneMessage -> {
                Timber.d("DoneMessage:$msg")
                sm.processEventBlocking(Events.DoneMessageReceivedEvent(msg))
            }
            is AckSetParamMessage -> {
                Timber.d("AckSetParamMessage:$msg")
                sm.processEventBlocking(Events.AckSetParamMessageReceivedEvent(msg))
            }
        }
    }

    /**
     * Stops broadcast delivery and gives the Communication instance back before the ViewModel is
     * destroyed.
     */
    override fun onCleared() {
        Timber.d("onCleared")
        unregisterReceivers()
        Communication.releaseInstance(javaClass.canonicalName)
        comm = null
        super.onCleared()
    }

    /**
     * Requires currentChannelIndex to lie within searchChannels. It sends the own address, the
     * connector address, the current channel, the period and the round count. When not connected
     * it sends nothing and returns false; every caller then moves to failed.
     */
    private fun sendInitMsg(): Boolean {
        comm = Communication.getInstance(javaClass.canonicalName)
        if (comm?.isConnected() == true) {
           comm!!.writeMessage(InitiateMessage(appPrefs.myAddress, appPrefs.connectorAddress,
                   searchChannels[currentChannelIndex],
                   appPrefs.motesearchPeriod, getMotesearchCount()))
           return true
        }
        return false
    }

    /**
     * Keeps an existing connected comm and fetches the instance again only when comm is missing or
     * disconnected. It returns false when still not connected, and callers then go to failed.
     */
    private fun sendCancelMsg(): Boolean {
        if (comm != null) {
            if (!comm!!.isConnected()) {
                comm = Communication.getInstance(javaClass.canonicalName)
            }
        } else {
            comm = Communication.getInstance(javaClass.canonicalName)
        }

        if (comm?.isConnected() == true) {
            comm!!.writeMessage(CancelMessage(appPrefs.myAddress, appPrefs.connectorAddress))
            return true
        }
        return false
    }

    /**
     * Called at each new round in searching. It restarts the channel timer for the rounds that
     * remain and the progress ticker for the remaining share of the search.
     */
    private fun recalculateTimeouts() {
        searchTimeoutJob?.cancel()
        // The portion is the share of rounds not yet begun, counting the current one. With 3
        // rounds and searchCount 2, it is 1 − 1/3 = 2/3, so the rounds part becomes 2/3 × 5200 × 3
        // = 10400 ms before the trailing buffer.
        searchTimeoutJob = setTimeout(calculateChannelSearchTimeout(
                portion = (1.0 - (searchCount -1).toDouble() / getMotesearchCount()).coerceAtLeast(0.0)
        )) {
            searchTimeout()
        }

        progressTimeoutJob?.cancel()
        // Spreads the remaining ticks over the remaining time. For 16 channels, a period of 2000
        // ms, index 0 and searchCount 1: the target is 1.0, 83200 ms are left, 100 ticks are due,
        // so a tick comes every 832 ms. The interval is never below 100 ms.
        progressTimeoutJob = viewModelScope.launch {
            val targetPercent = 1.0 - getBaseProgress()
            val millisLeftToTarget = calculateTotalSearchTimeout(targetPercent)
            val totalUpdates = getProgressSteps() * targetPercent
            val nextUpdateMillis = (millisLeftToTarget / totalUpdates.coerceAtLeast(1.0))
                .roundToLong()
                .coerceAtLeast(MIN_PROGRESS_UPDATE_MILLIS)
            // Runs until cancelled: by cancelAllJobs, by entering restarting or cancelling, or by
            // the next recalculateTimeouts. Leaving searching for the next channel does not stop
            // it.
            while(isActive) {
                delay(nextUpdateMillis)
                // Each tick adds at least 100 / getProgressSteps() and jumps to the base progress
                // when that is higher, so a finished channel is never shown as less done. It is
                // capped at 100. The !! holds because the value starts at 0 and is only ever set
                // to Ints.
                _searchProgress.value = minOf(
                        100,
                        maxOf(
                                (getBaseProgress() * 100).roundToInt(),
                                _searchProgress.value!! + (100 / getProgressSteps())
                        )
                )
            }
        }
    }

    /**
     * Runs block once after timeMillis. Cancelling the returned Job before then drops the block.
     */
    private fun setTimeout(timeMillis: Long, block: suspend () -> Unit): Job = viewModelScope.launch {
        delay(timeMillis)
        block()
    }

    /**
     * Each state stores its label resource id as the transition argument whenever it moves to
     * failed or completed. Those states read it on entry to set the status label.
     */
    private fun initStateMachine(): StateMachine = createStdLibStateMachine("MoteSearch") {
        // The initial state, so idle's onEntry runs when the machine starts and resets the UI and
        // the search fields.
        val idle = addInitialState(States.IdleState())
        val startingChannel = addState(States.StartingChannelSearchState())
        val restarting = addState(States.RestartingSearchState())
        val searching = addState(States.SearchingChannelState())
        val cancelling = addState(States.CancellingSearchState())
        val failed = addState(States.SearchFailedState())
        val completed = addState(States.SearchCompletedState())

        idle {
            // Shows a full bar and no activity while idle, and forgets the channel list and failed
            // start count of the last search.
            onEntry {
                unregisterReceivers()
                _searchChannel.value = MIN_CHANNEL
                _searchProgress.value = 100
                _searchInProgress.value = false
                _searchFoundDevices.value = false
                searchChannels.clear()
                currentChannelIndex = 0
                failedInits = 0
            }
            // Receivers must be registered before InitiateMessage replies can arrive, so this runs
            // on every exit from idle.
            onExit {
                registerReceivers()
                _searchFinished.value = false
            }
            // The progress is reset to 0 even when an empty list keeps the machine in idle.
            transitionConditionally<Events.StartSearchEvent> {
                direction = direction@{
                    searchChannels.clear()
                    searchChannels.addAll(event.channels)
                    currentChannelIndex = 0
                    _searchProgress.value = 0

                    if (event.channels.isEmpty()) {
                        // Nothing to do, so stay in this state
                        return@direction stay()
                    }

                    if (sendInitMsg()) {
                        targetState(startingChannel)
                    } else {
                        targetState(failed)
                    }
                }
                // Only the failed branch needs a label here; startingChannel sets its own label on
                // entry.
                onTriggered {
                    if (it.direction.targetState == failed) {
                        Timber.w("Search failed on ${it.event}")
                        it.transition.argument = R.string.search_finished_fail
                    }
                }
            }

            // Nothing to cancel while idle
            transitionConditionally<Events.CancelSearchEvent> {
                // Staying consumes the event, so it does not reach the ignored-event handler.
                direction = {
                    stay()
                }
            }
        }
        startingChannel {
            // Entered once per channel, including after restarts and when a multi-channel search
            // moves to its next channel.
            onEntry {
                _searchInProgress.value = true
                _searchChannel.value = searchChannels[currentChannelIndex]

                if (searchStarted.value != true) {
                    // Signal start of the search
                    _searchStarted.value = true
                }

                responseTimeoutJob?.cancel()
                // If no QueryMessage arrives within 300 ms, a ResponseTimeoutEvent goes to the
                // handler that counts failed starts.
                responseTimeoutJob = setTimeout(START_TIMEOUT_MILLIS) {
                    responseTimeout()
                }
                // Resetting to 0 here lets searching's onEntry count the first round as 1.
                searchCount = 0
                _searchResults.value = emptyList()

                // Signal change in process label
                if (searchChannels.size > 1) {
                    _searchProcessLabelStrResId.value = R.string.search_ongoing_status_multichannel
                } else {
                    _searchProcessLabelStrResId.value = R.string.search_ongoing_status
                }
            }
            onExit {
            }
            transitionConditionally<Events.StartSearchEvent> {
                direction = direction@{
                    // List equality compares contents, so asking again for the same channels keeps
                    // the current start without a restart.
                    if ( searchChannels == event.channels) {
                        // Ignore duplicate request
                        return@direction stay()
                    }

                    // The index and progress are reset before the emptiness check. The old channel
                    // list stays only when an empty request sends the machine to failed.
                    currentChannelIndex = 0
                    _searchProgress.value = 0

                    if (event.channels.isEmpty()) {
                        return@direction targetState(failed)
                    }

                    searchChannels.clear()
                    searchChannels.addAll(event.channels)

                    // The running start is cancelled first. restarting then waits for a
                    // DoneMessage or 1000 ms before sending InitiateMessage for the new list.
                    if (sendCancelMsg()) {
                        targetState(restarting)
                    } else {
                        // Cancel message could not be sent
                        targetState(failed)
                    }
                }
                onTriggered {
                    if (it.direction.targetState == failed) {
                        Timber.w("Search failed on ${it.event}")
                        it.transition.argument = R.string.search_finished_fail
                    }
                }
            }
            transitionOn<Events.QueryMessageReceivedEvent> {
                // The reply confirms the start, so the 300 ms timer is cancelled in every branch.
                // Only a matching remoteChannel leads to searching.
                targetState = {
                    responseTimeoutJob?.cancel()
                    if (event.msg.remoteChannel == searchChannels[currentChannelIndex]) {
                        // Remember the exact channel the mote searcher is searching on
                        appPrefs.currentChannel = event.msg.remoteChannel
                        searching
                    }
                    // Searcher is on another channel, restart it
                    else {
                        if (sendCancelMsg()) {
                            restarting
                        }
                        // Cancel message could not be sent
                        else {
                            failed
                        }
                    }
                }
                onTriggered {
                    if (it.direction.targetState == failed) {
                        Timber.w("Search failed on ${it.event}")
                        it.transition.argument = R.string.search_finished_fail
                    }
                }
            }
            // Unresponsive device short-circuit
            transitionOn<Events.ResponseTimeoutEvent> {
                // Short-circuit order matters: sendCancelMsg runs only while the post-incremented
                // count allows a retry. The first timeout compares 0 < 3 and restarts; the fourth
                // compares 3 < 3 and fails without sending.
                targetState = {
                    // Register this failed attempt
                    if (failedInits++ < MAX_FAILED_INITS && sendCancelMsg()) {
                        restarting
                    } else {
                        // Give up
                        failed
                    }
                }
                onTriggered {
                    if (it.direction.targetState == failed) {
                        Timber.w("Search failed on ${it.event}")
                        it.transition.argument = R.string.search_finished_fail
                    }
                }
            }
            // User manually cancels even before start
            transitionOn<Events.CancelSearchEvent> {
                // A cancel before the searcher has confirmed still sends a CancelMessage, so the
                // device stops whatever it started.
                targetState = {
                    if(sendCancelMsg()) {
                        cancelling
                    }
                    // Cancel message could not be sent
                    else {
                        failed
                    }
                }
                onTriggered {
                    if (it.direction.targetState == failed) {
                        Timber.w("Search failed on ${it.event}")
                        it.transition.argument = R.string.search_finished_fail
                    }
                }
            }
        }

        restarting {
            // Every path into restarting comes after a CancelMessage was sent. The other timers
            // stop, and the 1000 ms timer makes the search go on even without a DoneMessage.
            onEntry {
                searchTimeoutJob?.cancel()
                progressTimeoutJob?.cancel()
                responseTimeoutJob?.cancel()
                responseTimeoutJob = setTimeout(CANCEL_TIMEOUT_MILLIS) {
                    // Continue even if the device doesn't confirm the cancel
                    responseTimeout()
                }
            }
            onExit {
            }
            transitionConditionally<Events.StartSearchEvent> {
                // Only the list is swapped. The pending DoneMessage or timeout will send
                // InitiateMessage for channel searchChannels[0] of the new list.
                direction = {
                    // Take the new channels, the restart continues
                    searchChannels.clear()
                    searchChannels.addAll(event.channels)
                    currentChannelIndex = 0
                    _searchProgress.value = 0

                    stay()
                }
            }
            // Turn the restart into a cancel
            transition<Events.CancelSearchEvent> {
                // No further CancelMessage is needed, because the one sent before restarting is
                // still outstanding. cancelling restarts the 1000 ms timer.
                targetState = cancelling
            }
            // Device confirmed the cancel, start the search again
            transitionOn<Events.DoneMessageReceivedEvent> {
                // The cancel is confirmed, so the restart timer is cancelled before the new
                // InitiateMessage is sent.
                targetState = {
                    responseTimeoutJob?.cancel()
                    if (sendInitMsg()) {
                        startingChannel
                    }
                    // Init message could not be sent
                    else {
                        failed
                    }
                }
                onTriggered {
                    if (it.direction.targetState == failed) {
                        Timber.w("Search failed on ${it.event}")
                        it.transition.argument = R.string.search_finished_fail
                    }
                }
            }
            // No confirmation of the cancel, start the search anyway
            transitionOn<Events.ResponseTimeoutEvent> {
                // Reached when 1000 ms pass without a DoneMessage.
                targetState = {
                    if(sendInitMsg()) {
                        startingChannel
                    }
                    // Init message could not be sent
                    else {
                        failed
                    }
                }
                onTriggered {
                    if (it.direction.targetState == failed) {
                        Timber.w("Search failed on ${it.event}")
                        it.transition.argument = R.string.search_finished_fail
                    }
                }
            }
        }

        searching {
            // searchCount becomes 1 on the first entry for a channel. recalculateTimeouts then
            // sizes both timers from it.
            onEntry {
                searchCount++

                recalculateTimeouts()

                // Signal change in process label
                if (searchChannels.size > 1) {
                    _searchProcessLabelStrResId.value = R.string.search_ongoing_status_multichannel
                } else {
                    _searchProcessLabelStrResId.value = R.string.search_ongoing_status
                }
            }
            onExit {
                // Only the channel timer stops here. The progress ticker keeps running through
                // startingChannel for the next channel.
                searchTimeoutJob?.cancel()
            }
            transitionConditionally<Events.StartSearchEvent> {
                // Unlike startingChannel, there is no duplicate check: any request, even for the
                // same channels, cancels and restarts the search.
                direction = direction@{
                    currentChannelIndex = 0
                    _searchProgress.value = 0

                    if (event.channels.isEmpty()) {
                        return@direction targetState(failed)
                    }

                    searchChannels.clear()
                    searchChannels.addAll(event.channels)

                    if (sendCancelMsg()) {
                        targetState(restarting)
                    }
                    // Cancel message could not be sent
                    else {
                        targetState(failed)
                    }
                }
                onTriggered {
                    if (it.direction.targetState == failed) {
                        Timber.w("Search failed on ${it.event}")
                        it.transition.argument = R.string.search_finished_fail
                    }
                }
            }
            transitionOn<Events.CancelSearchEvent> {
                // A cancel during a round goes through cancelling, which waits for the device's
                // DoneMessage.
                targetState = {
                    if (sendCancelMsg()) {
                        cancelling
                    }
                    // Cancel message could not be sent
                    else {
                        failed
                    }
                }
                onTriggered {
                    if (it.direction.targetState == failed) {
                        Timber.w("Search failed on ${it.event}")
                        it.transition.argument = R.string.search_finished_fail
                    }
                }
            }
            // Channel search timed out
            transition<Events.SearchTimeoutEvent> {
                // Do not send cancel, rather signal a failure
                targetState = failed
                // Without a CancelMessage, the search fails with the plain failure label.
                onTriggered {
                    Timber.d("Search timeout")
                    it.transition.argument = R.string.search_finished_fail
                }
            }
            // Each further QueryMessage starts another search round
            transitionConditionally<Events.QueryMessageReceivedEvent> {
                // Each further QueryMessage within the round limit starts a new round and resizes
                // the timers. Past the limit the event is consumed without effect.
                direction = {
                    if (searchCount < getMotesearchCount()) {
                        searchCount++
                        recalculateTimeouts()
                    }

                    stay()
                }
            }
            // Triggered by ResultMessage
            transitionConditionally<Events.ResultMessageReceivedEvent> {
                // A new list is assigned rather than mutated, so LiveData observers get a fresh
                // value for each result.
                direction = {
                    val currentList = _searchResults.value ?: emptyList()
                    val result = event.msg
                    _searchResults.value = currentList + result
                    _searchFoundDevices.value = true

                    stay()
                }
            }
            // Channel done, continue with the next one or complete
            transitionOn<Events.DoneMessageReceivedEvent> {
                // Example with channels [11, 12]: the first DoneMessage moves the index from 0 to
                // 1 and starts channel 12 through startingChannel. The second moves it to 2, past
                // lastIndex 1, and completes the search.
                targetState = {
                    if (currentChannelIndex <= searchChannels.lastIndex) {
                        Timber.d("Finished searching channel ${searchChannels[currentChannelIndex]}")
                    }

                    currentChannelIndex++

                    if (currentChannelIndex <= searchChannels.lastIndex) {
                        Timber.d("Continuing search on channel ${searchChannels[currentChannelIndex]}")
                        if (sendInitMsg()) {
                            startingChannel
                        }
                        else {
                            // Init message could not be sent
                            failed
                        }
                    } else {
                        Timber.d("Search completed")
                        completed
                    }
                }
                // Both final states get a label: failure when the next InitiateMessage could not
                // be sent, success when every channel is done.
                onTriggered {
                    if (it.direction.targetState == failed) {
                        Timber.w("Search failed on ${it.event}")
                        it.transition.argument = R.string.search_finished_fail
                    } else if (it.direction.targetState == completed) {
                        it.transition.argument = R.string.search_finished_success
                    }
                }
            }
        }

        cancelling {
            // Stops the search timers and waits 1000 ms for the DoneMessage that confirms the
            // cancel.
            onEntry {
                searchTimeoutJob?.cancel()
                progressTimeoutJob?.cancel()
                responseTimeoutJob?.cancel()
                responseTimeoutJob = setTimeout(CANCEL_TIMEOUT_MILLIS) {
                    // Give up waiting for the device to confirm the cancel
                    responseTimeout()
                }
            }
            onExit {
            }
            transitionConditionally<Events.StartSearchEvent> {
                // A new request made during a cancel goes to restarting with the new list. The
                // cancel already sent serves as the restart's cancel.
                direction = {
                    // Restart with the new channels
                    searchChannels.clear()
                    searchChannels.addAll(event.channels)
                    currentChannelIndex = 0
                    _searchProgress.value = 0

                    targetState(restarting)
                }
            }
            // We ignore any cancel events while we're cancelling
            transitionConditionally<Events.CancelSearchEvent> {
                // Repeated cancels are consumed here, so no second CancelMessage is sent.
                direction = {
                    stay()
                }
            }
            // No confirmation of the cancel
            transition<Events.ResponseTimeoutEvent> {
                // The device never confirmed the cancel, so the search ends as failed with the
                // cancel-timeout label.
                targetState = failed
                onTriggered {
                    Timber.d("Cancel not confirmed")
                    it.transition.argument = R.string.search_finished_cancel_timeout
                }
            }
            // Cancel confirmed
            transition<Events.DoneMessageReceivedEvent> {
                // A confirmed cancel ends in completed, not failed, with the cancelled label as
                // its status.
                targetState = completed
                onTriggered {
                    responseTimeoutJob?.cancel()
                    it.transition.argument = R.string.search_finished_cancelled
                }
            }
        }

        failed {
            // Stops all search timers and marks the search as not started, so the UI sees the end
            // of the run at once.
            onEntry {
                cancelAllJobs()
                // Needed to stop progress in failed state
                _searchInProgress.value = false
                _searchProgress.value = 100
                _searchStarted.value = false
                // Label passed with the transition
                val argument = it.transition.argument
                // When the arriving transition set no argument, the previous label stays.
                if (argument != null) {
                    // The argument holds a string resource id, as set by the onTriggered blocks.
                    _searchProcessLabelStrResId.value = argument as Int
                }
                // Return to Idle after a while
                transitionTimeoutJob?.cancel()
                // After FINAL_STATE_TIMEOUT_MILLIS the machine returns to idle, which resets the
                // search fields and unregisters the receivers.
                transitionTimeoutJob = setTimeout(FINAL_STATE_TIMEOUT_MILLIS) {
                    idleTransitionTimeout()
                }
            }
            onExit {
                // Needed for UI to know when we're done
                if (it.direction.targetState == idle) {
                    _searchFinished.value = true
                }
            }
            transitionConditionally<Events.StartSearchEvent> {
                // Same flow as in idle. Any earlier start from this state may have incremented
                // failedInits, which only idle resets.
                direction = direction@{
                    searchChannels.clear()
                    searchChannels.addAll(event.channels)
                    currentChannelIndex = 0
                    _searchProgress.value = 0

                    if (event.channels.isEmpty()) {
                        // Nothing to do, so stay in this state
                        return@direction stay()
                    }

                    if (sendInitMsg()) {
                        targetState(startingChannel)
                    } else {
                        // Init message could not be sent
                        targetState(failed)
                    }
                }
                onTriggered {
                    // A successful new start cancels the pending return to idle, so that timer
                    // cannot pull the machine out of the new search.
                    if (it.direction.targetState != failed) {
                        transitionTimeoutJob?.cancel()
                    } else {
                        it.transition.argument = R.string.search_finished_fail
                    }
                }
            }
            // Safety mechanism
            transition<Events.IdleTransitionTimeoutEvent> {
                // Fires from transitionTimeoutJob once the final state has been shown for its 1000
                // ms.
                targetState = idle
            }
            // Nothing to cancel
            transitionConditionally<Events.CancelSearchEvent> {
                // Staying consumes the cancel, so it is not logged as ignored.
                direction = {
                    stay()
                }
            }
        }

        completed {
            // Same ending as in failed. This state covers both a finished search and a confirmed
            // cancel, told apart only by the label argument.
            onEntry {
                cancelAllJobs()
                // Needed to stop progress in complete state
                _searchInProgress.value = false
                _searchProgress.value = 100
                _searchStarted.value = false
                // Label passed with the transition
                val argument = it.transition.argument
                if (argument != null) {
                    _searchProcessLabelStrResId.value = argument as Int
                }
                // Return to Idle after a while
                transitionTimeoutJob?.cancel()
                // Schedules the same 1000 ms return to idle as failed does.
                transitionTimeoutJob = setTimeout(FINAL_STATE_TIMEOUT_MILLIS) {
                    idleTransitionTimeout()
                }
            }
            onExit {
                // Needed for UI to know when we're done
                if (it.direction.targetState == idle) {
                    // As in failed, the UI learns the search is over only when the machine reaches
                    // idle.
                    _searchFinished.value = true
                }
            }
            transitionConditionally<Events.StartSearchEvent> {
                // Starts a new search directly from the completed screen without waiting for idle.
                direction = direction@{
                    searchChannels.clear()
                    searchChannels.addAll(event.channels)
                    currentChannelIndex = 0
                    _searchProgress.value = 0

                    if (event.channels.isEmpty()) {
                        // Nothing to do, so stay in this state
                        return@direction stay()
                    }

                    if (sendInitMsg()) {
                        targetState(startingChannel)
                    }
                    // Init message could not be sent
                    else {
                        targetState(failed)
                    }
                }
                onTriggered {
                    // Cancels the idle timer when the new search starts, so it cannot interrupt
                    // the new run.
                    if (it.direction.targetState != failed) {
                        transitionTimeoutJob?.cancel()
                    } else {
                        it.transition.argument = R.string.search_finished_fail
                    }
                }
            }
            // Safety mechanism
            transition<Events.IdleTransitionTimeoutEvent> {
                targetState = idle
            }
            // Nothing to cancel
            transition<Events.CancelSearchEvent> {
                // The guard always returns false, so this transition never fires and a cancel here
                // goes to ignoredEventHandler.
                guard = {
                    false
                }
            }
        }

        // Passes the machine's own log lines to Timber at verbose level. The lambda builds each
        // message only when the logger calls it.
        logger = StateMachine.Logger { Timber.v(it()) }
        // Receives events that no transition of the active state accepts, such as a
        // SearchTimeoutEvent outside searching.
        ignoredEventHandler = StateMachine.IgnoredEventHandler { (event, argument) ->
            Timber.e("Ignored $event, argument: $argument")
        }
        // Called when processEventBlocking is called again while an event is still being
        // processed, for example from within a state or transition callback.
        pendingEventHandler = StateMachine.PendingEventHandler { (pendingEvent, argument) ->
            Timber.e("$this can not process pending $pendingEvent as event processing is already running. Do not call processEvent() from notification listeners.")
        }
        onStarted {
        }
        // Logs every triggered transition with its source, target, event and label argument. A
        // null target is shown as <null>.
        onTransitionTriggered { (transition, direction, event, argument) ->
            Timber.v("SM ${transition.sourceState.name}->${direction.targetState?.name ?: "<null>"} @ $event($argument)")
        }
    }
}
