/*
 * Holds optional user fields that are all null by default, and the Json annotations map firstName,
 * lastName and lastLogin to snake_case keys.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class User(
    var enabled: Boolean? = null,
    @Json(name = "first_name") var firstName: String? = null,
    @Json(name = "last_name") var lastName: String? = null,
    var phone: List<String>? = null,
    var email: List<String>? = null,
    var username: String? = null,
    @Json(name = "last_login") var lastLogin: Long? = null
)
