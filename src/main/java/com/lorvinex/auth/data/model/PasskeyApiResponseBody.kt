package com.lorvinex.auth.data.model

import com.squareup.moshi.JsonClass

/**
 * Represents the response body from the passkey API.
 *
 * @property clientDataJSON The client data JSON string.
 * @property authenticatorData The authenticator data string.
 * @property signature The signature string.
 * @property userHandle The user handle string.
 */
@JsonClass(generateAdapter = true)
data class PasskeyApiResponseBody(
  val clientDataJSON: String?,
  val authenticatorData: String?,
  val signature: String?,
  val userHandle: String?,
)
