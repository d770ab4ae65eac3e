/*
 * Holds a nullable caId and a byte list privX, read from and written to the JSON keys ca_id and
 * priv_x.
 */
package com.lorvinex.server.api.certprovider

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class NodePrivateKey {

    @Json(name = "ca_id")
    var caId: Int? = null

    @Json(name = "priv_x")
    var privX: List<Byte>? = null
}
