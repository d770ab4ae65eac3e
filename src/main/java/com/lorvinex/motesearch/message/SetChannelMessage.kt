/*
 * Builds the motesearch set-channel control message on the control port. One constructor stores a
 * given channel and packs it. Another decodes a received payload. Parcel restoration repacks after
 * the superclass has restored its state.
 */
package com.lorvinex.motesearch.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.message.ActiveMessage
import com.lorvinex.motesearch.MoteSearchConst

class SetChannelMessage : ControlMoteMessage {

    constructor(src: Int, dst: Int, channel: Int) : super(src, dst, ActiveMessage.DEFAULT_GROUP, MoteSearchConst.AMID_MS_CONTROL_PORT, null) {
        this.channel = channel
        // packData runs after the channel is assigned, so the payload carries it.
        packData()
    }

    /**
     * Declared to pass on ClassNotFoundException from unpackData, so callers must handle a
     * rejected payload.
     */
    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?) : super(src, dst, group, MoteSearchConst.AMID_MS_CONTROL_PORT, data) {
        unpackData()
    }

    /**
     * Reached only through CREATOR.
     */
    private constructor(`in`: Parcel) : super(`in`) {
        packData()
    }

    override fun toString(): String {
        return "motesearch set channel " + super.toString()
    }

    override val header: Int
        get() = 21

    companion object {
        const val header = MoteSearchConst.MS_SET_CHANNEL

        @JvmField
        val CREATOR: Parcelable.Creator<SetChannelMessage> = object : Parcelable.Creator<SetChannelMessage> {

            override fun createFromParcel(`in`: Parcel): SetChannelMessage {
                return SetChannelMessage(`in`)
            }

            override fun newArray(size: Int): Array<SetChannelMessage?> {
                return arrayOfNulls(size)
            }

        }
    }
}
