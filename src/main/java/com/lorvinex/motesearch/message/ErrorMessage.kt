/*
 * Represents an error reply for a failed channel set on the control port under the MS_ERROR
 * header, carrying the two-byte header-and-channel payload. Received bytes are checked and parsed
 * by unpackData. A parcel restores the channel, after which packData rebuilds the bytes.
 */
package com.lorvinex.motesearch.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.motesearch.MoteSearchConst

class ErrorMessage : ControlMoteMessage {

    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?) : super(src, dst, group, MoteSearchConst.AMID_MS_CONTROL_PORT, data) {
        unpackData()
    }

    private constructor(parcel: Parcel) : super(parcel) {
        packData()
    }

    companion object {
        const val header = MoteSearchConst.MS_ERROR

        @JvmField
        val CREATOR: Parcelable.Creator<ErrorMessage> = object: Parcelable.Creator<ErrorMessage> {
            override fun createFromParcel(parcel: Parcel) = ErrorMessage(parcel)
            override fun newArray(size: Int) = arrayOfNulls<ErrorMessage?>(size)
        }
    }

    override fun toString(): String {
        return "motesearch set channel error " + super.toString()
    }

    override val header: Int
        get() = Companion.header
}
