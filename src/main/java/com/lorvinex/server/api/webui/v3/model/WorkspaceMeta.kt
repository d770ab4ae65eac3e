/*
 * Holds optional workspace branding and admin permission sets. Every field is nullable, and @Json
 * maps the snake_case JSON keys to these properties.
 */
package com.lorvinex.server.api.webui.v3.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WorkspaceMeta(
    @Json(name = "company_name") val companyName: String?,
    @Json(name = "company_address") val companyAddress: String?,
    val logo: String?,
    @Json(name = "allowed_admin_user_permissions") val allowedAdminUserPermissions: Set<UserPermission>?,
    @Json(name = "allowed_admin_device_permissions") val allowedAdminDevicePermissions: Set<DevicePermission>?
)
