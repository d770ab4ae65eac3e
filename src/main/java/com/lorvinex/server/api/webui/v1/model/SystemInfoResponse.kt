/*
 * Carries five optional system settings whose property names equal their JSON keys; each may be
 * null.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SystemInfoResponse(
    val map_tile_source: String?,
    val passkey_enabled: Boolean?,
    val demo_account: Boolean?,
    val is_offline: Boolean?,
    val branding: String?
)
