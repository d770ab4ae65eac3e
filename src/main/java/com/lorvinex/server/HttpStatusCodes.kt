/*
 * Maps HTTP status codes to short display names. -1 stands for an empty body, and any unlisted
 * code gives "Unknown error".
 */
package com.lorvinex.server

object HttpStatusCodes {
	@JvmStatic
	fun name(code: Int): String = when (code) {
		-1 -> "Empty body"

		// 2xx OK codes
		200 -> "Ok"

		// 4xx/5xx error codes
		400 -> "Bad Request"
		401 -> "Unauthorized"
		403 -> "Forbidden"
		404 -> "Not Found"
		429 -> "Too Many Requests"
		500 -> "Internal Server Error"
		504 -> "Gateway Timeout"

		else -> "Unknown error"
	}
}
