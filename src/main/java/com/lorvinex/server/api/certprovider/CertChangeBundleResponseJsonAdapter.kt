/*
 * Converts CertChangeBundleResponse to and from a JSON object with Moshi. All four properties are
 * required and non-null. The options table, the string adapter and the int adapter are built once
 * per Moshi instance and shared by fromJson and toJson. fromJson matches each key by its index in
 * options and holds the values in locals. It builds the object only after the whole JSON object
 * has been read, so key order in the JSON does not matter.
 */
package com.lorvinex.server.api.certprovider

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * A `JsonAdapter` for [CertChangeBundleResponse] with Moshi.
 */
class CertChangeBundleResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CertChangeBundleResponse>() {
    /**
     * The order of names here fixes the indexes that selectName returns: nodeCertCa is 0,
     * nodeCertCaId is 1, toLoadDeviceCert is 2 and clientDistributorCert is 3, matching the when
     * branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("nodeCertCa", "nodeCertCaId",
            "toLoadDeviceCert", "clientDistributorCert")

    /**
     * One non-null String adapter serves all three string properties; the last argument only
     * labels errors.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "nodeCertCa")

    /**
     * Uses the primitive Int class because nodeCertCaId is never null, unlike the boxed Int?
     * adapters in the other adapters.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
            emptySet(), "nodeCertCaId")

    /**
     * Capacity 46 is exactly the length of the result: 21 + 24 + 1 characters.
     */
    override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("CertChangeBundleResponse").append(')') }

    /**
     * A key whose value is JSON null throws through unexpectedNull at once. An absent key throws
     * through missingProperty after the object ends. A repeated key overwrites the earlier value,
     * so the last one wins. For example, all four keys with "nodeCertCaId": 7 give nodeCertCaId =
     * 7, while leaving out toLoadDeviceCert fails.
     */
    override fun fromJson(reader: JsonReader): CertChangeBundleResponse {
        var nodeCertCa: String? = null
        var nodeCertCaId: Int? = null
        var toLoadDeviceCert: String? = null
        var clientDistributorCert: String? = null
        reader.beginObject()
        // Each pass consumes one name/value pair until the object has no more entries.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> nodeCertCa = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("nodeCertCa", "nodeCertCa", reader)
                1 -> nodeCertCaId = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("nodeCertCaId", "nodeCertCaId", reader)
                2 -> toLoadDeviceCert = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("toLoadDeviceCert", "toLoadDeviceCert", reader)
                3 -> clientDistributorCert = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("clientDistributorCert", "clientDistributorCert", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The value must be skipped as well, nested objects included, or the next pass
                    // would read it as a name; extra fields are thus ignored.
                    reader.skipValue()
                }
            }
        }
        // The required checks come only after the object is fully read, because a key may appear
        // anywhere in it.
        reader.endObject()
        return CertChangeBundleResponse(
                nodeCertCa = nodeCertCa ?: throw Util.missingProperty("nodeCertCa", "nodeCertCa", reader),
                nodeCertCaId = nodeCertCaId ?: throw Util.missingProperty("nodeCertCaId", "nodeCertCaId", reader),
                toLoadDeviceCert = toLoadDeviceCert ?: throw Util.missingProperty("toLoadDeviceCert", "toLoadDeviceCert", reader),
                clientDistributorCert = clientDistributorCert ?: throw Util.missingProperty("clientDistributorCert", "clientDistributorCert", reader)
        )
    }

    /**
     * Writes all four keys every time, in the same order as options. A null root value is rejected
     * here rather than written as JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: CertChangeBundleResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("nodeCertCa")
        stringAdapter.toJson(writer, value_.nodeCertCa)
        writer.name("nodeCertCaId")
        intAdapter.toJson(writer, value_.nodeCertCaId)
        writer.name("toLoadDeviceCert")
        stringAdapter.toJson(writer, value_.toLoadDeviceCert)
        writer.name("clientDistributorCert")
        stringAdapter.toJson(writer, value_.clientDistributorCert)
        writer.endObject()
    }
}
