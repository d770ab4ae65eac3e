package com.lorvinex.motesearch

import com.lorvinex.smartexp.R
import ru.nsk.kstatemachine.Transition
import ru.nsk.kstatemachine.TransitionParams

class SearchFailedTransitionListener(
    private val viewModel: MoteSearchViewModel,
    private val searchFailedState: MoteSearchViewModel.States.SearchFailedState):
    Transition.Listener {

    override fun onTriggered(transitionParams: TransitionParams<*>) {
        viewModel.transitionTimeoutJob?.cancel()  // cancel pending transition timeout

        // Only a transition into the failed state gets the failure string as its argument; other
        // targets keep whatever argument they had.
        if (transitionParams.direction.targetState == searchFailedState) {
            transitionParams.transition.argument = R.string.search_finished_fail
        }
    }
}
