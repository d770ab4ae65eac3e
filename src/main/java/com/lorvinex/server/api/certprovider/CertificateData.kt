package com.lorvinex.server.api.certprovider

import com.squareup.moshi.JsonClass

/**
 * name and data are required; kind, device and version are optional.
 */
@JsonClass(generateAdapter = true)
class CertificateData(
    val name: String,
    val data: List<Byte>
) {
    var kind: String? = null
    var device: String? = null
    var version: Int? = null
}
