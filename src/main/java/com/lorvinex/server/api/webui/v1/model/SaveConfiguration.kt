/*
 * Holds optional device GUIDs, read from the device_guids key, and an optional string-to-long
 * configuration map.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SaveConfiguration(
    @Json(name = "device_guids") var deviceGuids: List<String>? = null,
    var configuration: Map<String, Long>? = null
)
