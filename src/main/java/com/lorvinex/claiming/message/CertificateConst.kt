package com.lorvinex.claiming.message

/**
 * Codes for fetching a certificate without encryption; a failed fetch gets its own code instead of
 * the response code.
 */
object CertificateConst {
    /**
     * Unencrypted fetching certificate request
     */
    const val UNENCRYPTED_CERT_REQUEST = 0x01

    /**
     * Unencrypted fetching certificate response
     */
    const val UNENCRYPTED_CERT_RESPONSE = 0x02

    /**
     * Unencrypted fetching certificate error response
     */
    const val UNENCRYPTED_CERT_ERROR = 0x63
}
