/*
 * Models a workspace, mapping snake_case JSON keys to Long group ids; only parent may be null.
 */
package com.lorvinex.server.api.webui.v3.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Workspace(
    val id: Long,
    val name: String,
    @Json(name = "device_group") val deviceGroup: Long,
    @Json(name = "inactive_device_group") val inactiveDeviceGroup: Long,
    val meta: WorkspaceMeta,
    val parent: Long?,
    @Json(name = "workspace_owner_group") val workspaceOwnerGroup: Long,
)
