/*
 * Wraps a single required name, read and written as {"name": …}.
 */
package com.lorvinex.server.api.certprovider

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class CertificateName(
    @JvmField val name: String
)
