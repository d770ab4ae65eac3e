/*
 * Encodes and decodes the turn-logging-off message. Its payload is two big-endian bytes, header
 * then version, held in ActiveMessage's data under type AMID_MODEM_LOGGING. The local constructors
 * set the fields and then call packData to build data. The received-data constructor passes data
 * to ActiveMessage and calls unpackData to fill the fields. The parcel constructor restores the
 * fields and then repacks.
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
	Turn Logging Off Message

	Field		|	Bytes	|	Comments
	Header		|	1		|	Message Header
	Version		|	1		|	Version
 */
open class TurnLoggingOffMessage : ActiveMessage {

    /**
     * These fields are kept as Int but stored in data as single unsigned bytes.
     */
    private var header = 0
    private var version = 0

    companion object {
        private const val CURRENT_HEADER = 2
        private const val CURRENT_VERSION = 1
        /**
         * The exact payload size that unpackData demands and that packData allocates.
         */
        private const val correctDataLength = 2

        @JvmField
        val CREATOR: Parcelable.Creator<TurnLoggingOffMessage> =
            object : Parcelable.Creator<TurnLoggingOffMessage> {
                override fun createFromParcel(parcel: Parcel): TurnLoggingOffMessage {
                    return TurnLoggingOffMessage(
                        parcel
                    )
                }

                override fun newArray(size: Int): Array<TurnLoggingOffMessage?> {
                    return arrayOfNulls(
                        size
                    )
                }
            }
    }

    /**
     * packData must run after header and version are assigned, otherwise zeros would be packed.
     */
    constructor(header: Int, version: Int, src: Int, dst: Int) {
        this.type = ModemLogConst.AMID_MODEM_LOGGING
        this.src = src
        this.dst = dst
        this.header = header
        this.version = version
        packData()
    }

    constructor(src: Int, dst: Int) {
        this.type = ModemLogConst.AMID_MODEM_LOGGING
        this.src = src
        this.dst = dst
        this.header = CURRENT_HEADER
        this.version = CURRENT_VERSION
        packData()
    }

    /**
     * The header and version arguments are assigned here, then unpackData replaces them with the
     * decoded bytes.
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
     * Reads header and then version after ActiveMessage's own fields, in the same order that
     * writeToParcel writes them.
     */
    constructor(parcel: Parcel) :
            super(parcel) {
        header = parcel.readInt()
        version = parcel.readInt()
        packData()
    }

    @Throws(ClassNotFoundException::class)
    final override fun unpackData() {
        // Null data or data of the wrong size, for example a 6-byte logging-on payload, is
        // rejected with ClassNotFoundException.
        if (data == null || data!!.size != correctDataLength) {
            throw ClassNotFoundException()
        }

        // Reads the two bytes in order: data [0x20, 0x01] gives header 32 and version 1.
        val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        var byteBufferAccess = ByteBufferAccess(byteBuffer)
        header = byteBufferAccess.unsignedByte
        version = byteBufferAccess.unsignedByte
    }

    final override fun packData() {

        // An existing data array is reused and its first two bytes are overwritten. A fresh array
        // is allocated only when data is null. Header 2 and version 1 give [0x02, 0x01].
        if (data == null) {
            data = ByteArray(correctDataLength)
        }

        val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        var byteBufferAccess = ByteBufferAccess(byteBuffer)
        byteBufferAccess.putUnsignedByte(header)
        byteBufferAccess.putUnsignedByte(version)
    }

    override fun toString(): String {
        // Uses the runtime class's canonicalName, so each subclass prints its own name.
        return javaClass.canonicalName + " " +
                super.toString(" version: $version")
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The write order must match the parcel constructor's read order: ActiveMessage's fields,
        // then header, then version.
        super.writeToParcel(out, flags)
        out.writeInt(header)
        out.writeInt(version)
    }

    override fun describeContents(): Int {
        return 0
    }
}
