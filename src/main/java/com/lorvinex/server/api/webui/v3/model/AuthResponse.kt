/*
 * Holds a required token string and User parsed from an authentication response body.
 */
package com.lorvinex.server.api.webui.v3.model

import com.lorvinex.server.api.webui.v1.model.User
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthResponse(
    @Json(name = "token") val token: String,
    val user: User
)
