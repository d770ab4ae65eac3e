/*
 * Maps a PublicKey to and from a JSON object with the keys ca_id, pub_x and pub_y. fromJson
 * gathers each key into a local and a flag, builds a PublicKey and assigns just the keys it saw,
 * skipping any others, while toJson always writes all three keys in that order. Given a
 * NodePublicKey, toJson writes only these three keys and drops the subclass fields.
 */
package com.lorvinex.server.api.certprovider

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class PublicKeyJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PublicKey>() {
    /**
     * Index 0 is ca_id, 1 is pub_x and 2 is pub_y, matching the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ca_id", "pub_x",
            "pub_y")

    private val nullableIntAdapter: JsonAdapter<Int?> =
            moshi.adapter(Int::class.javaObjectType, emptySet(), "caId")

    /**
     * One adapter serves both pub_x and pub_y; the "pubX" argument only labels Moshi's lookup
     * messages.
     */
    private val nullableListOfByteAdapter: JsonAdapter<List<Byte>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Byte::class.javaObjectType),
            emptySet(), "pubX")

    override fun toString(): String {
        // 31 is 21 for the prefix, plus 9 for the type name, plus 1 for the parenthesis.
        return StringBuilder(31).append("GeneratedJsonAdapter(").append("PublicKey").append(')').toString()
    }

    override fun fromJson(reader: JsonReader): PublicKey {
        var result__caId: Int? = null
        var result__pubX: List<Byte>? = null
        var result__pubY: List<Byte>? = null
        var isSet__caId = false
        var isSet__pubX = false
        var isSet__pubY = false
        reader.beginObject()
        while (reader.hasNext()) {
            // For example, {"pub_x":[1,2],"device":"a"} fills pubX, skips device through the -1
            // branch, and leaves caId and pubY null.
            when (reader.selectName(options)) {
                0 -> {
                    result__caId = nullableIntAdapter.fromJson(reader)
                    isSet__caId = true
                }
                1 -> {
                    result__pubX = nullableListOfByteAdapter.fromJson(reader)
                    isSet__pubX = true
                }
                2 -> {
                    result__pubY = nullableListOfByteAdapter.fromJson(reader)
                    isSet__pubY = true
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        val _result = PublicKey()
        // The flags tell a missing key apart from an explicit null, although both end up as null
        // here because the defaults are null.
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

    override fun toJson(writer: JsonWriter, value_: PublicKey?) {
        // Null input throws instead of writing a JSON null, unless the adapter is wrapped with
        // nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ca_id")
        nullableIntAdapter.toJson(writer, value_.caId)
        writer.name("pub_x")
        nullableListOfByteAdapter.toJson(writer, value_.pubX)
        writer.name("pub_y")
        nullableListOfByteAdapter.toJson(writer, value_.pubY)
        writer.endObject()
    }
}
