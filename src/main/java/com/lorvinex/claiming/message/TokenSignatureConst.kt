package com.lorvinex.claiming.message

/**
 * Holds three integer codes, 1, 2 and 4, for kinds of token signature messages.
 */
object TokenSignatureConst {
    /**
     * Claim token signature message
     */
    const val TOKEN_SIGNATURE_REQUEST = 0x01
    const val TOKEN_SIGNATURE_RESPONSE = 0x02
    const val TOKEN_SIGNATURE_CERT_DATA = 0x04
}
