/*
 * Suspends until the set-parameter acknowledgement completes, ignoring the acknowledgement's
 * contents.
 */
package com.lorvinex.claiming

import com.lorvinex.confparam.message.AckSetParamMessage

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitSetParamAck(deferred: CompletableDeferred<AckSetParamMessage>) {
    deferred.await()
}
