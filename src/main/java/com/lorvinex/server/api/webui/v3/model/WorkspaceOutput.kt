/*
 * Carries a list of Workspace entries and a role-based access flag, mapped to snake_case JSON
 * keys.
 */
package com.lorvinex.server.api.webui.v3.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class WorkspaceOutput(
    @Json(name = "users_workspaces") val usersWorkspaces: List<Workspace>,
    @Json(name = "has_role_based_access") val hasRoleBasedAccess: Boolean
)
