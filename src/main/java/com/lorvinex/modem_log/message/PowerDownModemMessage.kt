/*
 * Defines the power-down-modem request as a TurnLoggingOffMessage with header 6 and version 1, so
 * its data is the same two bytes as the logging-off message. The class is open, but the parent's
 * packData and unpackData are final, so a subclass can change only the header and version it
 * supplies, not the layout.
 */
package com.lorvinex.modem_log.message

import android.os.Parcel
import android.os.Parcelable

/*
	Data Length = 2

	Field		|	Bytes	|	Comments
	Header		|	1		|	Message Header: 6
	Version		|	1		|	Version: 1
 */
open class PowerDownModemMessage : TurnLoggingOffMessage {

    companion object {
        private const val CURRENT_HEADER = 6
        private const val CURRENT_VERSION = 1

        @JvmField
        val CREATOR: Parcelable.Creator<PowerDownModemMessage> =
            object : Parcelable.Creator<PowerDownModemMessage> {
                override fun createFromParcel(parcel: Parcel): PowerDownModemMessage {
                    return PowerDownModemMessage(
                        parcel
                    )
                }

                override fun newArray(size: Int): Array<PowerDownModemMessage?> {
                    return arrayOfNulls(
                        size
                    )
                }
            }
    }

    /**
     * Decoding path. Header and version end up as the two data bytes, not as these constants.
     */
    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?) :
            super(
                CURRENT_HEADER,
                CURRENT_VERSION,
                src,
                dst,
                group,
                data
            )

    /**
     * Outgoing form: data becomes [0x06, 0x01].
     */
    constructor(src: Int, dst: Int) :
            super(
                CURRENT_HEADER,
                CURRENT_VERSION,
                src,
                dst
            )

    private constructor(parcel: Parcel) :
            super(parcel)
}
