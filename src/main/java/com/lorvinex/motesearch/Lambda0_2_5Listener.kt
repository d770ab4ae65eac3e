package com.lorvinex.motesearch

import com.lorvinex.motesearch.MoteSearchViewModel.States
import com.lorvinex.smartexp.R
import ru.nsk.kstatemachine.Transition
import ru.nsk.kstatemachine.TransitionParams

/**
 * Resets failedInits on every trigger, whatever the target. Only a move into the failed state gets
 * the failure message.
 */
class Lambda0_2_5Listener(private val model: MoteSearchViewModel, private val searchFailedState: States.SearchFailedState): Transition.Listener {
    override fun onTriggered(transitionParams: TransitionParams<*>) {
        model.failedInits = 0
        if (transitionParams.direction.targetState == this.searchFailedState)
            transitionParams.transition.argument = R.string.search_finished_fail
    }
}
