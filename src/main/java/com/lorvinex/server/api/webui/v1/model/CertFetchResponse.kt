/*
 * Wraps one required certificate string for a JSON reply.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class CertFetchResponse(val certificate: String)
