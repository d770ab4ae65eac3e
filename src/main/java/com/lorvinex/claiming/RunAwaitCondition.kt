/*
 * Calls the given suspending condition directly, suspending the caller until it returns.
 */
package com.lorvinex.claiming

suspend fun runAwaitCondition(awaitCondition: suspend () -> Unit) {
    awaitCondition()
}
