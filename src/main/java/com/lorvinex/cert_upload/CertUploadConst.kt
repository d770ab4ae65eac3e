/*
 * Holds the numeric codes of a certificate-update exchange and turns them into text. messageType
 * names a message code, CertType pairs each certificate kind with its code and a string resource,
 * and CertUpdateError maps a numeric error to an enum entry.
 */
package com.lorvinex.cert_upload

import androidx.annotation.StringRes
import com.lorvinex.smartexp.R

object CertUploadConst {

    const val AMID_CERT_UPDATE: Int = 0x86
    const val AMID_DEVICE_CLAIM: Int =  0xAA
    const val AMID_TOKEN_SIGNATURE: Int = 0xAB
    const val AMID_UNENCRYPTED_SHARED: Int = 0xAC

    const val CERT_UPDATE_SUCCESS: Int = 0x01
    const val CERT_UPDATE_FAILED: Int = 0x02
    const val CERT_UPDATE_START: Int = 0x03
    const val CERT_UPDATE_CERT_DATA: Int = 0x04
    const val CERT_UPDATE_INIT: Int = 0x05
    const val CERT_UPDATE_BUSY: Int = 0x06
    const val CERT_UPDATE_SEND_DATA: Int = 0x07
    const val CERT_UPDATE_CONFIRM: Int = 0x08

    /**
     * Any code outside the eight CERT_UPDATE values, such as 0x09, yields "UNKNOWN MESSAGE"
     * instead of throwing.
     */
    @JvmStatic
    fun messageType(type: Int): String = when(type) {
        CERT_UPDATE_SUCCESS -> "CERT_UPDATE_SUCCESS"
        CERT_UPDATE_FAILED -> "CERT_UPDATE_FAILED"
        CERT_UPDATE_START -> "CERT_UPDATE_START"
        CERT_UPDATE_CERT_DATA -> "CERT_UPDATE_CERT_DATA"
        CERT_UPDATE_INIT -> "CERT_UPDATE_INIT"
        CERT_UPDATE_BUSY -> "CERT_UPDATE_BUSY"
        CERT_UPDATE_SEND_DATA -> "CERT_UPDATE_SEND_DATA"
        CERT_UPDATE_CONFIRM -> "CERT_UPDATE_CONFIRM"
        else -> "UNKNOWN MESSAGE"
    }

    enum class CertType(val value: Int, @StringRes val nameId: Int) {
        COMMUNICATION(0x0d, R.string.cu_cert_0d),
        UPLOAD(0x01, R.string.cu_cert_01);

        /**
         * Prints the code as two lowercase hex digits, so COMMUNICATION shows as 0d and UPLOAD as
         * 01.
         */
        override fun toString(): String = "%02x".format(value)
    }

    enum class CertUpdateError(val value: Int) {
        UNKNOWN_ERROR(-1),
        NO_ERROR(0),
        ROOT_STORAGE_ERROR(1),
        ROOT_NOT_FOUND(2),
        ECDSA_INIT(3),
        ECDSA_VERIFY(4),
        INVALID_CERT(5),
        CERT_STORAGE_ERROR(6),
        NO_STORAGE_SPACE(7),
        RECEIVING_CERT(8),
        RECEIVING_PRIV(9),
        INVALID_GUID(10),
        INVALID_CERTNUM(11),
        NOT_AUTHORIZED(12);

        /**
         * Gives readable text, for example NO_STORAGE_SPACE becomes NO STORAGE SPACE.
         */
        override fun toString(): String = name.replace("_", " ")

        companion object {
            private val map = values().associateBy(CertUpdateError::value)
            // Unlisted values, such as 13 or -5, fall back to UNKNOWN_ERROR, so callers always get
            // a non-null entry.
            fun get(value: Int) = map[value] ?: UNKNOWN_ERROR
        }

    }

}
