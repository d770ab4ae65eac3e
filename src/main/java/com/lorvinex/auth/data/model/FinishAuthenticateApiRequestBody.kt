/*
 * Moshi-adapted JSON body in which every field is nullable, and clientExtensionResults starts as
 * an empty mutable map rather than null.
 */
package com.lorvinex.auth.data.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FinishAuthenticateApiRequestBody(
    val type: String?,
    val id: String?,
    val rawId: String?,
    val authenticatorAttachment: String?,
    val response: PasskeyApiResponseBody?,
    var clientExtensionResults: MutableMap<String, String>? = HashMap()
)
