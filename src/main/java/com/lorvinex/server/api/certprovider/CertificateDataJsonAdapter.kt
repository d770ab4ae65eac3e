/*
 * Converts CertificateData to and from JSON with Moshi. name and data go through the constructor
 * and must be present and non-null. kind, device and version are optional mutable properties that
 * are assigned after construction. For each optional property, fromJson records whether its key
 * appeared, so an absent key keeps the constructor's default while an explicit JSON null sets the
 * property to null. toJson always writes all five keys, including any that are null.
 */
package com.lorvinex.server.api.certprovider

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * A `JsonAdapter` for [CertificateData] with Moshi.
 */
class CertificateDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CertificateData>() {
    /**
     * Index order: name 0, data 1, kind 2, device 3, version 4; these must match the when branches
     * in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "data", "kind", "device",
            "version")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "name")

    /**
     * data is a JSON array of numbers, each read as a Byte; for example, [1, -2] becomes a
     * List<Byte> of 1 and -2.
     */
    private val listOfByteAdapter: JsonAdapter<List<Byte>> = moshi.adapter(Types.newParameterizedType(List::class.java, Byte::class.javaObjectType), emptySet(), "data")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "kind")

    /**
     * The boxed Int class lets a JSON null read as null instead of failing.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "version")

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("CertificateData").append(')') }

    override fun fromJson(reader: JsonReader): CertificateData {
        var name: String? = null
        var data_: List<Byte>? = null
        var kind: String? = null
        // The Set flags tell an absent key apart from a key given as JSON null, since both leave
        // the local at null.
        var kindSet = false
        var device: String? = null
        var deviceSet = false
        var version: Int? = null
        var versionSet = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                        "name", reader)
                1 -> data_ = listOfByteAdapter.fromJson(reader) ?: throw Util.unexpectedNull("data_",
                        "data", reader)
                2 -> {
                    kind = nullableStringAdapter.fromJson(reader)
                    kindSet = true
                }
                3 -> {
                    device = nullableStringAdapter.fromJson(reader)
                    deviceSet = true
                }
                4 -> {
                    version = nullableIntAdapter.fromJson(reader)
                    versionSet = true
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Skipping the value as well as the name keeps the reader aligned on the next
                    // key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Required properties go through the constructor, and the optional ones are assigned in
        // apply only when their key was read. For example, {"name":"a","data":[],"version":null}
        // sets version to null and leaves kind and device at their defaults.
        return CertificateData(
                name = name ?: throw Util.missingProperty("name", "name", reader),
                data = data_ ?: throw Util.missingProperty("data_", "data", reader)
        ).apply {
            if (kindSet) {
                this.kind = kind
            }
            if (deviceSet) {
                this.device = device
            }
            if (versionSet) {
                this.version = version
            }
        }
    }

    /**
     * Writes every property, so nulls appear as explicit JSON nulls and kind, device and version
     * round-trip through fromJson as set-to-null.
     */
    override fun toJson(writer: JsonWriter, value_: CertificateData?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("data")
        listOfByteAdapter.toJson(writer, value_.data)
        writer.name("kind")
        nullableStringAdapter.toJson(writer, value_.kind)
        writer.name("device")
        nullableStringAdapter.toJson(writer, value_.device)
        writer.name("version")
        nullableIntAdapter.toJson(writer, value_.version)
        writer.endObject()
    }
}
