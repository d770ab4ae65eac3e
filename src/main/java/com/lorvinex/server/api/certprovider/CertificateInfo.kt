/*
 * Holds nullable master, node, nodePriv and signerName, with the last two read under snake_case
 * JSON keys.
 */
package com.lorvinex.server.api.certprovider

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class CertificateInfo {

    var master: PublicKey? = null

    var node: NodePublicKey? = null

    @Json(name = "node_priv")
    var nodePriv: NodePrivateKey? = null

    @Json(name = "signer_name")
    @JvmField
    var signerName: String? = null

}
