/*
 * Awaits the session's token, then its certificate, returning them as a (token, certificate) pair.
 */
package com.lorvinex.claiming

suspend fun ClaimUtils.ClaimSession.awaitSessionData(): Pair<ByteArray, ByteArray> {
    val attestationToken = this.tokenDeferred.await()
    val certificate = this.certDeferred.await()
    return attestationToken to certificate
}
