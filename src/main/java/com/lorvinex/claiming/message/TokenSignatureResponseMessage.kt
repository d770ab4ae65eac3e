/*
 * Carries a token signature response: type, version and data length as one byte each, then
 * dataLength token bytes. The constructor taking a String builds data through packData. The
 * constructors taking data parse it with unpackData, which throws ClassNotFoundException when data
 * is null. The Parcel path writes the fields and the raw token, then rebuilds data with packData
 * when read back.
 */
package com.lorvinex.claiming.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.cert_upload.CertUploadConst
import com.lorvinex.message.ActiveMessage
import com.lorvinex.util.ByteBufferAccess
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.text.Charsets
import timber.log.Timber

open class TokenSignatureResponseMessage : ActiveMessage {

    var type: Int = 0
    var version: Int = 0
    /**
     * Sent as one header byte, so the token may hold at most 255 bytes; it also sets how many
     * bytes unpackData reads.
     */
    var dataLength: Int = 0
    var responseToken: ByteArray? = null

    /**
     * Calls the base no-argument constructor, so data must be set here before unpackData reads it.
     */
    constructor(src: Int, dst: Int, data: ByteArray?) {
        Timber.e("$data")
        this.src = src
        this.dst = dst
        this.data = data
        unpackData()
    }

    constructor(
        src: Int,
        dst: Int,
        group: Int,
        type: Int,
        data: ByteArray?
    ) : super(src, dst, group, type, data) {
        unpackData()
    }

    /**
     * packData runs last, so data is built from the response type, version and token. Here
     * dataLength counts UTF-8 bytes.
     */
    constructor(token: String, version: Int, src: Int, dst: Int, group: Int, data: ByteArray?) : super(src, dst, group, CertUploadConst.AMID_TOKEN_SIGNATURE, data) {
        this.type = TokenSignatureConst.TOKEN_SIGNATURE_RESPONSE
        this.version = version
        responseToken = token.toByteArray(Charsets.UTF_8)
        this.dataLength = responseToken!!.size
        // Clearing data makes packData allocate a fresh array of 3 + dataLength bytes, so a
        // passed-in array is not reused; for token "abc" that is 6 bytes.
        this.data = null
        packData()
    }

    final override fun unpackData() {
        if (data == null) {
            throw ClassNotFoundException()
        }
        val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val bb = ByteBufferAccess(byteBuffer)
        type = bb.unsignedByte
        version = bb.unsignedByte
        dataLength = bb.unsignedByte
        // Reads only dataLength bytes after the header; any bytes beyond them are ignored.
        responseToken = bb.getBytes(dataLength)
    }

    final override fun packData() {
        if (data == null) {
            data = ByteArray(3 + dataLength)
        }
        val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val bb = ByteBufferAccess(byteBuffer)
        bb.putUnsignedByte(type)
        bb.putUnsignedByte(version)
        bb.putUnsignedByte(dataLength)
        // A null token writes only the header, leaving the rest of a new array as zeros.
        responseToken?.apply { bb.putBytes(this) }
    }

    override fun toString(): String {
        val str =
            "version: $version token $responseToken $responseToken"
        return this.javaClass.simpleName + " " + super.toString(str)
    }

    constructor(parcel: Parcel) : super(parcel) {
        type = parcel.readInt()
        version = parcel.readInt()
        dataLength = parcel.readInt()
        responseToken = parcel.createByteArray()
        packData()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeInt(type)
        out.writeInt(version)
        out.writeInt(dataLength)
        out.writeByteArray(responseToken)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TokenSignatureResponseMessage> {
            override fun createFromParcel(`in`: Parcel): TokenSignatureResponseMessage {
                return TokenSignatureResponseMessage(`in`)
            }

            override fun newArray(size: Int): Array<TokenSignatureResponseMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
