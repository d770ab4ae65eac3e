/*
 * Defines the power-down-modem acknowledgement: an AckMessage subclass that passes header 96 and
 * version 1 to each parent constructor that takes them. Its own CREATOR lets a parcel rebuild this
 * exact type rather than the parent type.
 */
package com.lorvinex.modem_log.message

import android.os.Parcel
import android.os.Parcelable

/*
	Field		|	Bytes	|	Comments
	Header		|	1		|	Header: 0x60
	Version		|	1		|	Version: 1
	State		|	1		|	Accepted flag
 */
class PowerDownModemAckMessage : AckMessage {

    companion object {
        /**
         * The decimal value 96 is the 0x60 listed in the field table.
         */
        private const val CURRENT_HEADER = 96
        private const val CURRENT_VERSION = 1

        @JvmField
        val CREATOR: Parcelable.Creator<PowerDownModemAckMessage> =
            object : Parcelable.Creator<PowerDownModemAckMessage> {
                override fun createFromParcel(parcel: Parcel): PowerDownModemAckMessage {
                    return PowerDownModemAckMessage(
                        parcel
                    )
                }

                override fun newArray(size: Int): Array<PowerDownModemAckMessage?> {
                    return arrayOfNulls(
                        size
                    )
                }
            }
    }

    /**
     * Builds the acknowledgement from received bytes through the parent's decoding constructor,
     * which is declared able to throw ClassNotFoundException.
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
     * Builds an outgoing acknowledgement. The accepted argument is the flag that the table places
     * in the one-byte State field.
     */
    constructor(src: Int, dst: Int, accepted: Boolean) :
            super(
                CURRENT_HEADER,
                CURRENT_VERSION,
                src,
                dst,
                accepted
            )

    private constructor(parcel: Parcel) :
            super(parcel)
}
