/*
 * Converts a three-byte handheld mode state message (header, version, enabled flag) to and from
 * its fields. It unpacks on construction from bytes and repacks after restoration from a Parcel,
 * so the byte array and the fields agree either way.
 */
package com.lorvinex.alarm.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.alarm.AlarmConst
import com.lorvinex.message.ActiveMessage
import com.lorvinex.util.ByteBufferAccess
import java.nio.ByteBuffer
import java.nio.ByteOrder

class HandheldModeStateMessage : ActiveMessage {
    var version: Short = 0
    var handheldModeEnabled = false

    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?) : super(src, dst, group, AlarmConst.AMID_HANDHELD_MODE, data) {
        unpackData()
    }

    @Throws(ClassNotFoundException::class)
    override fun unpackData() {
        // Null data or any length other than 3 throws ClassNotFoundException.
        if (data?.size != correctDataLength) throw ClassNotFoundException();

        val access = ByteBufferAccess(
            ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN).apply { position(1) }
        )

        // An unsigned byte value of 0..255 fits in a Short without turning negative.
        version = access.unsignedByte.toShort()
        // Any nonzero byte counts as enabled. Since packData writes only 1 or 0, a received 2
        // comes back as 1 after repacking.
        handheldModeEnabled = access.unsignedByte != 0
    }

    override fun packData() {
        if (data == null) data = ByteArray(correctDataLength)

        val access = ByteBufferAccess(
            ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        )

        // Bytes are written from offset 0 in the same order unpackData reads them, header first.
        access.putUnsignedByte(header)
        access.putUnsignedByte(version)
        access.putUnsignedByte(if (handheldModeEnabled) 1 else 0)
    }

    override fun toString(): String {
        return "handheld mode state " + super.toString("handheld_mode_enabled: $handheldModeEnabled (version: $version)")
    }

    /**
     * Reads version and flag in the order writeToParcel writes them, with the flag as an int 1 or
     * 0, then packData regenerates the three bytes.
     */
    private constructor(parcel: Parcel) : super(parcel) {
        version = parcel.readInt().toShort()
        handheldModeEnabled = parcel.readInt() != 0
        packData()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeInt(version.toInt())
        out.writeInt(if (handheldModeEnabled) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val correctDataLength = 3
        const val header = AlarmConst.PMM_HM_STATE

        @JvmField
        val CREATOR: Parcelable.Creator<HandheldModeStateMessage> =
            object : Parcelable.Creator<HandheldModeStateMessage> {
                override fun createFromParcel(parcel: Parcel): HandheldModeStateMessage {
                    return HandheldModeStateMessage(parcel)
                }

                override fun newArray(size: Int): Array<HandheldModeStateMessage?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
