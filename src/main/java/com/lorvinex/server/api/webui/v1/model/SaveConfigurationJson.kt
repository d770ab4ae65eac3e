/*
 * Has the same optional fields as SaveConfiguration, but as a plain class without data-class
 * equals, hashCode or copy.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class SaveConfigurationJson(@Json(name = "device_guids") var deviceGuids: List<String>? = null,
    var configuration: Map<String, Long>? = null)
