/*
 * Pairs a request id with a JSON payload string.
 */
package com.lorvinex.auth.data.model

data class LoginRequestResponse(
  val requestId: String,
  val json: String,
)
