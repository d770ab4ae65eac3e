/*
 * Encodes and decodes the turn-logging-on message. Its six-byte big-endian payload is a header
 * byte, a version byte and a four-byte duration, carried in ActiveMessage's data under type
 * AMID_MODEM_LOGGING. The local constructors fill the fields and then call packData. The
 * received-data constructor lets ActiveMessage hold data and calls unpackData to derive all three
 * fields. The parcel constructor restores the fields and then repacks. packData and unpackData are
 * final, so subclasses vary only the header and version.
 */
package com.lorvinex.modem_log.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.message.ActiveMessage
import com.lorvinex.modem_log.ModemLogConst
import com.lorvinex.util.ByteBufferAccess
import java.nio.ByteBuffer
import java.nio.ByteOrder

/*
	Turn Logging On Message

	Field		|	Bytes	|	Comments
	Header		|	1		|	Header
	Version		|	1		|	Version: 1
	Duration	|	4		|	Logging duration
 */
open class TurnLoggingOnMessage : ActiveMessage {

    private var header = 0
    private var version = 0
    /**
     * Duration is public and mutable. A change reaches data only on the next packData call.
     */
    var duration = 0L

    companion object {
        private const val CURRENT_HEADER = 1
        private const val CURRENT_VERSION = 1
        /**
         * Two bytes for header and version plus four for duration.
         */
        private const val correctDataLength = 6

        @JvmField
        val CREATOR: Parcelable.Creator<TurnLoggingOnMessage> =
            object : Parcelable.Creator<TurnLoggingOnMessage> {
                override fun createFromParcel(parcel: Parcel): TurnLoggingOnMessage {
                    return TurnLoggingOnMessage(
                        parcel
                    )
                }

                override fun newArray(size: Int): Array<TurnLoggingOnMessage?> {
                    return arrayOfNulls(
                        size
                    )
                }
            }
    }

    /**
     * All fields are assigned before packData so that the packed bytes reflect them.
     */
    constructor(header: Int, version: Int, src: Int, dst: Int, duration: Long) {
        this.type = ModemLogConst.AMID_MODEM_LOGGING
        this.src = src
        this.dst = dst
        this.header = header
        this.version = version
        this.duration = duration
        packData()
    }

    constructor(src: Int, dst: Int, duration: Long) {
        this.type = ModemLogConst.AMID_MODEM_LOGGING
        this.src = src
        this.dst = dst
        this.header = CURRENT_HEADER
        this.version = CURRENT_VERSION
        this.duration = duration
        packData()
    }


    /**
     * The header and version arguments are overwritten by unpackData, which also reads duration
     * from the last four bytes.
     */
    @Throws(ClassNotFoundException::class)
    constructor(
        header: Int,
        version: Int,
        src: Int,
        dst: Int,
        group: Int,
        data: ByteArray?
    ) : super(
        src, dst,
        group, ModemLogConst.AMID_MODEM_LOGGING, data
    ) {
        this.header = header
        this.version = version
        unpackData()
    }

    /**
     * The read order must mirror writeToParcel. Duration travels here as a full Long, and packData
     * then re-encodes it into its four-byte slot.
     */
    constructor(parcel: Parcel) :
            super(parcel) {
        header = parcel.readInt()
        version = parcel.readInt()
        duration = parcel.readLong()
        packData()
    }


    @Throws(ClassNotFoundException::class)
    final override fun unpackData() {
        // Only exactly 6 bytes are accepted, so a 2-byte logging-off payload fails here with
        // ClassNotFoundException.
        if (data == null || data!!.size != correctDataLength) {
            throw ClassNotFoundException()
        }

        val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val byteBufferAccess = ByteBufferAccess(byteBuffer)
        header = byteBufferAccess.unsignedByte
        version = byteBufferAccess.unsignedByte
        // Duration occupies bytes 2 to 5 and is read through unsignedInt into a Long.
        duration = byteBufferAccess.unsignedInt
    }

    final override fun packData() {

        // An existing array is reused in place. Header and version fill bytes 0 and 1, and
        // duration fills bytes 2 to 5.
        if (data == null) {
            data = ByteArray(correctDataLength)
        }

        val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val byteBufferAccess = ByteBufferAccess(byteBuffer)
        byteBufferAccess.putUnsignedByte(header)
        byteBufferAccess.putUnsignedByte(version)
        byteBufferAccess.putUnsignedInt(duration)
    }

    override fun toString(): String {
        // Passes both version and duration to ActiveMessage's toString, prefixed with the runtime
        // class name.
        return javaClass.canonicalName + " " +
                super.toString(" version: $version duration: $duration")
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Header, version and then duration are written after ActiveMessage's fields, in the order
        // the parcel constructor reads them.
        super.writeToParcel(out, flags)
        out.writeInt(header)
        out.writeInt(version)
        out.writeLong(duration)
    }

    override fun describeContents(): Int {
        return 0
    }
}
