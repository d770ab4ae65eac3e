/*
 * Retrofit interface for the login and token calls: system info, password login, a start/finish
 * login pair, token refresh and a certificate-based token. Every method takes the full request URL
 * through @Url instead of a path. Each returns a Retrofit Response, so HTTP error statuses come
 * back to the caller to check instead of being thrown.
 */
package com.lorvinex.server.api.webui.v1.service

import com.lorvinex.auth.data.model.FinishAuthenticateApiRequest
import com.lorvinex.auth.data.model.StartAuthenticateApiResponse
import com.lorvinex.server.api.webui.v1.model.AuthenticateApiResponse
import com.lorvinex.server.api.webui.v1.model.RefreshTokenRequest
import com.lorvinex.server.api.webui.v1.model.SystemInfoResponse
import com.lorvinex.server.api.webui.v1.model.UserLogin
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

interface AuthService {

    @Headers("No-Authentication: true")
    @GET
    suspend fun getSystemInfo(
        @Url url: String
    ): Response<SystemInfoResponse>

    @Headers("No-Authentication: true")
    @POST
    suspend fun authenticate(
        @Url url: String,
        @Body login: UserLogin
    ): Response<AuthenticateApiResponse>


    @Headers("No-Authentication: true")
    @GET
    suspend fun startAuth(
        @Url url: String
    ): Response<StartAuthenticateApiResponse>


    @Headers("No-Authentication: true")
    @POST
    suspend fun finishAuth(
        @Url url: String,
        @Body responseJson: FinishAuthenticateApiRequest
    ): Response<AuthenticateApiResponse>

    /**
     * Yields the same AuthenticateApiResponse type as authenticate and finishAuth.
     */
    @Headers("No-Authentication: true")
    @POST
    suspend fun refreshToken(
        @Url url: String,
        @Body refreshToken: RefreshTokenRequest
    ): Response<AuthenticateApiResponse>


    /**
     * Unlike the other calls here, this one sends no No-Authentication header.
     */
    @Deprecated("Use fetchCertificateByDeviceCert instead")
    @GET
    suspend fun certToken(
        @Url url: String
    ): Response<AuthenticateApiResponse>

}
