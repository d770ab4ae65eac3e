/*
 * Describes a user as seven nullable properties that all default to null and map to JSON keys,
 * with @Json giving snake_case names to three of them.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserJson(
    var enabled: Boolean? = null,
    @Json(name = "first_name")
    var firstName: String? = null,
    @Json(name = "last_name")
    var lastName: String? = null,
    var phone: List<String>? = null,
    var email: List<String>? = null,
    var username: String? = null,
    @Json(name = "last_login")
    var lastLogin: Long? = null,
)
