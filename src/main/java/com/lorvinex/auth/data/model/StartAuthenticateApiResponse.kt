/*
 * Maps the JSON key "request_id" to requestId, beside a StartLoginRequest.
 */
package com.lorvinex.auth.data.model

import com.squareup.moshi.Json

data class StartAuthenticateApiResponse(
    @Json(name = "request_id") val requestId: String,
    val request: StartLoginRequest,
)
