/*
 * Authentication result with the user and raw token string, plus an optional parsed token and
 * footer.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthenticateApiResponse(
    var user: User,
    var tokenStr: String,
    var token: Token? = null,
    var footer: String? = null
)
