/*
 * Holds the parts of a finish-claim payload and encodes them as one unwrapped Base64 string: one
 * version byte, then fullCert, then tokenResponse. The parts are joined with no length fields.
 * equals and hashCode compare array contents, because arrays otherwise compare by reference.
 */
package com.lorvinex.claiming.message

import android.util.Base64

data class FinishClaimPayload(
    val version: Int,
    val fullCert: ByteArray,
    val tokenResponse: ByteArray
) {
    fun encode(): String {
        // toByte keeps only the low 8 bits, so a version of 256 would encode as 0.
        val v = byteArrayOf(version.toByte())
        val payload = v + fullCert + tokenResponse
        return Base64.encodeToString(payload, Base64.NO_WRAP)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FinishClaimPayload

        if (version != other.version) return false
        if (!fullCert.contentEquals(other.fullCert)) return false
        if (!tokenResponse.contentEquals(other.tokenResponse)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = version
        result = 31 * result + fullCert.contentHashCode()
        result = 31 * result + tokenResponse.contentHashCode()
        return result
    }
}
