/*
 * Represents a channel-set reply on the control port under the MS_CHANNEL_SET header, holding a
 * two-byte payload whose second byte is the channel. Building it from received bytes runs
 * unpackData, which rejects a null payload or one of the wrong length. Building it from a parcel
 * restores the channel and then rebuilds the bytes.
 */
package com.lorvinex.motesearch.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.motesearch.MoteSearchConst

class ChannelSetMessage : ControlMoteMessage {
    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?) : super(src, dst, group, MoteSearchConst.AMID_MS_CONTROL_PORT, data) {
        unpackData()
    }

    private constructor(parcel: Parcel) : super(parcel) {
        // Writes the header and channel back into data, allocating two bytes if the parcel left
        // data null.
        packData()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ChannelSetMessage> = object :
            Parcelable.Creator<ChannelSetMessage> {
            override fun createFromParcel(parcel: Parcel) = ChannelSetMessage(parcel)
            override fun newArray(size: Int) = arrayOfNulls<ChannelSetMessage?>(size)
        }
        const val header = MoteSearchConst.MS_CHANNEL_SET
    }

    override fun toString(): String {
        return "motesearch channel set " + super.toString()
    }

    override val header: Int
        get() = Companion.header
}
