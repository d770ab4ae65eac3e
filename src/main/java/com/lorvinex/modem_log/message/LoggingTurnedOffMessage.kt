/*
 * Defines the logging-turned-off message: a TurnLoggingOffMessage with header fixed at 32 and
 * version at 1. It reuses the parent's two-byte layout, its parcel handling and its final pack and
 * unpack logic without change.
 */
package com.lorvinex.modem_log.message

import android.os.Parcel
import android.os.Parcelable

/*
	Logging Turned Off Message (Header = 32, Version = 1, Data Length = 2)

	Field		|	Bytes	|	Comments
	Header		|	1		|	Message Header: 32
	Version		|	1		|	Version: 1
 */
class LoggingTurnedOffMessage : TurnLoggingOffMessage {
    companion object {
        private const val CURRENT_HEADER = 32
        private const val CURRENT_VERSION = 1

        @JvmField
        val CREATOR: Parcelable.Creator<LoggingTurnedOffMessage> =
            object : Parcelable.Creator<LoggingTurnedOffMessage> {
                override fun createFromParcel(parcel: Parcel): LoggingTurnedOffMessage {
                    return LoggingTurnedOffMessage(
                        parcel
                    )
                }

                override fun newArray(size: Int): Array<LoggingTurnedOffMessage?> {
                    return arrayOfNulls(
                        size
                    )
                }
            }
    }

    /**
     * Decoding path. The parent's unpackData replaces header and version with the two bytes
     * actually in data. It throws ClassNotFoundException unless data is exactly 2 bytes long.
     */
    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?) : super(
        CURRENT_HEADER,
        CURRENT_VERSION,
        src,
        dst,
        group,
        data
    )

    /**
     * Outgoing form: packData writes header 32 and version 1, so data becomes [0x20, 0x01].
     */
    constructor(src: Int, dst: Int) : super(CURRENT_HEADER, CURRENT_VERSION, src, dst)
    private constructor(parcel: Parcel) : super(parcel)
}
