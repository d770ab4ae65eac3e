package com.lorvinex.motesearch

import com.lorvinex.motesearch.MoteSearchViewModel.States
import com.lorvinex.smartexp.R
import ru.nsk.kstatemachine.Transition
import ru.nsk.kstatemachine.TransitionParams

/**
 * Picks the failure or success message by target state. A transition to any other state keeps
 * whatever argument it already carried.
 */
class Lambda0_3_7Listener(private val searchFailedState: States.SearchFailedState, private val searchCompletedState: States.SearchCompletedState): Transition.Listener {
    override fun onTriggered(transitionParams: TransitionParams<*>) {
        if (transitionParams.direction.targetState == this.searchFailedState) {
            transitionParams.transition.argument = R.string.search_finished_fail
        } else if (transitionParams.direction.targetState == this.searchCompletedState) {
            transitionParams.transition.argument = R.string.search_finished_success
        }
    }
}
