/*
 * Converts CertificateName to and from a one-key JSON object with Moshi. fromJson and toJson share
 * one options table and one non-null String adapter. fromJson ignores unknown keys but requires
 * name to be present and non-null.
 */
package com.lorvinex.server.api.certprovider

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * A `JsonAdapter` for [CertificateName] with Moshi.
 */
class CertificateNameJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CertificateName>() {
    /**
     * name is the only known key, so selectName returns 0 for it and -1 for anything else.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "name")

    /**
     * Capacity 37 matches the built string: 21 + 15 + 1 characters.
     */
    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("CertificateName").append(')') }

    /**
     * For example, {"name":"x","other":1} yields name "x" with other skipped. {} throws
     * missingProperty after endObject, and {"name":null} throws unexpectedNull while the value is
     * being read.
     */
    override fun fromJson(reader: JsonReader): CertificateName {
        var name: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                        "name", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return CertificateName(
                name = name ?: throw Util.missingProperty("name", "name", reader)
        )
    }

    /**
     * Always writes exactly one key; a null root value throws instead of producing JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: CertificateName?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.endObject()
    }
}
