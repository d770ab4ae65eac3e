/*
 * Moshi-adapted JSON body that sends the request id under the key request_id, with a nested
 * response and a nullable persist flag.
 */
package com.lorvinex.auth.data.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FinishAuthenticateApiRequest(
	@Json(name = "request_id")
	val requestId: String,
	val response: FinishAuthenticateApiRequestBody,
	val persist: Boolean?,
)
