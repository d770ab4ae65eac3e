/*
 * Converts a token-signature certificate-data message between fields and a byte payload: four
 * one-byte fields (type, maxFragSize, certSize, offset), then the certificate bytes. The raw-data
 * constructor unpacks an incoming payload into the fields. The Parcel constructor restores the
 * fields and calls packData to rebuild the payload. Unlike unpackData in CertUpdateMessage, the
 * raw payload is kept after unpacking.
 */
package com.lorvinex.claiming.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.message.ActiveMessage
import com.lorvinex.util.ByteBufferAccess
import java.nio.ByteBuffer
import java.nio.ByteOrder

open class TokenSignatureCertDataMessage : ActiveMessage {
    var type = 0
    var maxFragSize = 0
    var certSize = 0
    var offset = 0
    var certData: ByteArray? = null

    constructor(src: Int, dst: Int, group: Int, type: Int, data: ByteArray?) : super(
        src,
        dst,
        group,
        type,
        data
    ) {
        unpackData()
    }

    /**
     * Payload unpack function
     */
    @Throws(ClassNotFoundException::class)
    final override fun unpackData() {
        // Only a missing payload is rejected here; its length is not checked against the four
        // field bytes.
        if (data == null) {
            throw ClassNotFoundException()
        }
        val bufferData = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val bba = ByteBufferAccess(bufferData)

        type = bba.unsignedByte
        maxFragSize = bba.unsignedByte
        certSize = bba.unsignedByte
        offset = bba.unsignedByte
        // cuEnd is the count of bytes after the four fields, so a 20-byte payload yields 16 bytes
        // of certData.
        val cuEnd = data!!.size - 4
        certData = bba.getBytes(cuEnd)
    }

    /**
     * Payload pack function
     */
    final override fun packData() {
        // An existing payload is reused and overwritten from its start; only a missing one is
        // allocated at 4 plus the certData length.
        if (data == null) {
            val cuDataLength = if (certData != null) certData!!.size else 0
            val dataLength = 4 + cuDataLength
            data = ByteArray(dataLength)
        }

        val packBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val bba = ByteBufferAccess(packBuffer)
        bba.putUnsignedByte(type)
        bba.putUnsignedByte(maxFragSize)
        bba.putUnsignedByte(certSize)
        bba.putUnsignedByte(offset)
        if (certData != null) {
            bba.putBytes(certData!!)
        }
    }

   override  fun toString(): String {
        // certData is concatenated with the default array toString, which shows the array type and
        // identity hash, not its bytes.
        return javaClass.simpleName + " " + super.toString(
            "maxFragSize: " + maxFragSize +
                    " certData " + certData
        )
    }

    // parcelable part
    constructor(`in`: Parcel) : super(`in`) {
        type = `in`.readInt()
        maxFragSize = `in`.readInt()
        certSize = `in`.readInt()
        offset = `in`.readInt()
        certData = `in`.createByteArray()
        packData()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        // Must stay in the order the Parcel constructor reads: type, maxFragSize, certSize,
        // offset, then certData.
        out.writeInt(type)
        out.writeInt(maxFragSize)
        out.writeInt(certSize)
        out.writeInt(offset)
        out.writeByteArray(certData)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TokenSignatureCertDataMessage?> =
            object : Parcelable.Creator<TokenSignatureCertDataMessage?> {
                override fun createFromParcel(`in`: Parcel): TokenSignatureCertDataMessage? {
                    return TokenSignatureCertDataMessage(`in`)
                }

                override fun newArray(size: Int): Array<TokenSignatureCertDataMessage?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
