/*
 * Outgoing deactivation request; unlike the replies, it is built from addresses alone, and
 * SirenAck encodes the deactivate header and version 1 into a fresh two-byte payload without a
 * group.
 */
package com.lorvinex.siren.message

import android.os.Parcel
import android.os.Parcelable

import com.lorvinex.siren.SirenConst

class SirenDeactivateMessage : SirenAck {
    /**
     * Encodes header 56, then version 1, as the payload bytes.
     */
    constructor(src: Int, dst: Int) :
            super(header, CURRENT_VERSION, src, dst)

    private constructor(parcel: Parcel) : super(parcel)

    companion object {
        // Header (указатель и/или версия класса)
        private const val header = SirenConst.PBN_SIREN_DEACTIVATE
        private const val CURRENT_VERSION = SirenConst.SIREN_DEACTIVATE_VERSION_1

        @JvmField
        val CREATOR = object : Parcelable.Creator<SirenDeactivateMessage> {
            override fun createFromParcel(parcel: Parcel): SirenDeactivateMessage {
                return SirenDeactivateMessage(parcel)
            }

            override fun newArray(size: Int): Array<SirenDeactivateMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
