/*
 * Receive-only motesearch response on the search port. Its decoding, parceling and payload layout
 * come from SearchStatsMessage, and it supplies only its header constant and a label for toString.
 */
package com.lorvinex.motesearch.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.motesearch.MoteSearchConst

class ResponseMessage : SearchStatsMessage {

    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?) : super(src, dst, group, MoteSearchConst.AMID_MS_SEARCH_PORT, data){
        // The base unpackData decides whether this data is acceptable; any ClassNotFoundException
        // it throws passes to the caller.
        unpackData()
    }

    private constructor(parcel: Parcel) : super(parcel) {
        // Repacks from the fields the base class restored, so the payload matches the parceled
        // values.
        packData()
    }

    override fun toString() = "motesearch response " + super.toString()

    override val header get() = ResponseMessage.header

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ResponseMessage> = object : Parcelable.Creator<ResponseMessage> {
            override fun createFromParcel(parcel: Parcel) = ResponseMessage(parcel)
            override fun newArray(size: Int) = arrayOfNulls<ResponseMessage>(size)
        }

        const val header = MoteSearchConst.MS_RESPONSE
    }

}
