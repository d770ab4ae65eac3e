/*
 * JSON shape of an authentication reply: a user and the token as a string.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AuthenticateApiResponseJson(
    var user: User,
    var token: String,
)
