/*
 * Adds device, cert_number, expiration, sig_r and sig_s to the keys inherited from PublicKey, and
 * every field is nullable and starts null.
 */
package com.lorvinex.server.api.certprovider

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class NodePublicKey : PublicKey() {
    var device: String? = null
    @Json(name = "cert_number")
    var certNumber: Int? = null
    var expiration: Int? = null
    @Json(name = "sig_r")
    var sigR: List<Byte>? = null
    @Json(name = "sig_s")
    var sigS: List<Byte>? = null
}
