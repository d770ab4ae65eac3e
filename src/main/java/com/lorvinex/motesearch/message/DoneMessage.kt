/*
 * Represents the completion notice of a mote search on the control port, recognised by the MS_DONE
 * header. It is built either from received bytes, where unpackData may throw
 * ClassNotFoundException, or from a parcel through CREATOR. In the parcel case packData then
 * rebuilds the payload.
 */
package com.lorvinex.motesearch.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.motesearch.MoteSearchConst

class DoneMessage: SearchForMotesMessage {
    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?) : super(src, dst, group, MoteSearchConst.AMID_MS_CONTROL_PORT, data) {
        unpackData()
    }

    private constructor(parcel: Parcel) : super(parcel) {
        packData()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DoneMessage> = object: Parcelable.Creator<DoneMessage> {
            override fun createFromParcel(parcel: Parcel) = DoneMessage(parcel)
            override fun newArray(size: Int) = arrayOfNulls<DoneMessage?>(size)
        }
        const val header = MoteSearchConst.MS_DONE
    }

    override val header: Int
        get() = Companion.header

    override fun toString(): String {
        return "motesearch done " + super.toString()
    }
}
