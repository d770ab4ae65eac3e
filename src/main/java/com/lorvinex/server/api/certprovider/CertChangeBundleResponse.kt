/*
 * Holds the certificate bundle change reply; with no @Json names, its JSON keys equal the property
 * names.
 */
package com.lorvinex.server.api.certprovider

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CertChangeBundleResponse(
    val nodeCertCa: String,
    val nodeCertCaId: Int,
    val toLoadDeviceCert: String,
    val clientDistributorCert: String
)
