package com.lorvinex.motesearch

import com.lorvinex.smartexp.R
import ru.nsk.kstatemachine.Transition
import ru.nsk.kstatemachine.TransitionParams

/**
 * Sets the cancel-timeout message on every trigger, whatever the target state.
 */
class Lambda0_4_4Listener: Transition.Listener {
    override fun onTriggered(transitionParams: TransitionParams<*>) {
        transitionParams.transition.argument = R.string.search_finished_cancel_timeout
    }
}
