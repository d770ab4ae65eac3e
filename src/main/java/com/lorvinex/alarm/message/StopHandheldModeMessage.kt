/*
 * Models the alarm message that stops handheld mode, carrying only a version in a two-byte payload
 * of header then version. It shares its message type with the start message, so the two differ
 * only by header constant and payload length. Outgoing messages pack on construction, incoming
 * bytes unpack and fail on a wrong length, and parcelled ones restore the version and repack.
 */
package com.lorvinex.alarm.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.alarm.AlarmConst
import com.lorvinex.message.ActiveMessage
import com.lorvinex.util.ByteBufferAccess
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * stop handheld mode message.
 */

class StopHandheldModeMessage : ActiveMessage {
    var version = 0

    constructor(src: Int, dst: Int, version: Short)  {
        type = AlarmConst.AMID_HANDHELD_MODE
        this.src = src
        this.dst = dst
        this.version = version.toInt()
        packData()
    }

    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?) : super(src, dst, group, AlarmConst.AMID_HANDHELD_MODE, data) {
        unpackData()
    }


    /**
     * Reads the version that writeToParcel wrote after the base fields, then rebuilds the payload
     * from it.
     */
    private constructor(parcel: Parcel): super(parcel) {
        version = parcel.readInt()
        packData()
    }

    @Throws(ClassNotFoundException::class)
    override fun unpackData() {
        // Anything but exactly two bytes, including no payload at all, throws
        // ClassNotFoundException before any read.
        if (this.data == null || this.data.size != correctDataLength) {
            throw ClassNotFoundException()
        }
        val dataBuff = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        // Position 1 skips the header byte, so the version is taken from byte 1.
        dataBuff.position(1)
        version = ByteBufferAccess(dataBuff).unsignedByte
    }

    override fun packData() {
        if (this.data == null) {
            data = ByteArray(correctDataLength)
        }
        val dataBuff = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val bba = ByteBufferAccess(dataBuff)
        bba.putUnsignedByte(header)
        bba.putUnsignedByte(version)
    }

    override fun toString(): String {
        return "handheld mode stop " + super.toString("version: $version")
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeInt(version)
    }

    override fun describeContents(): Int {
        return 0
    }


    companion object {
        const val header = AlarmConst.PMM_HM_STOP
        const val correctDataLength = 2

        @JvmField
        val CREATOR: Parcelable.Creator<StopHandheldModeMessage> = object : Parcelable.Creator<StopHandheldModeMessage> {
            override fun createFromParcel(parcel: Parcel): StopHandheldModeMessage {
                return StopHandheldModeMessage(parcel)
            }

            override fun newArray(size: Int): Array<StopHandheldModeMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
