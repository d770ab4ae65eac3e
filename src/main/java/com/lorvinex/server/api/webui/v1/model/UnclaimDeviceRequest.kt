/*
 * Holds a required, non-null list of device strings for JSON mapping.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UnclaimDeviceRequest (
    val devices: List<String>
)
