/*
 * Declares the Retrofit calls for fetching a token, listing, picking and leaving workspaces, and
 * loading the current user. Each call suspends and returns the raw Response, so callers see the
 * status before the body.
 */
package com.lorvinex.server.api.webui.v3.service

import com.lorvinex.server.api.webui.v1.model.User
import com.lorvinex.server.api.webui.v3.model.AuthResponse
import com.lorvinex.server.api.webui.v3.model.RefreshTokenResponse
import com.lorvinex.server.api.webui.v3.model.WorkspaceOutput
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path

interface AuthServiceV3 {

    /**
     * This is the only call that sends the No-Authentication header.
     */
    @GET("/api/v3/auth/get_auth_token")
    @Headers("No-Authentication: true")
    suspend fun getAuthToken(): Response<RefreshTokenResponse>

    @GET("/api/v3/auth/workspace_picker/")
    suspend fun listAccessibleWorkspaces(): Response<WorkspaceOutput>

    @GET("/api/v3/auth/workspace_picker/{workspaceId}")
    suspend fun pickWorkspace(
        @Path("workspaceId") workspaceId: Long
    ): Response<AuthResponse>

    @GET("/api/v3/auth/workspace_picker/exit")
    suspend fun exitWorkspace(): Response<AuthResponse>

    /**
     * This path is under v2, unlike the v3 paths of the other calls.
     */
    @GET("/api/v2/user/me")
    suspend fun me(): Response<User>
}
