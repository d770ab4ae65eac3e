package com.lorvinex.motesearch

import com.lorvinex.smartexp.R
import ru.nsk.kstatemachine.Transition
import ru.nsk.kstatemachine.TransitionParams

/**
 * Cancels any pending response timeout first, then sets the cancelled message; no timeout job is
 * fine.
 */
class Lambda0_4_5Listener(private val model: MoteSearchViewModel): Transition.Listener {
    override fun onTriggered(transitionParams: TransitionParams<*>) {
        model.responseTimeoutJob?.cancel()
        transitionParams.transition.argument = R.string.search_finished_cancelled
    }
}
