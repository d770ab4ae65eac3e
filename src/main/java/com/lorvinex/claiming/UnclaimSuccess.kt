/*
 * Calls the given success callback once, directly, within the calling coroutine.
 */
package com.lorvinex.claiming

internal suspend fun unclaimSuccess(onSuccess: () -> Unit) {
    onSuccess()
}
