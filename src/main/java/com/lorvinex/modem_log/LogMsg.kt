/*
 * Holds one modem log entry (sequence number, type code, text, millisecond timestamp and
 * completeness flag). It can render that entry as a single text line or pass it through an Android
 * Parcel. toString and typeToString turn the type code into a short marker, and entries of type
 * NONE render as empty text. writeToParcel and CREATOR must keep the same field order. equals and
 * hashCode compare the same five fields, so list diffing and parceling agree on identity.
 */
package com.lorvinex.modem_log

import android.os.Parcel
import android.os.Parcelable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class LogMsg(
    val sequence: Int = -1,
    val msgType: Int = NONE,
    var msg: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val complete: Boolean = true
) : Parcelable {

    /**
     * Complete entries render as timestamp, marker and text. Incomplete entries get an
     * [INCOMPLETE] tag between the marker and the text. A new SimpleDateFormat is built on each
     * call.
     */
    override fun toString(): String = if (msgType == NONE) ""
    else if (complete)
        String.format(
            "%s %s %s",
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(timestamp)),
            typeToString(),
            msg
        )
    else
        String.format(
            "%s %s [INCOMPLETE] %s",
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(timestamp)),
            typeToString(),
            msg
        )

    /**
     * Unlisted codes fall through to a text form, so a type of 5 renders as UNKNOWN(5) rather than
     * failing.
     */
    fun typeToString() =
        when (msgType) {
            NONE -> ""
            STATE -> "S"
            COMMAND -> ">"
            RESPONSE -> "<"
            DEBUG -> "D"
            INFO -> "I"
            WARNING -> "W"
            ERROR -> "E"
            else -> "UNKNOWN($msgType)"
        }

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LogMsg) return false

        if (sequence != other.sequence) return false
        if (msgType != other.msgType) return false
        if (msg != other.msg) return false
        if (timestamp != other.timestamp) return false
        if (complete != other.complete) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sequence.hashCode()
        result = 31 * result + msgType.hashCode()
        result = 31 * result + msg.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + complete.hashCode()
        return result
    }

    /**
     * Field order here must mirror createFromParcel exactly; the Boolean travels as an Int, either
     * 1 or 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(sequence)
        dest.writeInt(msgType)
        dest.writeString(msg)
        dest.writeLong(timestamp)
        dest.writeInt(if (complete) 1 else 0)
    }

    companion object {
        const val NONE = 0
        const val STATE = 1
        const val COMMAND = 2
        const val RESPONSE = 3
        const val DEBUG = 96
        const val INFO = 97
        const val WARNING = 98
        const val ERROR = 99

        @JvmField
        val CREATOR: Parcelable.Creator<LogMsg> = object : Parcelable.Creator<LogMsg> {
            override fun createFromParcel(parcel: Parcel): LogMsg {
                // Reads in the same order that writeToParcel wrote, and any nonzero int restores
                // complete as true.
                return LogMsg(
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readLong(),
                    parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<LogMsg?> {
                return arrayOfNulls(size)
            }
        }
    }
}
