/*
 * Carries a five-byte message made of a header byte and an unsigned 32-bit time. It can be built
 * from a time value, from received bytes, or from a Parcel. The time-based and Parcel paths fill
 * the field and call packData, while the byte path checks the length and calls unpackData.
 */
package com.lorvinex.alarm.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.alarm.AlarmConst
import com.lorvinex.message.ActiveMessage
import com.lorvinex.smartexp.CommonConst
import com.lorvinex.util.ByteBufferAccess
import java.nio.ByteBuffer
import java.nio.ByteOrder

class NoAlarmMessage : ActiveMessage {
    private var time: Long = 0

    /**
     * Sets type, source and destination directly rather than through a base constructor, then
     * packs the header and time into a fresh array.
     */
    constructor(src: Int, dst: Int, time: Long) {
        type = CommonConst.AMID_ENCRYPTED
        this.src = src
        this.dst = dst
        this.time = time
        packData()
    }

    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?) : super(src, dst, group, CommonConst.AMID_ENCRYPTED, data) {
        unpackData()
    }

    @Throws(ClassNotFoundException::class)
    override fun unpackData() {
        // Null data or any length other than 5 throws ClassNotFoundException.
        if (data?.size  != correctDataLength) throw ClassNotFoundException()

        val access = ByteBufferAccess(
            ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).apply { position(1) }
        )

        // Bytes 1–4 are read big-endian as unsigned, so 00 00 03 E8 after the header decodes to
        // time 1000.
        time = access.unsignedInt
    }

    /**
     * Example: time 1000 packs as the header followed by 00 00 03 E8.
     */
    override fun packData() {
        if (data == null) data = ByteArray(correctDataLength)
        val access = ByteBufferAccess(
            ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        )

        access.putUnsignedByte(header)
        access.putUnsignedInt(time)
    }

    override fun toString(): String {
        return "no alarm " + super.toString("for: ${time}ms")
    }

    /**
     * Time travels as a Long in the parcel, matching writeToParcel, and is then repacked into the
     * byte array.
     */
    private constructor(parcel: Parcel) : super(parcel) {
        time = parcel.readLong()
        packData()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeLong(time)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val correctDataLength = 5
        const val header = AlarmConst.PMM_NO_ALARM

        @JvmField
        val CREATOR: Parcelable.Creator<NoAlarmMessage> = object : Parcelable.Creator<NoAlarmMessage> {
            override fun createFromParcel(parcel: Parcel): NoAlarmMessage {
                return NoAlarmMessage(parcel)
            }

            override fun newArray(size: Int): Array<NoAlarmMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
