/*
 * Refresh response; the JSON key auth_token is read into token.
 */
package com.lorvinex.server.api.webui.v3.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class RefreshTokenResponse(
    @Json(name = "auth_token") val token: String
)
