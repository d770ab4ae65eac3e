/*
 * Carries the two optional strings of a device claim reply, each null when absent.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class BeginDeviceClaimResponse(
    val token: String? = null,
    @Json(name = "valid_proof")
    val validProof: String? = null,
)
