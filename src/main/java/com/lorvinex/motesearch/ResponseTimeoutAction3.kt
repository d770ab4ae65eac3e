package com.lorvinex.motesearch

internal class ResponseTimeoutAction3(private val model: MoteSearchViewModel) {
    /**
     * Called like a suspend function; forwards straight to the model's response timeout handler.
     */
    suspend operator fun invoke() {
        model.responseTimeout()
    }
}
