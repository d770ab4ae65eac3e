/*
 * Declares two Retrofit suspend calls to the certificate API. Each returns the raw Response, so
 * callers can check the HTTP status before reading the body.
 */
package com.lorvinex.server.api.certprovider

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface CertificateService {

    @GET("/api/v3/cert/root_keys")
    suspend fun listRootKeys(): Response<List<String>>

    /**
     * deviceGuid is placed into the URL path, and the body is serialized by the configured
     * converter.
     */
    @POST("/api/v3/cert/{deviceGuid}/cert_change_bundle")
    suspend fun certChangeBundle(
        @Path("deviceGuid") deviceGuid: String,
        @Body body: CertChangeBundleRequest
    ): Response<CertChangeBundleResponse>
}
