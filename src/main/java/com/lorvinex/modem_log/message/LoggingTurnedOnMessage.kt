/*
 * Defines the logging-turned-on message: a TurnLoggingOnMessage that sets header 16 and version 1.
 * It inherits the parent's six-byte layout of header, version and duration, along with parceling
 * and the final pack and unpack logic.
 */
package com.lorvinex.modem_log.message

import android.os.Parcel
import android.os.Parcelable

/*
	Logging Turned On Message (Header = 16, Version = 1, Data Length = 6)

	Field		|	Bytes	|	Comments
	Header		|	1		|	Header: 16
	Version		|	1		|	Version: 1
	Duration	|	4		|	Logging duration
 */
class LoggingTurnedOnMessage : TurnLoggingOnMessage {
    companion object {
        private const val CURRENT_HEADER = 16
        private const val CURRENT_VERSION = 1

        @JvmField
        val CREATOR: Parcelable.Creator<LoggingTurnedOnMessage> =
            object : Parcelable.Creator<LoggingTurnedOnMessage> {
                override fun createFromParcel(parcel: Parcel): LoggingTurnedOnMessage {
                    return LoggingTurnedOnMessage(
                        parcel
                    )
                }

                override fun newArray(size: Int): Array<LoggingTurnedOnMessage?> {
                    return arrayOfNulls(
                        size
                    )
                }
            }
    }

    /**
     * Decoding path. The parent requires exactly 6 bytes of data, otherwise it throws
     * ClassNotFoundException. It then overwrites header 16 and version 1 with the bytes it
     * decodes.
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
     * Outgoing form: 0x10 goes in byte 0, version 1 in byte 1, and duration in the last four
     * bytes.
     */
    constructor(src: Int, dst: Int, duration: Long) :
            super(
                CURRENT_HEADER,
                CURRENT_VERSION,
                src,
                dst,
                duration
            )

    /**
     * Restores the parent's fields from a parcel. It is reached only through CREATOR.
     */
    private constructor(parcel: Parcel) :
            super(parcel)
}
