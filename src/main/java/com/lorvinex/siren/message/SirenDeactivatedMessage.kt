/*
 * Reply to a deactivation, decoded by SirenAck from a received two-byte payload; the deactivated
 * header and version constants are passed in but then replaced by the decoded bytes.
 */
package com.lorvinex.siren.message

import android.os.Parcel
import android.os.Parcelable

import com.lorvinex.siren.SirenConst

class SirenDeactivatedMessage : SirenAck {
    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?) :
            super(header, CURRENT_VERSION, src, dst, group, data)

    private constructor(parcel: Parcel) : super(parcel)

    companion object {
        // Passed to SirenAck; it is not checked against the received header byte.
        private const val header = SirenConst.PNB_SIREN_DEACTIVATED
        private const val CURRENT_VERSION = SirenConst.SIREN_DEACTIVATED_VERSION_1

        // Rebuilds instances via the private constructor.
        @JvmField
        val CREATOR = object : Parcelable.Creator<SirenDeactivatedMessage> {
            override fun createFromParcel(parcel: Parcel): SirenDeactivatedMessage {
                return SirenDeactivatedMessage(parcel)
            }

            override fun newArray(size: Int): Array<SirenDeactivatedMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
