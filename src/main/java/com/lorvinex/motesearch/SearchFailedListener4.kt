package com.lorvinex.motesearch

import com.lorvinex.motesearch.MoteSearchViewModel.States.SearchFailedState
import com.lorvinex.smartexp.R
import ru.nsk.kstatemachine.Transition
import ru.nsk.kstatemachine.TransitionParams

class SearchFailedListener4(private val searchFailedState: SearchFailedState) : Transition.Listener {
    override fun onTriggered(transitionParams: TransitionParams<*>) {
        // Only transitions into this failure state get the failure string resource; other
        // transitions keep their existing argument.
        if (transitionParams.direction.targetState == searchFailedState) {
            transitionParams.transition.argument = R.string.search_finished_fail
        }
    }
}
