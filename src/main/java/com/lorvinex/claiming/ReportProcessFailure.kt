/*
 * Forwards an exception's message to onError, using a fallback when null.
 */
package com.lorvinex.claiming

internal fun reportProcessFailure(onError: (String) -> Unit, e: Exception) {
    onError(e.message ?: "Unexpected error")
}
