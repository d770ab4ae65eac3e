package com.lorvinex.claiming

/**
 * Only calls the caller's success callback.
 */
internal fun ClaimingViewModel.runFixClaimAttemptSuccess(onSuccess: () -> Unit) {
    onSuccess()
}
