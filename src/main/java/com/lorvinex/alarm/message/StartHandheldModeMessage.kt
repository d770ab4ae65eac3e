/*
 * Models the alarm message that starts handheld mode for a set duration. It turns version and
 * duration into a six-byte big-endian payload and reads them back. Outgoing messages pack on
 * construction, incoming bytes unpack and fail on a wrong length, and parcelled ones restore their
 * fields and repack. The field order in packData, unpackData and the parcel methods must stay in
 * step.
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
 * start handheld mode message.
 */

class StartHandheldModeMessage : ActiveMessage {
    /**
     * Held as a Long so the unsigned four-byte value read in unpackData fits, and toString shows
     * it in milliseconds.
     */
    private var duration: Long = 0
    var version = 0

    constructor(src: Int, dst: Int, version: Short, duration: Long)  {
        type = AlarmConst.AMID_HANDHELD_MODE
        this.src = src
        this.dst = dst
        this.version = version.toInt()
        this.duration = duration
        packData()
    }

    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?) : super(src, dst, group, AlarmConst.AMID_HANDHELD_MODE, data) {
        unpackData()
    }


    /**
     * Reads version then duration in the same order writeToParcel wrote them after the base
     * fields, then rebuilds the payload from them.
     */
    private constructor(parcel: Parcel): super(parcel) {
        version = parcel.readInt()
        duration = parcel.readLong()
        packData()
    }

    @Throws(ClassNotFoundException::class)
    override fun unpackData() {
        // A missing payload, or any length other than six, is rejected by throwing
        // ClassNotFoundException before anything is read.
        if (this.data == null || this.data.size != correctDataLength) {
            throw ClassNotFoundException()
        }
        val dataBuff = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        // Skips byte 0, the header, so version comes from byte 1 and duration from bytes 2 to 5.
        dataBuff.position(1)
        val bba = ByteBufferAccess(dataBuff)
        version = bba.unsignedByte
        duration = bba.unsignedInt
    }

    override fun packData() {
        // Allocates the six bytes only when there is no payload yet, then overwrites them from the
        // start in header, version, duration order.
        if (this.data == null) {
            data = ByteArray(correctDataLength)
        }
        val dataBuff = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val bba = ByteBufferAccess(dataBuff)
        bba.putUnsignedByte(header)
        bba.putUnsignedByte(version)
        bba.putUnsignedInt(duration)
    }

    override fun toString(): String {
        return "handheld mode start " + super.toString(" for: " + duration + "ms " + "(version: " + version + ")")
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeInt(version)
        out.writeLong(duration)
    }

    override fun describeContents(): Int {
        return 0
    }


    companion object {
        const val header = AlarmConst.PMM_HM_START
        const val correctDataLength = 6

        @JvmField
        val CREATOR: Parcelable.Creator<StartHandheldModeMessage> = object : Parcelable.Creator<StartHandheldModeMessage> {
            override fun createFromParcel(parcel: Parcel): StartHandheldModeMessage {
                return StartHandheldModeMessage(parcel)
            }

            override fun newArray(size: Int): Array<StartHandheldModeMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
