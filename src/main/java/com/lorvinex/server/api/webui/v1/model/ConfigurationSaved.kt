/*
 * Holds a saved configuration entry: four required strings, plus an optional device id,
 * modification time and type.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class ConfigurationSaved(
    var key: String,
    var value: String,
    var status: String,
    var device_guid: String,
) {
    /**
     * Read and written under the JSON name device_id.
     */
    @Json(name = "device_id")
    var deviceId: Int? = null

    var modified: Long? = null

    var type: String? = null
}
