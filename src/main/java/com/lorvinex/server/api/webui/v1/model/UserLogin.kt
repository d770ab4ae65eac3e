/*
 * Login request body; Moshi builds its adapter from these constructor fields.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class UserLogin(
    val username: String,
    val password: String,
    val persist: Boolean
)
