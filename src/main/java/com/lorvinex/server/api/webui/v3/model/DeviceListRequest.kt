/*
 * Request body listing device GUIDs, serialized under the guids key.
 */
package com.lorvinex.server.api.webui.v3.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceListRequest(
    @Json(name = "guids") val deviceGuids: List<String>
)
