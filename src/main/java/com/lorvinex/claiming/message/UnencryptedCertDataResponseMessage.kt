/*
 * Parses and rebuilds a certificate data response: four one-byte header fields (type, maximum
 * fragment size, certificate size, offset) followed by certificate bytes that fill the rest of
 * data. Received data goes through unpackData. The Parcel path restores the fields and then builds
 * data with packData, which sizes a new array from the certificate bytes.
 */
package com.lorvinex.claiming.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.message.ActiveMessage
import com.lorvinex.util.ByteBufferAccess
import java.nio.ByteBuffer
import java.nio.ByteOrder

open class UnencryptedCertDataResponseMessage : ActiveMessage {

    var type: Int = 0
    var maxFragSize: Int = 0
    /**
     * Written as one byte, so values run from 0 to 255; maxFragSize, certSize and offset share
     * that range.
     */
    var certSize: Int = 0
    var offset: Int = 0
    var certData: ByteArray? = null

    constructor(
        src: Int,
        dst: Int,
        group: Int,
        type: Int,
        data: ByteArray?
    ) : super(src, dst, group, type, data) {
        unpackData()
    }

    final override fun unpackData() {
        if (data == null) {
            throw ClassNotFoundException()
        }
        val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val bb = ByteBufferAccess(byteBuffer)
        type = bb.unsignedByte
        maxFragSize = bb.unsignedByte
        certSize = bb.unsignedByte
        offset = bb.unsignedByte
        // No length field is read: every byte after the four header bytes is certificate data, so
        // a 10-byte data gives 6 certificate bytes.
        certData = bb.getBytes(data?.size!! - 4)
    }

    final override fun packData() {
        if (data == null) {
            // The header plus the certificate bytes, or only the 4 header bytes when certData is
            // null; an existing data array is reused without changing its size.
            data = ByteArray(4 + (certData?.size ?: 0))
        }
        val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val bb = ByteBufferAccess(byteBuffer)
        bb.putUnsignedByte(type)
        bb.putUnsignedByte(maxFragSize)
        bb.putUnsignedByte(certSize)
        bb.putUnsignedByte(offset)
        certData?.apply { bb.putBytes(this) }
    }

    override fun toString(): String {
        val str = "maxFragSize: $maxFragSize certData $certData"
        return this.javaClass.simpleName + " " + super.toString(str)
    }

    /**
     * Restores fields in writeToParcel's order, after the base class reads its part, then rebuilds
     * data.
     */
    constructor(parcel: Parcel) : super(parcel) {
        type = parcel.readInt()
        maxFragSize = parcel.readInt()
        certSize = parcel.readInt()
        offset = parcel.readInt()
        certData = parcel.createByteArray()
        packData()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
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
        val CREATOR = object : Parcelable.Creator<UnencryptedCertDataResponseMessage> {
            override fun createFromParcel(`in`: Parcel): UnencryptedCertDataResponseMessage {
                return UnencryptedCertDataResponseMessage(`in`)
            }

            override fun newArray(size: Int): Array<UnencryptedCertDataResponseMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
