package com.lorvinex.motesearch

import com.lorvinex.motesearch.MoteSearchViewModel.States
import com.lorvinex.smartexp.R
import ru.nsk.kstatemachine.Transition
import ru.nsk.kstatemachine.TransitionParams

/**
 * Only a transition into the failed state gets the failure message; other targets keep their
 * existing argument.
 */
class Lambda0_3_3Listener(private val searchFailedState: States.SearchFailedState): Transition.Listener {
    override fun onTriggered(transitionParams: TransitionParams<*>) {
        if (transitionParams.direction.targetState == this.searchFailedState)
            transitionParams.transition.argument = R.string.search_finished_fail
    }
}
