/*
 * Converts CertificateInfo to and from JSON with Moshi. Every property is nullable and optional,
 * so fromJson never throws for a missing or null key. It reads nested values through whatever
 * adapters the Moshi instance supplies for PublicKey, NodePublicKey and NodePrivateKey. It then
 * builds a no-argument instance and assigns only the keys that appeared. toJson always writes all
 * four keys under their JSON names.
 */
package com.lorvinex.server.api.certprovider

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * A `JsonAdapter` for [CertificateInfo] with Moshi.
 */
class CertificateInfoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CertificateInfo>() {
    /**
     * The JSON names node_priv and signer_name differ from the property names; the index order
     * here must match fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("master", "node", "node_priv",
            "signer_name")

    /**
     * Nested objects are decoded by the Moshi instance's own adapter for each key type, looked up
     * once at construction.
     */
    private val nullablePublicKeyAdapter: JsonAdapter<PublicKey?> = moshi.adapter(PublicKey::class.java, emptySet(), "master")

    private val nullableNodePublicKeyAdapter: JsonAdapter<NodePublicKey?> = moshi.adapter(NodePublicKey::class.java, emptySet(), "node")

    /**
     * The last argument is the property name used in error messages; the JSON key read is
     * node_priv.
     */
    private val nullableNodePrivateKeyAdapter: JsonAdapter<NodePrivateKey?> = moshi.adapter(NodePrivateKey::class.java, emptySet(), "nodePriv")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "signerName")

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("CertificateInfo").append(')') }

    /**
     * Each key that is present sets its local and its flag, even when the value is JSON null. A
     * repeated key keeps the last value.
     */
    override fun fromJson(reader: JsonReader): CertificateInfo {
        var master: PublicKey? = null
        var masterSet: Boolean = false
        var node: NodePublicKey? = null
        var nodeSet: Boolean = false
        var nodePriv: NodePrivateKey? = null
        var nodePrivSet: Boolean = false
        var signerName: String? = null
        var signerNameSet: Boolean = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    master = nullablePublicKeyAdapter.fromJson(reader)
                    masterSet = true
                }
                1 -> {
                    node = nullableNodePublicKeyAdapter.fromJson(reader)
                    nodeSet = true
                }
                2 -> {
                    nodePriv = nullableNodePrivateKeyAdapter.fromJson(reader)
                    nodePrivSet = true
                }
                3 -> {
                    signerName = nullableStringAdapter.fromJson(reader)
                    signerNameSet = true
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the name and the whole value must be consumed so the loop stays aligned
                    // on the next key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Properties whose key never appeared keep the instance's own defaults. For example,
        // {"node_priv":null} assigns nodePriv = null and leaves the other three untouched.
        return CertificateInfo().apply {
            if (masterSet) {
                this.master = master
            }
            if (nodeSet) {
                this.node = node
            }
            if (nodePrivSet) {
                this.nodePriv = nodePriv
            }
            if (signerNameSet) {
                this.signerName = signerName
            }
        }
    }

    /**
     * Writes null properties as explicit JSON nulls, so every key is present in the output.
     */
    override fun toJson(writer: JsonWriter, value_: CertificateInfo?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("master")
        nullablePublicKeyAdapter.toJson(writer, value_.master)
        writer.name("node")
        nullableNodePublicKeyAdapter.toJson(writer, value_.node)
        writer.name("node_priv")
        nullableNodePrivateKeyAdapter.toJson(writer, value_.nodePriv)
        writer.name("signer_name")
        nullableStringAdapter.toJson(writer, value_.signerName)
        writer.endObject()
    }
}
