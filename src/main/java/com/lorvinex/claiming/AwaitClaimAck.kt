/*
 * Suspends until the claim acknowledgement arrives; the acknowledged message itself is discarded.
 */
package com.lorvinex.claiming

import com.lorvinex.claiming.message.AckDeviceClaimMessage

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitClaimAck(deferred: CompletableDeferred<AckDeviceClaimMessage>) {
    deferred.await()
}
