/*
 * Base class for control-port messages whose payload is exactly two bytes: a header byte naming
 * the message kind, followed by an unsigned channel byte. Each subclass supplies the header and
 * calls unpackData or packData from its constructors. unpackData checks the length and reads the
 * channel. packData writes the header and channel, allocating the array if it is missing. Parcels
 * carry the channel after the ActiveMessage fields.
 */
package com.lorvinex.motesearch.message

import android.os.Parcel
import com.lorvinex.message.ActiveMessage
import com.lorvinex.util.ByteBufferAccess
import java.nio.ByteBuffer
import java.nio.ByteOrder

abstract class ControlMoteMessage: ActiveMessage {

    abstract val header: Int
    /**
     * Reads the subclass's header only when packData first needs it, then reuses that value.
     */
    private val _header by lazy { header }
    var channel = 0

    constructor(src: Int, dst: Int, group: Int, type: Int, data: ByteArray?) :
            super(src, dst, group, type, data)

    constructor(parcel: Parcel): super(parcel) {
        channel = parcel.readInt()
    }

    @Throws(ClassNotFoundException::class)
    override fun unpackData() {
        // A null payload or one of any length but two, for example three bytes, is rejected.
        if (data == null || data.size != correctDataLength)
            throw ClassNotFoundException()

        val buffer = ByteBuffer.wrap(data)
            .order(ByteOrder.BIG_ENDIAN)
            .position(1) as ByteBuffer
        channel = ByteBufferAccess(buffer).unsignedByte
    }

    override fun packData() {
        if (data == null)
            data = ByteArray(correctDataLength)

        val buffer = ByteBuffer.wrap(data)
            .order(ByteOrder.BIG_ENDIAN)

        ByteBufferAccess(buffer)
            .putUnsignedByte(_header)
            .putUnsignedByte(channel)
    }

    override fun toString(): String {
        return super.toString("channel $channel")
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        // This must follow super so the order matches the parcel constructor, which reads the
        // channel last.
        out.writeInt(channel)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val correctDataLength = 2
    }
}
