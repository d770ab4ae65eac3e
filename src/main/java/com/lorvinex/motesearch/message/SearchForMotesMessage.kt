/*
 * Shared base for motesearch control messages; its subclass supplies the header byte. It maps six
 * integer fields to a fixed 12-byte big-endian payload. The layout is: header at 0,
 * initiatorOutputPower at 1–2, remoteOutputPower at 3–4, period at 5–6, count at 7–8, channel at
 * 9, address at 10–11. packData writes fields into data, unpackData reads them back, and the
 * parcel methods carry the same six fields as plain ints after the ActiveMessage state.
 */
package com.lorvinex.motesearch.message

import android.os.Parcel
import com.lorvinex.message.ActiveMessage
import com.lorvinex.util.ByteBufferAccess
import com.lorvinex.util.toHexString
import java.nio.ByteBuffer
import java.nio.ByteOrder

abstract class SearchForMotesMessage : ActiveMessage {

    var initiatorOutputPower = 0
    var remoteOutputPower = 0

    var period = 0
    var count = 0
    var channel = 0
    var address = 0

    /**
     * The subclass header is read once, on first packData, and then cached.
     */
    private val headerValue by lazy{ header }

    constructor(src: Int, dst: Int, group: Int, type: Int, data: ByteArray?) : super(src, dst, group, type, data)
    /**
     * The read order must mirror writeToParcel exactly, or the fields are restored shifted.
     */
    constructor(parcel: Parcel) : super(parcel) {
        initiatorOutputPower = parcel.readInt()
        remoteOutputPower = parcel.readInt()
        period = parcel.readInt()
        count = parcel.readInt()
        channel = parcel.readInt()
        address = parcel.readInt()
    }

    @Throws(ClassNotFoundException::class)
    override fun unpackData() {
        // A null payload or one not exactly 12 bytes long is rejected with ClassNotFoundException.
        if(data == null || data!!.size != correctDataLength) throw ClassNotFoundException()
        // skip the header byte
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).position(1) as ByteBuffer
        val byteBufferAccess = ByteBufferAccess(buffer)
        byteBufferAccess.unsignedShort.let{ initiatorOutputPower = it }
        byteBufferAccess.unsignedShort.let{ remoteOutputPower = it }
        byteBufferAccess.unsignedShort.let{ period = it }
        byteBufferAccess.unsignedShort.let{ count = it }
        byteBufferAccess.unsignedByte.let{ channel = it }
        byteBufferAccess.unsignedShort.let{ address = it }
    }

    override fun packData() {
        // An existing payload array is overwritten in place rather than replaced.
        if(data == null) data = ByteArray(correctDataLength)
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val byteBufferAccess = ByteBufferAccess(buffer)
        byteBufferAccess.putUnsignedByte(headerValue)
        byteBufferAccess.putUnsignedShort(initiatorOutputPower)
        byteBufferAccess.putUnsignedShort(remoteOutputPower)
        byteBufferAccess.putUnsignedShort(period)
        byteBufferAccess.putUnsignedShort(count)
        byteBufferAccess.putUnsignedByte(channel)
        // For example, address 0xffff ends the payload with bytes 0xFF 0xFF at offsets 10 and 11.
        byteBufferAccess.putUnsignedShort(address)
    }

    override fun toString() =  super.toString(
                    "channel: " + channel +
                    " count: " + count +
                    " period: " + period +
                    " address: " + address.toHexString()
            )
    /**
     * Subclasses return their companion constant, which packData writes as byte 0.
     */
    abstract val header: Int

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeInt(initiatorOutputPower)
        out.writeInt(remoteOutputPower)
        out.writeInt(period)
        out.writeInt(count)
        out.writeInt(channel)
        out.writeInt(address)
    }

    override fun describeContents() = 0

    companion object{
        const val correctDataLength = 12
    }
}
