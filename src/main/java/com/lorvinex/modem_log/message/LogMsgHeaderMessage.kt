/*
 * Carries the first piece of a modem log record: a 10-byte prefix followed by raw log bytes. The
 * prefix holds header, version and sequence (one byte each), a four-byte timestamp, then msgType,
 * totalSegments and length (one byte each). Field-based construction sets length from the data
 * size and packs. Byte-array construction decodes through unpackData. The Parcel constructor
 * restores the fields, recomputes length and repacks.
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

open class LogMsgHeaderMessage : ActiveMessage {

    var header: Int = 0
    var version: Int = 0
    var sequence: Int = 0
    var timestamp: Long = 0
    var msgType: Int = 0
    var totalSegments: Int = 0
    var length: Int = 0
    var logData: ByteArray? = null

    /**
     * Unlike the other byte-array constructor, the caller supplies type here, so it is not forced
     * to the modem-logging id.
     */
    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, type: Int, data: ByteArray?) :
        super(src, dst, group, type, data) {

        unpackData()
    }

    constructor(
        src: Int, dst: Int,
        sequence: Int, timestamp: Long, msgType: Int,
        totalSegments: Int, data: ByteArray?
    ) : super() {
        type = ModemLogConst.AMID_MODEM_LOGGING
        this.src = src
        this.dst = dst
        header = CURRENT_HEADER
        version = CURRENT_VERSION
        this.sequence = sequence
        this.timestamp = timestamp
        this.msgType = msgType
        this.totalSegments = totalSegments
        // Null data gives length 0 and a 10-byte payload with no log bytes.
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
        version = parcel.readInt()
        sequence = parcel.readInt()
        timestamp = parcel.readLong()
        msgType = parcel.readInt()
        totalSegments = parcel.readInt()
        logData = parcel.createByteArray()
        // length is not parceled; it is rebuilt from the restored logData, and a null array comes
        // back as null.
        length = logData?.size ?: 0

        packData()
    }

    @Throws(ClassNotFoundException::class)
    final override fun unpackData() {
        // Only a minimum of 10 bytes is checked, because the log bytes after the prefix vary in
        // size.
        if (data == null || data!!.size < correctDataLength) {
            throw ClassNotFoundException()
        }

        val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        ByteBufferAccess(byteBuffer).let {
            header = it.unsignedByte
            version = it.unsignedByte
            sequence = it.unsignedByte
            // The only multi-byte prefix field, four bytes wide and held in a Long.
            timestamp = it.unsignedInt
            msgType = it.unsignedByte
            totalSegments = it.unsignedByte
            length = it.unsignedByte
            // logData takes every byte after the prefix, sized from the array rather than from the
            // length byte just read; for example, a 25-byte payload yields 15 log bytes.
            logData = it.getBytes(data!!.size - correctDataLength)
        }
    }

    final override fun packData() {
        // Sized as 10 plus the log bytes, so 5 log bytes give a 15-byte array; an existing array
        // is written over in place.
        if (data == null) data = ByteArray(correctDataLength + (logData?.size ?: 0))

        val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        ByteBufferAccess(byteBuffer).let {
            it.putUnsignedByte(header)
            it.putUnsignedByte(version)
            it.putUnsignedByte(sequence)
            it.putUnsignedInt(timestamp)
            it.putUnsignedByte(msgType)
            it.putUnsignedByte(totalSegments)
            it.putUnsignedByte(length)
            logData?.let { data -> it.putBytes(data) }
        }
    }

    override fun toString(): String {
        return "${this.javaClass.canonicalName} " +
                super.toString(" version: $version" +
                        " sequence: $sequence" +
                        " timestamp: $timestamp msgType: $msgType" +
                        " totalSegments: $totalSegments" +
                        " ${logData?.size}:'${logData?.repr()}'")
    }

    companion object {
        /**
         * Fixed prefix size: 1+1+1+4+1+1+1 bytes.
         */
        private const val correctDataLength = 10

        private const val CURRENT_HEADER = 3
        private const val CURRENT_VERSION = 1

        @JvmField val CREATOR: Parcelable.Creator<LogMsgHeaderMessage> =
            object : Parcelable.Creator<LogMsgHeaderMessage> {
                override fun createFromParcel(parcel: Parcel): LogMsgHeaderMessage = LogMsgHeaderMessage(parcel)
                override fun newArray(size: Int): Array<LogMsgHeaderMessage?> = arrayOfNulls(size) }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)

        out.writeInt(header)
        out.writeInt(version)
        out.writeInt(sequence)
        out.writeLong(timestamp)
        out.writeInt(msgType)
        out.writeInt(totalSegments)
        out.writeByteArray(logData)
    }

    override fun describeContents(): Int = 0
}
