/*
 * Retrofit interface for device calls: listing and modifying devices, fetching certificates,
 * claiming and unclaiming, configuration parameters and saving configuration. Most methods use a
 * path relative to the Retrofit base URL, but getDeviceGroupTree and getDevicesByGuids take a full
 * URL on each call. Claim and unclaim calls carry a traceparent header supplied by the caller.
 * Every method returns a Retrofit Response for the caller to check.
 */
package com.lorvinex.server.api.webui.v1.service

import com.lorvinex.confparam.ConfId
import com.lorvinex.feature.certFetching.GetDeviceGroupTreeResponse
import com.lorvinex.feature.certFetching.GetDeviceTreeResponse
import com.lorvinex.server.api.webui.v1.model.BeginDeviceClaimResponse
import com.lorvinex.server.api.webui.v1.model.CertFetchResponse
import com.lorvinex.server.api.webui.v1.model.ConfigurationSaved
import com.lorvinex.server.api.webui.v1.model.DeviceCertificateRequest
import com.lorvinex.server.api.webui.v1.model.FinishDeviceClaimRequest
import com.lorvinex.server.api.webui.v1.model.FinishDeviceClaimResponse
import com.lorvinex.server.api.webui.v1.model.RemoteDevice
import com.lorvinex.server.api.webui.v1.model.SaveConfiguration
import com.lorvinex.server.api.webui.v1.model.UnclaimDeviceRequest
import com.lorvinex.server.api.webui.v3.model.DeviceListRequest
import com.lorvinex.server.api.webui.v3.model.DeviceListResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url

interface DeviceService {

    @GET("device/list")
    suspend fun getDevices(): Response<List<RemoteDevice>>

    /**
     * Retrofit replaces the {guid} placeholder with deviceGUID, URL-encoded, and sends the
     * certificate request as the JSON body.
     */
    @POST("device/{guid}/certificate")
    suspend fun fetchCertificateByDeviceCert(
        @Path("guid") deviceGUID: String,
        @Body deviceCertificate: DeviceCertificateRequest
    ): Response<CertFetchResponse>

    /**
     * Same path as fetchCertificateByDeviceCert, but sent as a GET without a body.
     */
    @Deprecated("Use fetchCertificateByDeviceCert instead")
    @GET("device/{guid}/certificate")
    suspend fun fetchCertificate(
        @Path("guid") deviceGUID: String
    ): Response<CertFetchResponse>

    @GET("claimed/device_comms_cert/{guid}")
    suspend fun fetchDeviceCommsCertificate(
        @Path("guid") deviceGUID: String
    ): Response<CertFetchResponse>

    /**
     * parentId is sent as the W3C trace-context traceparent header, so this request joins the
     * caller's trace.
     */
    @GET("device/{deviceGUID}/claim/begin")
    suspend fun beginDeviceClaim(
        @Path("deviceGUID") deviceGUID: String,
        @Header("traceparent") parentId: String
    ): Response<BeginDeviceClaimResponse>

    @POST("device/{deviceGUID}/claim/finish")
    suspend fun finishDeviceClaim(
        @Path("deviceGUID") deviceGUID: String,
        @Body request: FinishDeviceClaimRequest,
        @Header("traceparent") parentId: String
    ): Response<FinishDeviceClaimResponse>

    /**
     * Response<Any> means the body that comes back is read as untyped JSON values rather than as a
     * model.
     */
    @POST("device/unclaim")
    suspend fun unclaimDevice(
        @Body devices: UnclaimDeviceRequest,
        @Header("traceparent") parentId: String
    ): Response<Any>

    @GET("device/configurable_parameters")
    suspend fun getConfigParams(): Response<List<ConfId.ParamConst>>

    @POST("device/modify_devices")
    suspend fun updateDevices(
        @Body devices: List<RemoteDevice>
    ): Response<List<RemoteDevice>>

    @GET
    suspend fun getDeviceGroupTree(
        @Url url: String
    ): Response<GetDeviceGroupTreeResponse>

    @GET("device/device_tree")
    suspend fun getDeviceTree(): Response<GetDeviceTreeResponse>

    /**
     * The body is a DeviceListRequest, written as an object with a single guids array.
     */
    @POST
    suspend fun getDevicesByGuids(
        @Url url: String,
        @Body request: DeviceListRequest
    ): Response<DeviceListResponse>

    @POST("device/save_device_configuration")
    suspend fun saveConfiguration(
        @Body saveConf: SaveConfiguration
    ): Response<List<ConfigurationSaved>>
}
