/*
 * Moshi JsonAdapter for DeviceListRequest that maps the Kotlin property deviceGuids to the JSON
 * key guids. fromJson accepts the object only when guids is present and non-null, and skips any
 * other keys. toJson writes exactly that one key.
 */
package com.lorvinex.server.api.webui.v3.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class DeviceListRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<DeviceListRequest>() {

    private val options: JsonReader.Options = JsonReader.Options.of("guids")

    /**
     * Built with a List<String> parameterized type, so Moshi picks a list adapter that also
     * converts each element as a string.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, String::class.java),
        emptySet(),
        "deviceGuids"
    )

    override fun toString(): String {
        return "GeneratedJsonAdapter(DeviceListRequest)"
    }

    override fun fromJson(reader: JsonReader): DeviceListRequest {
        reader.beginObject()
        var deviceList: List<String>? = null
        while (reader.hasNext()) {
            // With one option, selectName yields 0 for guids and -1 otherwise. For example,
            // {"guids":["a","b"],"x":1} skips x and gives a two-item list.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    deviceList = listOfStringAdapter.fromJson(reader)
                    if (deviceList == null) {
                        throw Util.unexpectedNull(
                            "deviceGuids",
                            "guids",
                            reader
                        )
                    }
                }
            }
        }

        reader.endObject()
        // An empty array passes and gives an empty list. Only an absent key reaches the throw
        // branch.
        return DeviceListRequest(
            deviceGuids = deviceList
                ?: throw Util.missingProperty(
                    "deviceGuids",
                    "guids",
                    reader
                )
        )
    }

    override fun toJson(writer: JsonWriter, value_: DeviceListRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("guids")
        listOfStringAdapter.toJson(writer, value_.deviceGuids)
        writer.endObject()
    }
}
