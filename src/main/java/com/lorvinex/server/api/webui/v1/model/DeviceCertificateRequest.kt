/*
 * Request body carrying one required certificate string under the JSON name device_certificate.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class DeviceCertificateRequest(
  @Json(name = "device_certificate") val deviceCertificate: String,
)
