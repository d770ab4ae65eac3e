/*
 * Converts a NodePrivateKey to and from a JSON object with the keys "ca_id" and "priv_x". fromJson
 * reads the keys in any order into locals, then builds the object through its no-arg constructor
 * and copies only the keys that appeared, while toJson always writes both keys in that fixed
 * order. Both directions share two delegate adapters that are fetched once from the Moshi
 * instance.
 */
package com.lorvinex.server.api.certprovider

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class NodePrivateKeyJsonAdapter(
    moshi: Moshi
) : JsonAdapter<NodePrivateKey>() {
    /**
     * The indices here must match the when branches in fromJson: 0 is ca_id and 1 is priv_x.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("ca_id", "priv_x")

    private val nullableIntAdapter: JsonAdapter<Int?> =
            moshi.adapter(Int::class.javaObjectType, emptySet(), "caId")

    private val nullableListOfByteAdapter: JsonAdapter<List<Byte>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Byte::class.javaObjectType),
            emptySet(), "privX")

    override fun toString(): String {
        // A capacity of 36 is the exact length: 21 characters for the prefix, 14 for the type name
        // and 1 for the closing parenthesis.
        return StringBuilder(36).append("GeneratedJsonAdapter(").append("NodePrivateKey").append(')').toString()
    }

    override fun fromJson(reader: JsonReader): NodePrivateKey {
        var result__caId: Int? = null
        var result__privX: List<Byte>? = null
        var isSet__caId = false
        var isSet__privX = false
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for a key that is not in options, and a repeated key runs its
            // branch again, so the last value wins.
            when (reader.selectName(options)) {
                0 -> {
                    result__caId = nullableIntAdapter.fromJson(reader)
                    isSet__caId = true
                }
                1 -> {
                    result__privX = nullableListOfByteAdapter.fromJson(reader)
                    isSet__privX = true
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The value has to be skipped as well, or the reader would still sit on it
                    // when the loop asks for the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        val _result = NodePrivateKey()
        // A key that was absent leaves the field as the constructor set it, while an explicit JSON
        // null is copied as null.
        if (isSet__caId) {
            _result.caId = result__caId
        }
        if (isSet__privX) {
            _result.privX = result__privX
        }
        return _result
    }

    override fun toJson(writer: JsonWriter, value_: NodePrivateKey?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("ca_id")
        nullableIntAdapter.toJson(writer, value_.caId)
        writer.name("priv_x")
        nullableListOfByteAdapter.toJson(writer, value_.privX)
        writer.endObject()
    }
}
