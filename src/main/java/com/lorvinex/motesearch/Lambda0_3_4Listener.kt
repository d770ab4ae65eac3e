package com.lorvinex.motesearch

import com.lorvinex.smartexp.R
import ru.nsk.kstatemachine.Transition
import ru.nsk.kstatemachine.TransitionParams

/**
 * Sets the failure message on every trigger, whatever state the transition targets.
 */
class Lambda0_3_4Listener: Transition.Listener {
    override fun onTriggered(transitionParams: TransitionParams<*>) {
        transitionParams.transition.argument = R.string.search_finished_fail
    }
}
