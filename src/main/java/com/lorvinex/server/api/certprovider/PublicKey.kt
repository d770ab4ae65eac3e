/*
 * Holds the three optional JSON fields ca_id, pub_x and pub_y, and is open so that NodePublicKey
 * can extend it.
 */
package com.lorvinex.server.api.certprovider

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
open class PublicKey {
    @Json(name = "ca_id")
    var caId: Int? = null
    @Json(name = "pub_x")
    var pubX: List<Byte>? = null
    @Json(name = "pub_y")
    var pubY: List<Byte>? = null
}
