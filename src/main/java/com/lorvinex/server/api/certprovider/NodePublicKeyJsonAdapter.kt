/*
 * Reads and writes a NodePublicKey as one flat JSON object that holds its own five keys and the
 * three inherited from PublicKey. fromJson collects each recognised key into a local and a set
 * flag, then creates the object and assigns only the keys present, while toJson writes all eight
 * keys in a fixed order. Three delegate adapters, one per value type, are looked up once and
 * shared among the fields of the same type.
 */
package com.lorvinex.server.api.certprovider

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class NodePublicKeyJsonAdapter(
    moshi: Moshi
) : JsonAdapter<NodePublicKey>() {
    /**
     * The order sets the selectName indices: 0 device through 4 sig_s, then 5 ca_id, 6 pub_x and 7
     * pub_y. Reordering this list without the when branches would send values into the wrong
     * fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("device",
            "cert_number", "expiration", "sig_r", "sig_s", "ca_id", "pub_x",
            "pub_y")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "device")

    /**
     * Shared by cert_number, expiration and ca_id; the name passed last only labels Moshi's lookup
     * messages.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
            moshi.adapter(Int::class.javaObjectType, emptySet(), "certNumber")

    /**
     * Used for sig_r, sig_s, pub_x and pub_y, each a JSON array that is read element by element
     * into a List of Byte.
     */
    private val nullableListOfByteAdapter: JsonAdapter<List<Byte>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Byte::class.javaObjectType),
            emptySet(), "sigR")

    override fun toString(): String {
        // 35 is 21 for the prefix, plus 13 for the type name, plus 1 for the parenthesis.
        return StringBuilder(35).append("GeneratedJsonAdapter(").append("NodePublicKey").append(')').toString()
    }

    override fun fromJson(reader: JsonReader): NodePublicKey {
        var result__device: String? = null
        var result__certNumber: Int? = null
        var result__expiration: Int? = null
        var result__sigR: List<Byte>? = null
        var result__sigS: List<Byte>? = null
        var result__caId: Int? = null
        var result__pubX: List<Byte>? = null
        var result__pubY: List<Byte>? = null
        var isSet__device = false
        var isSet__certNumber = false
        var isSet__expiration = false
        var isSet__sigR = false
        var isSet__sigS = false
        var isSet__caId = false
        var isSet__pubX = false
        var isSet__pubY = false
        reader.beginObject()
        while (reader.hasNext()) {
            // For example, {"expiration":5,"x":1,"expiration":7} gives index 2, then -1 for "x",
            // then 2 again, which leaves expiration at 7.
            when (reader.selectName(options)) {
                0 -> {
                    result__device = nullableStringAdapter.fromJson(reader)
                    isSet__device = true
                }
                1 -> {
                    result__certNumber = nullableIntAdapter.fromJson(reader)
                    isSet__certNumber = true
                }
                2 -> {
                    result__expiration = nullableIntAdapter.fromJson(reader)
                    isSet__expiration = true
                }
                3 -> {
                    result__sigR = nullableListOfByteAdapter.fromJson(reader)
                    isSet__sigR = true
                }
                4 -> {
                    result__sigS = nullableListOfByteAdapter.fromJson(reader)
                    isSet__sigS = true
                }
                5 -> {
                    result__caId = nullableIntAdapter.fromJson(reader)
                    isSet__caId = true
                }
                6 -> {
                    result__pubX = nullableListOfByteAdapter.fromJson(reader)
                    isSet__pubX = true
                }
                7 -> {
                    result__pubY = nullableListOfByteAdapter.fromJson(reader)
                    isSet__pubY = true
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping both the name and its value leaves the reader at the next key or at
                    // the end of the object.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        val _result = NodePublicKey()
        if (isSet__device) {
            _result.device = result__device
        }
        if (isSet__certNumber) {
            _result.certNumber = result__certNumber
        }
        if (isSet__expiration) {
            _result.expiration = result__expiration
        }
        if (isSet__sigR) {
            _result.sigR = result__sigR
        }
        if (isSet__sigS) {
            _result.sigS = result__sigS
        }
        // The inherited fields are set the same way, so absent keys keep the null defaults from
        // PublicKey.
        if (isSet__caId) {
            _result.caId = result__caId
        }
        if (isSet__pubX) {
            _result.pubX = result__pubX
        }
        if (isSet__pubY) {
            _result.pubY = result__pubY
        }
        return _result
    }

    override fun toJson(writer: JsonWriter, value_: NodePublicKey?) {
        if (value_ == null) {
            // Null is rejected here, so callers that may pass null need this adapter wrapped with
            // nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Null fields are still named, and whether they reach the output depends on the writer's
        // serializeNulls setting.
        writer.name("device")
        nullableStringAdapter.toJson(writer, value_.device)
        writer.name("cert_number")
        nullableIntAdapter.toJson(writer, value_.certNumber)
        writer.name("expiration")
        nullableIntAdapter.toJson(writer, value_.expiration)
        writer.name("sig_r")
        nullableListOfByteAdapter.toJson(writer, value_.sigR)
        writer.name("sig_s")
        nullableListOfByteAdapter.toJson(writer, value_.sigS)
        writer.name("ca_id")
        nullableIntAdapter.toJson(writer, value_.caId)
        writer.name("pub_x")
        nullableListOfByteAdapter.toJson(writer, value_.pubX)
        writer.name("pub_y")
        nullableListOfByteAdapter.toJson(writer, value_.pubY)
        writer.endObject()
    }
}
