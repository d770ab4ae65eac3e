/*
 * Specializes AckMessage by passing its own header and version constants into AckMessage's
 * explicit-header constructors, so both the byte-array and field-based paths reuse AckMessage's
 * packing and size check. The private Parcel constructor is reached only through CREATOR, which
 * returns this subclass type.
 */
package com.lorvinex.modem_log.message

import android.os.Parcel
import android.os.Parcelable

class ConnectModemAckMessage : AckMessage {

    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?)
            : super(CURRENT_HEADER, CURRENT_VERSION, src, dst, group, data)

    constructor(src: Int, dst: Int, accepted: Boolean)
            : super(CURRENT_HEADER, CURRENT_VERSION, src, dst, accepted)

    // Parcelable
    private constructor(parcel: Parcel) : super(parcel)

    companion object {
        // Same values as AckMessage's own defaults.
        private const val CURRENT_HEADER = 112
        private const val CURRENT_VERSION = 1

        @JvmField val CREATOR: Parcelable.Creator<ConnectModemAckMessage> =
            object : Parcelable.Creator<ConnectModemAckMessage> {
                override fun createFromParcel(parcel: Parcel): ConnectModemAckMessage = ConnectModemAckMessage(parcel)
                override fun newArray(size: Int): Array<ConnectModemAckMessage?> = arrayOfNulls(size) }
    }
}
