package com.lorvinex.util

import kotlin.coroutines.Continuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

fun ByteArray.toHexString(): String = Utility.toHexString(this)

fun ByteArray.toHexStringWithSpaces(): String = Utility.toHexStringWithSpaces(this)

fun ByteArray.repr(): String = Utility.toReprString(this)

/**
 * Pads to at least four uppercase hex digits, so 255 gives "00FF"; larger values print more
 * digits.
 */
fun Int.toHexString(): String = "%04X".format(this)

/** Suspends until [block] resumes the continuation, or returns null once [timeoutMillis] elapses. */
suspend inline fun <T> suspendCoroutineWithTimeout(
    timeoutMillis: Long,
    crossinline block: (Continuation<T>) -> Unit
): T? = withTimeoutOrNull(timeoutMillis) {
    // Cancellable, so the timeout can abort the wait.
    suspendCancellableCoroutine { continuation ->
        block(continuation)
    }
}
