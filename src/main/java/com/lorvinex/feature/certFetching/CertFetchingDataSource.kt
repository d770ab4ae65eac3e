/*
 * Wraps the device endpoints of the sync server and turns each outcome into a Result: Success with
 * the response data, or Error holding a string resource id for the UI. Certificate calls build a
 * Retrofit instance per call from AppData, pointed at the sync server held in AppPreferences.
 * Claim, unclaim and device-list calls get their service from WebUI.createService, and the two v3
 * list calls build a full URL from that same sync server. Several methods start the request with
 * async on a fresh CoroutineScope on Dispatchers.Default and wait for it with runBlocking, so the
 * calling thread is held until the request finishes. Thrown errors are logged with Timber and
 * mapped to Error instead of being passed on to the caller.
 */
package com.lorvinex.feature.certFetching

import com.lorvinex.auth.data.Result
import com.lorvinex.server.api.WebUI
import com.lorvinex.server.api.webui.v1.model.BeginDeviceClaimResponse
import com.lorvinex.server.api.webui.v1.model.CertFetchResponse
import com.lorvinex.server.api.webui.v1.model.DeviceCertificateRequest
import com.lorvinex.server.api.webui.v1.model.FinishDeviceClaimRequest
import com.lorvinex.server.api.webui.v1.model.FinishDeviceClaimResponse
import com.lorvinex.server.api.webui.v1.model.UnclaimDeviceRequest
import com.lorvinex.server.api.webui.v1.service.DeviceService
import com.lorvinex.server.api.webui.v3.model.DeviceListRequest
import com.lorvinex.server.api.webui.v3.model.DeviceListResponse
import com.lorvinex.smartexp.AppData
import com.lorvinex.smartexp.R
import com.lorvinex.util.AppPreferences

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import retrofit2.create

import timber.log.Timber

/**
 * Has no constructor parameters; its two dependencies come from Koin through the lazy inject
 * delegates below, resolved on first use.
 */
class CertFetchingDataSource(
): KoinComponent {

    /**
     * Supplies the sync server base address for the certificate fetches and for the URLs of the v3
     * list calls.
     */
    private val appPrefs by inject<AppPreferences>()
    /**
     * Builds the Retrofit client for a given sync server; the certificate methods create a new
     * DeviceService from it on every call.
     */
    private val appData by inject<AppData>()

    /**
     * Runs in the caller's coroutine without switching dispatcher, so the caller decides which
     * thread the request starts from.
     */
    suspend fun fetchDeviceCertification(deviceGUID: String): Result<CertFetchResponse> =
        try {
            val retrofit = appData.getRetrofit(syncServer = appPrefs.getSyncServer())
            val certFetchingService = retrofit.create<DeviceService>()
            val response = certFetchingService.fetchCertificate(deviceGUID = deviceGUID)

            if (response.isSuccessful) {
                // An HTTP success with a missing body or a null certificate still gives Success,
                // with an empty string as the certificate. For example, a 200 reply with no body
                // yields Success(certificate = ""), so callers must check for an empty value as
                // well as for Error.
                Result.Success(CertFetchResponse(certificate = response.body()?.certificate ?: ""))
            }  else {
                Result.Error(R.string.cert_fetch_failed)
            }

        } catch (ex: CancellationException) {
            // Rethrowing keeps coroutine cancellation moving upward; without this branch the
            // Throwable catch below would turn it into cert_fetch_failed.
            throw ex
        }catch (ex: Throwable) {
            Timber.e(ex)
            Result.Error(R.string.cert_fetch_failed)
        }

    /**
     * Same shape as fetchDeviceCertification but calls the comms-certificate endpoint, and it
     * blocks the calling thread while the request runs.
     */
    suspend fun fetchDeviceCommsCert(deviceGUID: String): Result<CertFetchResponse> {
        return try{
            val retrofit = appData.getRetrofit(syncServer = appPrefs.getSyncServer())

            // The new Job means the request is not a child of the caller's coroutine, so
            // cancelling the caller does not cancel this request.
            val session = CoroutineScope(
                Job() + Dispatchers.Default + CoroutineName("certServerSession")
            )
            // runBlocking waits for await to return, and the Result from the async block becomes
            // the value of the try expression.
            runBlocking {
                session.async {
                    val certFetchingService = retrofit.create<DeviceService>()
                    val response = certFetchingService.fetchDeviceCommsCertificate(deviceGUID = deviceGUID)

                    if (response.isSuccessful) {
                        Result.Success(CertFetchResponse(certificate = response.body()?.certificate ?: ""))
                    }  else {
                        Result.Error(R.string.cert_fetch_failed)
                    }
                }.await()
            }

        }catch (ex: Throwable) {
            Timber.e(ex)
            Result.Error(R.string.cert_fetch_failed)
        }
    }

    /**
     * Sends the device's current certificate, wrapped in DeviceCertificateRequest, and returns the
     * certificate that the server sends back.
     */
    suspend fun fetchCertificateByDeviceCert(
        deviceGUID: String,
        deviceCertificate: String
    ): Result<CertFetchResponse> {
        return try {
            val retrofit = appData.getRetrofit(syncServer = appPrefs.getSyncServer())

            runBlocking {
                CoroutineScope(
                    Job() + Dispatchers.Default + CoroutineName("certServerSession")
                ).async {
                    val response = retrofit.create<DeviceService>()
                        .fetchCertificateByDeviceCert(
                            deviceGUID = deviceGUID,
                            deviceCertificate = DeviceCertificateRequest(deviceCertificate = deviceCertificate)
                        )

                    if (response.isSuccessful) {
                        Result.Success(CertFetchResponse(certificate = response.body()?.certificate ?: ""))
                    } else {
                        Result.Error(R.string.cert_fetch_failed)
                    }
                }.await()
            }
        } catch (ex: Throwable) {
            Timber.e(ex)
            ex.printStackTrace()
            Result.Error(R.string.cert_fetch_failed)
        }
    }

    /**
     * First step of claiming a device: traceId is passed to the service as parentId, and the
     * returned token and proof feed into the later finish step.
     */
    suspend fun beginDeviceClaim(deviceGUID: String, traceId: String): Result<BeginDeviceClaimResponse> {
        return try{
            val deviceService = WebUI.createService(DeviceService::class.java)

            val session = CoroutineScope(
                Job() + Dispatchers.Default + CoroutineName("deviceClaimingSession")
            )
            runBlocking {
                session.async {
                    val response = deviceService.beginDeviceClaim(deviceGUID = deviceGUID, parentId = traceId)

                    if (response.isSuccessful) {
                        // Both token and validProof are copied from the body and become null if
                        // the body is missing, yet the result is still Success.
                        Result.Success(
                            BeginDeviceClaimResponse(
                                token = response.body()?.token,
                                validProof = response.body()?.validProof
                            )
                        )
                    }  else {
                        Result.Error(R.string.claim_begin_failed)
                    }
                }.await()
            }

        }catch (ex: Throwable) {
            Timber.e(ex)
            Result.Error(R.string.claim_begin_failed)
        }
    }

    /**
     * Moves to Dispatchers.IO and passes an explicit URL, so the endpoint follows the current sync
     * server rather than the base address of the WebUI service.
     */
    suspend fun getDeviceTree(): Result<GetDeviceGroupTreeResponse> = withContext(Dispatchers.IO) {
        try {
            val deviceService = WebUI.createService(DeviceService::class.java)
            // The path is joined to the server string as it stands, with no handling of
            // separators.
            val requestUrl = appPrefs.getSyncServer() + "/api/v3/device/device_group/tree"

            val response = deviceService.getDeviceGroupTree(url = requestUrl)

            if (response.isSuccessful) {
                // A successful response with a null body throws here, and the catch below maps
                // that to Error.
                Result.Success(response.body()!!)
            } else {
                Result.Error(R.string.claim_begin_failed)
            }
        } catch (ex: Throwable) {
            Timber.e(ex)
            Result.Error(R.string.claim_begin_failed)
        }
    }

    /**
     * Posts the given DeviceListRequest to the v3 list endpoint and returns the parsed list
     * unchanged.
     */
    suspend fun getDevicesByGuids(
        request: DeviceListRequest
    ): Result<DeviceListResponse> = withContext(Dispatchers.IO) {
        try {
            val deviceService = WebUI.createService(DeviceService::class.java)
            val requestUrl = appPrefs.getSyncServer() + "/api/v3/device/list"

            val response = deviceService.getDevicesByGuids(url = requestUrl, request = request)

            if (response.isSuccessful) {
                Result.Success(response.body()!!)
            } else {
                Result.Error(R.string.failed_to_fetch_devices_by_guid)
            }
        } catch (ex: CancellationException){
            // Cancellation is rethrown here too; every other Throwable becomes
            // failed_to_fetch_devices_by_guid.
            throw ex
        }catch (ex: Throwable) {
            Timber.e(ex)
            Result.Error(R.string.failed_to_fetch_devices_by_guid)
        }
    }

    /**
     * Second step of claiming: the service is created inside the async block, and traceId is again
     * sent as parentId.
     */
    suspend fun finishDeviceClaim( deviceGUID: String, request: FinishDeviceClaimRequest, traceId: String) : Result<FinishDeviceClaimResponse> {
        return try{

            val session = CoroutineScope(
                Job() + Dispatchers.Default + CoroutineName("deviceClaimingSession")
            )
            runBlocking {
                session.async {
                    val deviceService = WebUI.createService(DeviceService::class.java)
                    val response = deviceService.finishDeviceClaim(deviceGUID = deviceGUID, request = request, parentId = traceId)

                    if (response.isSuccessful) {
                        // successful and commsCert are both nullable, so a Success result can
                        // still carry a null flag and a null certificate.
                        Result.Success(
                            FinishDeviceClaimResponse(
                                successful = response.body()?.successful,
                                commsCert = response.body()?.commsCert
                            )
                        )
                    }  else {
                        Result.Error(R.string.claim_finish_failed)
                    }
                }.await()
            }

        }catch (ex: Throwable) {
            Timber.e(ex)
            Result.Error(R.string.claim_finish_failed)
        }
    }

    /**
     * Unclaims a single device by wrapping its GUID in a one-item list; traceparent is sent as
     * parentId.
     */
    suspend fun unclaimDevice(
        deviceGUID: String,
        traceparent: String
    ): Result<Any> {
        return try {
            val deviceService = WebUI.createService(DeviceService::class.java)

            runBlocking {
                CoroutineScope(
                    Job() + Dispatchers.Default + CoroutineName("deviceClaimingSession")
                ).async {
                    val response = deviceService.unclaimDevice(
                        devices = UnclaimDeviceRequest(
                            devices = listOf(deviceGUID)
                        ),
                        parentId = traceparent
                    )
                    // On success only Unit is returned; the response body is not read.
                    if (response.isSuccessful) Result.Success(Unit)
                    else Result.Error(R.string.claim_begin_failed)
                }.await()
            }
        } catch (ex: Throwable) {
            Timber.e(ex)
            Result.Error(R.string.claim_begin_failed)
        }
    }

}
