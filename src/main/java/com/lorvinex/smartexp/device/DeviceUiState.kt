/*
 * Gives a device row one of nine singleton states covering claiming, verification, unclaimed idle
 * and not heard.
 */
package com.lorvinex.smartexp.device

/**
 * Each state is an object, so it carries no data.
 */
sealed class DeviceUiState{
    object Claimed : DeviceUiState()
    object Claiming : DeviceUiState()
    object ClaimError : DeviceUiState()
    object PendingVerification : DeviceUiState()
    object Verifying : DeviceUiState()
    object Verified : DeviceUiState()
    object NotVerified : DeviceUiState()
    object UnclaimedIdle : DeviceUiState()
    object NotHeard : DeviceUiState()
}
