/*
 * Converts BeginDeviceClaimResponse to and from a JSON object with the keys token and valid_proof,
 * both read through one shared nullable string adapter. fromJson records in a bitmask which keys
 * appeared, then uses the plain constructor when both did and otherwise a defaults constructor
 * found by reflection and cached in constructorRef. toJson passes both fields to that adapter in
 * the same order.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Generated JSON adapter for [BeginDeviceClaimResponse].
 *
 * This is normally used internally by Moshi, not invoked manually.
 */
class BeginDeviceClaimResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<BeginDeviceClaimResponse>() {
    /**
     * Filled lazily by fromJson; if two threads race, each only repeats the same lookup.
     */
    @Volatile
    private var constructorRef: Constructor<BeginDeviceClaimResponse>? = null

    /**
     * valid_proof is the JSON name of the validProof property; its index 1 selects the second
     * branch in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "token",
        "valid_proof",
    )

    /**
     * One adapter serves both fields, since both are nullable strings.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "token")

    override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("BeginDeviceClaimResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): BeginDeviceClaimResponse {
        var token: String? = null
        var validProof: String? = null
        reader.beginObject()
        // Bit 0 tracks token and bit 1 validProof; a key that arrives with a null value still
        // clears its bit.
        var _mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    token = nullableStringAdapter.fromJson(reader)
                    _mask = _mask and 0x00000001.inv()
                }
                1 -> {
                    validProof = nullableStringAdapter.fromJson(reader)
                    _mask = _mask and 0x00000002.inv()
                }
            }
        }
        reader.endObject()
        // -1 with bits 0 and 1 cleared is -4. If only token was sent, the mask is -2, bit 1 stays
        // set, and the defaults constructor gives validProof its declared null.
        if (_mask == -4) {
            @Suppress("UNCHECKED_CAST")
            return BeginDeviceClaimResponse(
                token = token,
                validProof = validProof
            )
        } else {
            // Some defaults are in use, so go through the synthetic defaults constructor.
            val localConstructor: Constructor<BeginDeviceClaimResponse> = this.constructorRef
                ?: BeginDeviceClaimResponse::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { this.constructorRef = it }
            @Suppress("UNCHECKED_CAST")
            return localConstructor.newInstance(
                token,
                validProof,
                _mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: BeginDeviceClaimResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("token")
        nullableStringAdapter.toJson(writer, value_.token)
        writer.name("valid_proof")
        nullableStringAdapter.toJson(writer, value_.validProof)
        writer.endObject()
    }
}
