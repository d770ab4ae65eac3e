/*
 * Holds four nullable Moshi-mapped fields, two strings and two dates, all null by default;
 * toString prints each in order.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class Token(
    var iss: String? = null,
    var sub: String? = null,
    var exp: Date? = null,
    var iat: Date? = null
) {

    override fun toString(): String {
        return "Token iss: $iss; sub: $sub; exp: $exp; iat: $iat"
    }
}
