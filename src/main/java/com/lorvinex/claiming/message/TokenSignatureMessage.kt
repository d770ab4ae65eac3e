/*
 * Carries a token signature request as three header bytes (request type, version, token length)
 * followed by the raw token bytes, while the token itself is kept as Base64 text. Construction
 * from fields and from a Parcel ends in packData, which builds data from the fields. Construction
 * from received data ends in unpackData, which does the reverse. Both methods use the same byte
 * order, so a layout change must be made in both.
 */
package com.lorvinex.claiming.message

import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import com.lorvinex.cert_upload.CertUploadConst
import com.lorvinex.message.ActiveMessage
import com.lorvinex.util.ByteBufferAccess
import java.nio.ByteBuffer
import java.nio.ByteOrder

open class TokenSignatureMessage : ActiveMessage {

    private var tokenLength: Int = 32
    private var requestType: Int = 1
    var token: String? = null
    private var version: Int = 0

    constructor(src: Int, dst: Int, group: Int, type: Int, data: ByteArray?) : super(src, dst, group, type, data) {
        unpackData()
    }

    /**
     * Token signature request message constructor.
     *
     * @param src     source id
     * @param dst     destination id
     * @param version protocol version
     * @param token   token
     */
    constructor(src: Int, dst: Int, version: Int, token: String) : super() {
        type = CertUploadConst.AMID_TOKEN_SIGNATURE
        this.src = src
        this.dst = dst
        this.token = token
        this.version = version
        // Fixed at 32 whatever token is passed, so the token should decode to 32 bytes; version 1
        // then gives 35 bytes: 1, 1, 32 and the token bytes.
        this.tokenLength = 32
        packData()
    }

    final override fun unpackData() {
        if (data == null) {
            throw ClassNotFoundException()
        }
        val byteBuffer: ByteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val bb: ByteBufferAccess = ByteBufferAccess(byteBuffer)
        type = CertUploadConst.AMID_TOKEN_SIGNATURE
        requestType = bb.unsignedByte
        version = bb.unsignedByte
        tokenLength = bb.unsignedByte
        // Takes exactly tokenLength bytes after the header and keeps them as Base64 text, which
        // packData decodes back to bytes.
        token = Base64.encodeToString(bb.getBytes(tokenLength), Base64.DEFAULT)
    }

    final override fun packData() {
        if (data == null) {
            // A new array is zero-filled, so a null or malformed token leaves the token area as
            // zeros; an array already held in data is reused and must hold 3 + token bytes.
            data = ByteArray(3 + tokenLength)
        }
        val byteBuffer: ByteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val bb: ByteBufferAccess = ByteBufferAccess(byteBuffer)
        bb.putUnsignedByte(requestType)
        bb.putUnsignedByte(version)
        bb.putUnsignedByte(tokenLength)
        token?.let { decodeBase64(it)?.apply { bb.putBytes(this) } }
    }

    /**
     * Returns null on malformed Base64 instead of throwing, so packData skips the token bytes.
     */
    private fun decodeBase64(decodeBase64: String): ByteArray? {
        return try {
            Base64.decode(decodeBase64, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    override fun toString(): String {
        val str = "version: $version token $token tokenLength $tokenLength"
        return javaClass.simpleName + " " + super.toString(str)
    }

    /**
     * Reads in writeToParcel's order after the base class reads its part, then rebuilds data from
     * the fields.
     */
    constructor(parcel: Parcel) : super(parcel) {
        requestType = parcel.readInt()
        version = parcel.readInt()
        tokenLength = parcel.readInt()
        token = parcel.readString()
        packData()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeInt(requestType)
        out.writeInt(version)
        out.writeInt(tokenLength)
        out.writeString(token)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TokenSignatureMessage?> = object : Parcelable.Creator<TokenSignatureMessage?> {
            override fun createFromParcel(`in`: Parcel): TokenSignatureMessage? {
                return TokenSignatureMessage(`in`)
            }

            override fun newArray(size: Int): Array<TokenSignatureMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
