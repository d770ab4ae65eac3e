package com.lorvinex.util

import java.net.URI
import java.net.URISyntaxException

object UriUtils {
    /**
     * The host of a server address, e.g. "example.com" for "https://example.com:8443/x". An
     * address without a scheme is read as https. Null for null or unparsable input.
     */
    fun getHost(url: String?): String? {
        if (url.isNullOrBlank()) return null
        val address = url.trim()
        return try {
            URI(if ("://" in address) address else "https://$address").host
        } catch (e: URISyntaxException) {
            null
        }
    }
}
