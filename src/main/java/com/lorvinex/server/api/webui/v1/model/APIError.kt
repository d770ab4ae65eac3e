/*
 * Error response body whose status, error and message fields all default to null.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class APIError(var status: String? = null, var error: String? = null, var message: String? = null)
