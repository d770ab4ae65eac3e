/*
 * Maps UnclaimDeviceRequest to and from a JSON object with a single devices key and delegates the
 * list itself to a Moshi List<String> adapter. Reading skips unknown keys and fails when devices
 * is absent or null, while writing rejects a null request.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class UnclaimDeviceRequestJsonAdapter(moshi: Moshi) :
        JsonAdapter<UnclaimDeviceRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("devices")

    /**
     * The parameterized List<String> type makes Moshi convert each element with its String
     * adapter.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(), "devices")

    override fun toString(): String = buildString(42) {
        append("GeneratedJsonAdapter(").append("UnclaimDeviceRequest").append(')')
    }

    override fun fromJson(reader: JsonReader): UnclaimDeviceRequest {
        var devices: List<String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // An explicit JSON null throws here, so a null list never reaches the non-null
                    // constructor parameter.
                    devices = listOfStringAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("devices", "devices", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A missing devices key leaves the local null, which raises a missing-property error
        // instead of building the request.
        return UnclaimDeviceRequest(
                devices = devices ?: throw Util.missingProperty("devices", "devices", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: UnclaimDeviceRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("devices")
        listOfStringAdapter.toJson(writer, value_.devices)
        writer.endObject()
    }
}
