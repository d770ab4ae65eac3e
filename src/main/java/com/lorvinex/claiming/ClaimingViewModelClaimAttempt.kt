package com.lorvinex.claiming

import io.opentelemetry.api.trace.Span
import kotlinx.coroutines.Deferred
import timber.log.Timber

internal suspend fun ClaimingViewModel.claimAttemptBody(
    deviceID: Int,
    deviceGUID: String,
    deferralsLeft: Int,
    tokenDeferred: Deferred<String>,
    deviceVersion: Int,
    claimSpan: Span,
    areaId: Long,
    deviceType: String,
    onSuccess: () -> Unit,
    onError: (String) -> Unit,
) {
    Timber.i("Claim job dequeued for $deviceID (guid=$deviceGUID, deferralsLeft=$deferralsLeft)")
    try {
        // await rethrows a failed token fetch, so it reaches the catch below like any later step.
        val token = tokenDeferred.await()
        val deviceToken = sendTokenToDevice(deviceID, deviceVersion, token, claimSpan)

        val bs = finishClaim(areaId, deviceType, deviceGUID, deviceToken, claimSpan)

        Timber.d("Token/cert phase succeeded for $deviceID; configuring device")
        configureDevice(deviceID, deviceType, bs, claimSpan, onSuccess)
        Timber.i("Claim succeeded for $deviceID")
        // The span is marked OK only after configuration has returned.
        endSpanOk(claimSpan)
    } catch (e: Exception) {
        // Stops a token fetch that may still be running; this has no effect once it has completed.
        tokenDeferred.cancel()
        // Retry callback re-runs the claim with one fewer deferral left
        handleProcessFailure(claimSpan, e, deviceID, deferralsLeft, onError) {
            claimAttempt(claimSpan, areaId, deviceType, deviceGUID, deviceID, deviceVersion, onSuccess, onError, deferralsLeft = deferralsLeft - 1)
        }
    }
}
