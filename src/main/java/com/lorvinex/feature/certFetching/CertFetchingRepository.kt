/*
 * Routes certificate fetching, device claiming and unclaiming, and device listing to
 * CertFetchingDataSource. Each method makes exactly one data source call and returns that call's
 * Result unchanged, so callers handle success and failure themselves. Some methods only add Timber
 * logging on the way. The claim and unclaim methods pass a trace value supplied by the caller
 * along to the data source. Apart from the data source reference, no state is kept between calls.
 */
package com.lorvinex.feature.certFetching

import com.lorvinex.auth.data.Result
import com.lorvinex.server.api.webui.v1.model.BeginDeviceClaimResponse
import com.lorvinex.server.api.webui.v1.model.CertFetchResponse
import com.lorvinex.server.api.webui.v1.model.FinishDeviceClaimRequest
import com.lorvinex.server.api.webui.v1.model.FinishDeviceClaimResponse
import com.lorvinex.server.api.webui.v3.model.DeviceListRequest
import com.lorvinex.server.api.webui.v3.model.DeviceListResponse

import timber.log.Timber

class CertFetchingRepository(private val dataSource: CertFetchingDataSource) {

    /**
     * No logging here, so a failed Result reaches the caller with no trace in the log.
     */
    suspend fun fetchDeviceCertificate(deviceGUID: String): Result<CertFetchResponse> {
        return dataSource.fetchDeviceCertification(deviceGUID)
    }

    suspend fun fetchDeviceCommsCertificate(deviceGUID: String): Result<CertFetchResponse> {
        return dataSource.fetchDeviceCommsCert(deviceGUID)
    }

    suspend fun fetchCertificateByDeviceCert(deviceGUID: String, deviceCertificate: String): Result<CertFetchResponse> {
        return dataSource.fetchCertificateByDeviceCert(deviceGUID, deviceCertificate)
    }

    suspend fun startClaimingDevice(deviceGUID: String, traceId: String): Result<BeginDeviceClaimResponse> {
        // An empty traceId is only logged, and the claim request is still sent with it.
        if (traceId.isEmpty()) {
            Timber.e("traceId is null")
        }
        val result = dataSource.beginDeviceClaim(deviceGUID, traceId)
        // Any result that is not Success is logged, then returned as it is.
        if (result !is Result.Success) {
            Timber.e("starting device claim has failed: $result")
        }
        return result
    }

    suspend fun finishClaimingDevice(deviceGUID: String, proof: String, areaId: Long, deviceType: String, traceParent: String):
            Result<FinishDeviceClaimResponse> {
        // The proof, areaId and deviceType go in the request body, while deviceGUID and
        // traceParent are passed to the data source separately.
        val request = FinishDeviceClaimRequest(proof, areaId, deviceType)
        val result = dataSource.finishDeviceClaim(deviceGUID, request, traceParent)
        if (result is Result.Success) {
            // Comparing with false means only an explicit false is logged; a null flag and any
            // failed Result pass through silently.
            if (result.data.successful == false) {
                Timber.e("finish device failure response: ${result.data}")
            }
        }
        return result
    }

    suspend fun unclaimDevice(deviceGUID: String, traceparent: String): Result<Any> {
        val result = dataSource.unclaimDevice(deviceGUID, traceparent)
        if (result !is Result.Success) {
            Timber.e("starting device claim has failed: $result")
        }
        return result
    }

    suspend fun getDeviceTree(): Result<GetDeviceGroupTreeResponse> {
        // Both outcomes are logged, at debug level on success and at error level otherwise.
        val result = dataSource.getDeviceTree()
        if (result is Result.Success) {
            Timber.d("device group tree received")
        } else {
            Timber.e("device group tree has failed with: $result")
        }
        return result
    }

    suspend fun getDevicesByGuids(request: DeviceListRequest): Result<DeviceListResponse> {
        // The request is forwarded unchanged, so building the GUID list is up to the caller.
        val result = dataSource.getDevicesByGuids(request)
        if (result is Result.Success) {
            Timber.d("devices with guids received")
        } else {
            Timber.e("devices with guids failed with: $result")
        }
        return result
    }

}
