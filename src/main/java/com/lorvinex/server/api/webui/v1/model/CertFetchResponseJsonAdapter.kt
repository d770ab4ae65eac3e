/*
 * Converts CertFetchResponse to and from a JSON object with a single required certificate string.
 * fromJson skips every other key, fails at once on an explicit null, and fails after reading the
 * object if certificate never appeared; toJson writes just that key.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Generated JSON adapter for [CertFetchResponse].
 *
 * This is normally used internally by Moshi, not invoked manually.
 */
class CertFetchResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CertFetchResponse>() {
    /**
     * Only certificate is known; any other name makes selectName return -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "certificate",
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "certificate")

    /**
     * 39 is the exact length of GeneratedJsonAdapter(CertFetchResponse).
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("CertFetchResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): CertFetchResponse {
        var certificate: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // If certificate repeats, each value is read and the last one is kept.
                    certificate = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "certificate",
                        "certificate",
                        reader,
                    )
                }
            }
        }
        reader.endObject()
        return CertFetchResponse(
            certificate = certificate ?: throw Util.missingProperty("certificate", "certificate", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: CertFetchResponse?) {
        // A null value throws instead of being written as JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("certificate")
        stringAdapter.toJson(writer, value_.certificate)
        writer.endObject()
    }
}
