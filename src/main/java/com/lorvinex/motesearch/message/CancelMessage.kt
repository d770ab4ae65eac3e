/*
 * Represents the mote search cancel command sent on the control port under the MS_CANCEL header.
 * The two-address constructor builds an outgoing message in the default group with no payload and
 * then packs it. The four-argument constructor parses received bytes and may throw
 * ClassNotFoundException. The parcel constructor, reached through CREATOR, restores the message
 * and packs it again.
 */
package com.lorvinex.motesearch.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.message.ActiveMessage
import com.lorvinex.motesearch.MoteSearchConst

class CancelMessage: SearchForMotesMessage {
    override val header: Int
        get() = Companion.header

    /**
     * The payload starts as null, so packData has to produce the bytes that get sent.
     */
    constructor(src: Int, dst: Int) : super(src, dst, ActiveMessage.DEFAULT_GROUP, MoteSearchConst.AMID_MS_CONTROL_PORT, null) {
        packData()
    }

    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?) : super(src, dst, group, MoteSearchConst.AMID_MS_CONTROL_PORT, data) {
        unpackData()
    }

    private constructor(parcel: Parcel) : super(parcel) {
        packData()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CancelMessage> = object:
            Parcelable.Creator<CancelMessage> {
            override fun createFromParcel(parcel: Parcel) = CancelMessage(parcel)
            override fun newArray(size: Int) = arrayOfNulls<CancelMessage?>(size)
        }
        const val header = MoteSearchConst.MS_CANCEL
    }

    override fun toString(): String {
        return "motesearch cancel " + super.toString()
    }
}
