/*
 * Request body holding a proof string, a device group id and a device type, all three required.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class FinishDeviceClaimRequest(
  val proof: String,
  @Json(name = "device_group_id") val deviceGroupId: Long,
  @Json(name = "device_type") val deviceType: String
)
