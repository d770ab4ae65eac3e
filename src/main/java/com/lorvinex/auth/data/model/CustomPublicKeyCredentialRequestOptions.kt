/*
 * Plain value holder in which challenge, timeout and rpId are fixed, while allowCredentials and
 * userVerification stay mutable and nullable.
 */
package com.lorvinex.auth.data.model

data class CustomPublicKeyCredentialRequestOptions(
	val challenge: String,
	val timeout: Long,
	val rpId: String,
	var allowCredentials: List<String>?,
	var userVerification: String?
)
