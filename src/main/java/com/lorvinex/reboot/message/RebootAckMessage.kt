/*
 * Wraps a two-byte reboot acknowledgement payload in an ActiveMessage of type AMID_REBOOT. The
 * constructor that takes raw bytes parses them at once through unpackData, while packData writes
 * the header byte and version back into data. writeToParcel and the private Parcel constructor
 * handle version after the superclass fields, in the same order, so CREATOR can rebuild an
 * instance.
 */
package com.lorvinex.reboot.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.message.ActiveMessage
import com.lorvinex.reboot.RebootConst
import com.lorvinex.util.ByteBufferAccess
import java.nio.ByteBuffer
import java.nio.ByteOrder

class RebootAckMessage: ActiveMessage {
    override fun toString(): String {
        return "reboot ack ${super.toString("version: $version")}"
    }

    var version = 0

    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray) : super(src, dst, group, RebootConst.AMID_REBOOT, data) {
        unpackData()
    }

    @Throws(ClassNotFoundException::class)
    override fun unpackData() {
        // A missing payload, or one shorter than two bytes, is rejected before the read at offset
        // 1. Trailing bytes past the second are ignored.
        if (data == null || data!!.size < correctDataLength) {
            throw ClassNotFoundException()
        }

        val bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        // Byte 0 holds the header, so parsing skips straight to byte 1 for the version. The header
        // value itself is not checked here.
        bb.position(1)
        val bba = ByteBufferAccess(bb)
        version = bba.unsignedByte
    }

    override fun packData() {
        if (data == null) {
            data = ByteArray(correctDataLength)
        }

        val bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val bba = ByteBufferAccess(bb)
        // Layout is header at byte 0, then version at byte 1, which matches the offset that
        // unpackData reads from.
        bba.putUnsignedByte(header)
        bba.putUnsignedByte(version)
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeInt(version)
    }

    override fun describeContents(): Int {
        return 0
    }

    private constructor(parcel: Parcel): super(parcel) {
        version = parcel.readInt()
    }

    companion object {
        const val header = RebootConst.PMM_REBOOT_ACK
        const val correctDataLength = 2
        private const val CURRENT_VERSION = 1

        @JvmField
        val CREATOR = object : Parcelable.Creator<RebootAckMessage> {
            override fun newArray(size: Int) = arrayOfNulls<RebootAckMessage>(size)
            override fun createFromParcel(source: Parcel) = RebootAckMessage(source)
        }
    }
}
