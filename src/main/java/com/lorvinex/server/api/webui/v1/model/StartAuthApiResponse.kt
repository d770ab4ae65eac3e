/*
 * Carries a request id named request_id in JSON, WebAuthn credential request options, a username
 * and a user handle, all required and mutable.
 */
package com.lorvinex.server.api.webui.v1.model

import androidx.credentials.webauthn.PublicKeyCredentialRequestOptions
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class StartAuthApiResponse(
    @Json(name = "request_id") var requestId: String,
    var options: PublicKeyCredentialRequestOptions,
    var username: String,
    var userHandle: String
)
