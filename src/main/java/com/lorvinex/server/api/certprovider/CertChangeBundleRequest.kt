/*
 * Maps a certificate bundle change request to JSON, with snake_case keys bound to the camelCase
 * properties.
 */
package com.lorvinex.server.api.certprovider

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CertChangeBundleRequest(
    @Json(name = "target_ca")
    val targetCa: String,
    @Json(name = "target_ca_id")
    val targetCaId: Int,
    @Json(name = "device_node_cert")
    val deviceNodeCert: String
)
