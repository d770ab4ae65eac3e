package com.lorvinex.motesearch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Target executes after delay
 */
internal fun CoroutineScope.setTimeout(timeMillis: Long, block: suspend () -> Unit): Job = launch {
    // Cancelling the returned Job during the delay keeps block from ever running.
    delay(timeMillis)
    block()
}
