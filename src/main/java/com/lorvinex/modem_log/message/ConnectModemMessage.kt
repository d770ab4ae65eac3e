/*
 * Fixes the header and version handed to TurnLoggingOffMessage's constructors, both for decoding
 * received bytes and for building from src and dst. It supplies its own CREATOR so that
 * unparceling yields this type through the private Parcel constructor.
 */
package com.lorvinex.modem_log.message

import android.os.Parcel
import android.os.Parcelable

open class ConnectModemMessage : TurnLoggingOffMessage {

    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?) :
            super(CURRENT_HEADER, CURRENT_VERSION, src, dst, group, data)

    constructor(src: Int, dst: Int) :
            super(CURRENT_HEADER, CURRENT_VERSION, src, dst)

    // Parcelable
    private constructor(parcel: Parcel) : super(parcel)

    companion object {
        // Passed as the header to every parent constructor call in this class.
        private const val CURRENT_HEADER = 7
        private const val CURRENT_VERSION = 1

        @JvmField val CREATOR: Parcelable.Creator<ConnectModemMessage> =
            object : Parcelable.Creator<ConnectModemMessage> {
                override fun createFromParcel(parcel: Parcel): ConnectModemMessage = ConnectModemMessage(parcel)
                override fun newArray(size: Int): Array<ConnectModemMessage?> = arrayOfNulls(size) } }
}
