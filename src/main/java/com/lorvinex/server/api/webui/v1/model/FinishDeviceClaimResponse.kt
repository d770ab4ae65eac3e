/*
 * Response body whose success flag and comms certificate are both optional and default to null.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class FinishDeviceClaimResponse(
  val successful: Boolean? = null,
  @Json(name = "comms_cert") val commsCert: String? = null
)
