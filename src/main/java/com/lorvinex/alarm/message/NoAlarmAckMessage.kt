/*
 * Represents an acknowledgement that carries only its header byte: decoding just checks that the
 * payload is exactly one byte, and encoding writes the header constant. Its message type is
 * CommonConst.AMID_ENCRYPTED.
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

class NoAlarmAckMessage : ActiveMessage {

    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?) : super(src, dst, group, CommonConst.AMID_ENCRYPTED, data) {
        unpackData()
    }

    @Throws(ClassNotFoundException::class)
    override fun unpackData() {
        // No fields follow the header, so this length check is the whole decoding; null or any
        // size but 1 throws ClassNotFoundException.
        if (data?.size != correctDataLength) throw ClassNotFoundException();
    }

    override fun packData() {
        if (data == null) data = ByteArray(correctDataLength)

        val access = ByteBufferAccess(
            ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        )

        access.putUnsignedByte(header)
    }

    override fun toString(): String {
        return "no alarm ack " + super.toString()
    }

    /**
     * Reads nothing beyond the base class part, and this class adds nothing to writeToParcel
     * either, so the two sides stay matched; packData then writes the header byte.
     */
    private constructor(parcel: Parcel) : super(parcel) {
        packData()
    }

    companion object {
        const val correctDataLength = 1
        const val header = AlarmConst.PMM_NO_ALARM_ACK

        @JvmField
        val CREATOR: Parcelable.Creator<NoAlarmAckMessage> =
            object : Parcelable.Creator<NoAlarmAckMessage> {
                override fun createFromParcel(parcel: Parcel): NoAlarmAckMessage {
                    return NoAlarmAckMessage(parcel)
                }

                override fun newArray(size: Int): Array<NoAlarmAckMessage?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
