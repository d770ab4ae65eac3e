/*
 * Reply to an activation, decoded by SirenAck from a received two-byte payload, with the activated
 * header and version 1 passed in. Parceling reuses SirenAck's layout, and CREATOR rebuilds
 * instances through the private constructor.
 */
package com.lorvinex.siren.message

import android.os.Parcel
import android.os.Parcelable

import com.lorvinex.siren.SirenConst

class SirenActivatedMessage : SirenAck {
    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?) :
            super(header, CURRENT_VERSION, src, dst, group, data)

    private constructor(parcel: Parcel) : super(parcel)

    companion object {
        // Header (указатель и/или версия класса)
        private const val header = SirenConst.PNB_SIREN_ACTIVATED
        private const val CURRENT_VERSION = SirenConst.SIREN_ACTIVATED_VERSION_1

        @JvmField
        val CREATOR = object : Parcelable.Creator<SirenActivatedMessage> {
            override fun createFromParcel(parcel: Parcel): SirenActivatedMessage {
                return SirenActivatedMessage(parcel)
            }

            override fun newArray(size: Int): Array<SirenActivatedMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
