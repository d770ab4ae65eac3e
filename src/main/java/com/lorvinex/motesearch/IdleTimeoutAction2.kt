package com.lorvinex.motesearch

internal class IdleTimeoutAction2(private val model: MoteSearchViewModel) {
    /**
     * Called like a suspend function; forwards straight to the model's idle-transition timeout
     * handler.
     */
    suspend operator fun invoke() {
        model.idleTransitionTimeout()
    }
}
