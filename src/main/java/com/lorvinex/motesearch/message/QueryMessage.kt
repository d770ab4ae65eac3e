/*
 * Encodes and decodes the motesearch query on the search port as a 4-byte big-endian payload: the
 * header byte, the remote channel as one unsigned byte, then the remote output power as an
 * unsigned short. The object can be built locally, decoded from received data, or restored from a
 * parcel; each path ends with the fields and the payload in sync.
 */
package com.lorvinex.motesearch.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.message.ActiveMessage
import com.lorvinex.motesearch.MoteSearchConst
import com.lorvinex.util.ByteBufferAccess
import java.nio.ByteBuffer
import java.nio.ByteOrder

class QueryMessage : ActiveMessage {

    var remoteChannel = 0
    private var remoteOutputPower = 0

    /**
     * This path uses the no-argument ActiveMessage constructor and assigns type, src and dst
     * itself before packing the zeroed fields.
     */
    constructor(src: Int, dst: Int) {
        type = MoteSearchConst.AMID_MS_SEARCH_PORT
        this.src = src
        this.dst = dst
        packData()
    }

    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?) : super(src, dst, group, MoteSearchConst.AMID_MS_SEARCH_PORT, data){
        unpackData()
    }

    /**
     * The read order must match writeToParcel: base fields, then remoteChannel, then
     * remoteOutputPower.
     */
    private constructor(parcel: Parcel) : super(parcel) {
        remoteChannel = parcel.readInt()
        remoteOutputPower = parcel.readInt()
        packData()
    }

    @Throws(ClassNotFoundException::class)
    override fun unpackData() {
        // Only an exact 4-byte payload is accepted; anything else, including null, is rejected
        // with ClassNotFoundException.
        if(data == null || data!!.size != correctDataLength) throw ClassNotFoundException()
        // skip the header byte
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).position(1) as ByteBuffer
        val byteBufferAccess = ByteBufferAccess(buffer)
        byteBufferAccess.unsignedByte.let{ remoteChannel = it }
        byteBufferAccess.unsignedShort.let{ remoteOutputPower = it }
    }

    override fun packData() {
        // An existing array is reused, so packing overwrites the current payload in place; for
        // example, channel 11 and power 3 give bytes header, 0x0B, 0x00, 0x03.
        if(data == null) data = ByteArray(correctDataLength)
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        ByteBufferAccess(buffer)
                .putUnsignedByte(header)
                .putUnsignedByte(remoteChannel)
                .putUnsignedShort(remoteOutputPower)
    }

    override fun toString() = "motesearch query " + super.toString("remoteChannel: " + remoteChannel + " remoteOutputPower: " + remoteOutputPower)

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeInt(remoteChannel)
        out.writeInt(remoteOutputPower)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<QueryMessage> = object : Parcelable.Creator<QueryMessage> {
            override fun createFromParcel(parcel: Parcel) = QueryMessage(parcel)
            override fun newArray(size: Int) = arrayOfNulls<QueryMessage>(size)
        }

        const val header = MoteSearchConst.MS_QUERY
        const val correctDataLength = 4
    }
}
