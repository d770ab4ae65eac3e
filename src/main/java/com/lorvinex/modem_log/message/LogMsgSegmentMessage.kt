/*
 * Carries a follow-on piece of a modem log record: a 4-byte prefix of header, sequence, segment
 * and length, one byte each, followed by raw log bytes. Unlike the header message, it has no
 * version field. Field-based construction always uses CURRENT_HEADER and packs. Byte-array
 * construction decodes through unpackData. The Parcel constructor restores the fields, recomputes
 * length from logData and repacks.
 */
package com.lorvinex.modem_log.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.message.ActiveMessage
import com.lorvinex.modem_log.ModemLogConst
import com.lorvinex.util.ByteBufferAccess
import com.lorvinex.util.repr
import java.nio.ByteBuffer
import java.nio.ByteOrder

open class LogMsgSegmentMessage : ActiveMessage {

    var header: Int = 0
    var sequence: Int = 0
    var segment: Int = 0
    var length: Int = 0
    var logData: ByteArray? = null

    constructor(
        src: Int, dst: Int,
        sequence: Int, segment: Int,
        data: ByteArray?
    ) : super() {
        type = ModemLogConst.AMID_MODEM_LOGGING
        this.src = src
        this.dst = dst
        header = CURRENT_HEADER
        this.sequence = sequence
        this.segment = segment
        // Null data gives length 0 and a bare 4-byte prefix.
        length = data?.size ?: 0
        logData = data

        packData()
    }

    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?) :
            super(src, dst, group, ModemLogConst.AMID_MODEM_LOGGING, data) {

        unpackData()
    }

    // PARCELABLE
    constructor(parcel: Parcel) : super(parcel) {
        header = parcel.readInt()
        sequence = parcel.readInt()
        segment = parcel.readInt()
        logData = parcel.createByteArray()
        // length is derived here rather than read from the parcel, matching writeToParcel, which
        // omits it.
        length = logData?.size ?: 0

        packData()
    }

    @Throws(ClassNotFoundException::class)
    final override fun unpackData() {
        // Only a 4-byte minimum is enforced; a bare prefix leaves zero bytes for logData.
        if (data == null || data!!.size < correctDataLength) {
            throw ClassNotFoundException()
        }

        val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        ByteBufferAccess(byteBuffer).let {
            // The header byte is taken from data as is and is not compared with CURRENT_HEADER.
            header = it.unsignedByte
            sequence = it.unsignedByte
            segment = it.unsignedByte
            length = it.unsignedByte
            // Everything after the prefix becomes logData regardless of the length byte; a 20-byte
            // payload yields 16 log bytes.
            logData = it.getBytes(data!!.size - correctDataLength)
        }
    }

    final override fun packData() {
        // Allocates 4 plus the log size only when no array exists, so 10 log bytes give 14;
        // otherwise it writes into the existing array.
        if (data == null) data = ByteArray(correctDataLength + (logData?.size ?: 0))

        val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        ByteBufferAccess(byteBuffer).let {
            it.putUnsignedByte(header)
            it.putUnsignedByte(sequence)
            it.putUnsignedByte(segment)
            it.putUnsignedByte(length)
            logData?.let { data -> it.putBytes(data) }
        }
    }

    override fun toString(): String {
        return "${this.javaClass.canonicalName} " +
                super.toString(" sequence: $sequence" +
                        " segment: $segment" +
                        " ${logData?.size}:'${logData?.repr()}'")
    }

    companion object {
        private const val correctDataLength = 4

        private const val CURRENT_HEADER = 4

        @JvmField val CREATOR: Parcelable.Creator<LogMsgSegmentMessage> =
            object : Parcelable.Creator<LogMsgSegmentMessage> {
                override fun createFromParcel(parcel: Parcel): LogMsgSegmentMessage = LogMsgSegmentMessage(parcel)
                override fun newArray(size: Int): Array<LogMsgSegmentMessage?> = arrayOfNulls(size) }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)

        out.writeInt(header)
        out.writeInt(sequence)
        out.writeInt(segment)
        out.writeByteArray(logData)
    }

    override fun describeContents(): Int = 0
}
