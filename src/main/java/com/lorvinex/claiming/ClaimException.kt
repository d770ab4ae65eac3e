/*
 * Defines a closed set of claim-flow errors, each subclass fixing its own message and carrying no
 * other data. Because the parent is sealed, a `when` over ClaimException can cover every subclass
 * without an else branch. Adding a subclass breaks such exhaustive `when` expressions until they
 * handle it. None of the subclasses overrides equals, so two instances are never equal and should
 * be told apart with `is`.
 */
package com.lorvinex.claiming

/**
 * Typed failure during the claim flow.
 */
sealed class ClaimException(message: String) : Exception(message) {
    class TestException : ClaimException("Simulated failure")
    class KeyExchangeFailed : ClaimException("Key exchange failed")
    class TokenFetchFailed : ClaimException("Error fetching token from server")
    class SetClaimStateFailed : ClaimException("Error setting claim on device")
    class UnclaimFailed : ClaimException("Error from unclaim endpoint")
    class KexTimeout : ClaimException("Key exchange timed out")
    class FinishClaimFailed : ClaimException("Error finishing device claim")
    class CommNotConnected : ClaimException("Connection to device lost — reconnect and try again")
    class DeviceTimeout : ClaimException("Device did not respond in time")
    class DeviceAlreadyClaiming : ClaimException("Device is already being claimed")
    class CertUnavailable : ClaimException("Could not fetch device certificate")
    class CertMismatch : ClaimException("Device certificate does not match")
    class InvalidTokenResponse : ClaimException("Device returned invalid token response")
    class TokenMissing : ClaimException("Server returned no claim token")
    class SetBridgeAddressFailed : ClaimException("Failed to set bridge server address")
    class NoCertificateReceived : ClaimException("No certificate received from server")
}
