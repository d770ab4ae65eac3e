/*
 * Models a device list reply with required JSON "entries" and optional total, page and pageSize,
 * which are null when absent.
 */
package com.lorvinex.server.api.webui.v3.model

import com.lorvinex.server.api.webui.v1.model.RemoteDevice
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceListResponse(
    @Json(name = "entries") val entries: List<RemoteDevice>,
    val total: Int? = null,
    val page: Int? = null,
    val pageSize: Int? = null,
)
