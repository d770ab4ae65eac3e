/*
 * Models the two-byte reboot request payload carried in an ActiveMessage of type AMID_REBOOT. The
 * (src, dst) constructor builds an outgoing message stamped with CURRENT_VERSION and packs it
 * immediately. The four-argument constructor parses received bytes through unpackData instead.
 * Parcel support appends version after the superclass fields.
 */
package com.lorvinex.reboot.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.message.ActiveMessage
import com.lorvinex.reboot.RebootConst
import com.lorvinex.util.ByteBufferAccess
import java.nio.ByteBuffer
import java.nio.ByteOrder

class RebootMessage: ActiveMessage {
    override fun toString(): String {
        return "reboot ${super.toString("version: $version")}"
    }

    var version = 0

    constructor(src: Int, dst: Int): super() {
        type = RebootConst.AMID_REBOOT
        this.src = src
        this.dst = dst
        // version must be set before packData runs, because packData copies it into byte 1. For
        // example, CURRENT_VERSION 1 yields data of [header, 1].
        version = CURRENT_VERSION
        packData()
    }

    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray) : super(src, dst, group, RebootConst.AMID_REBOOT, data) {
        unpackData()
    }

    @Throws(ClassNotFoundException::class)
    override fun unpackData() {
        if (data == null || data!!.size < correctDataLength) {
            throw ClassNotFoundException()
        }

        val bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        bb.position(1)
        val bba = ByteBufferAccess(bb)
        version = bba.unsignedByte
    }

    override fun packData() {
        // An existing buffer is reused as it is, and only its first two bytes are overwritten. A
        // new buffer is sized to correctDataLength.
        if (data == null) {
            data = ByteArray(correctDataLength)
        }

        val bb = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val bba = ByteBufferAccess(bb)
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
        // Reads version after the superclass fields, matching the order in which writeToParcel
        // writes them.
        version = parcel.readInt()
    }

    companion object {
        const val header = RebootConst.PMM_REBOOT
        const val correctDataLength = 2
        private const val CURRENT_VERSION = 1

        @JvmField
        val CREATOR = object : Parcelable.Creator<RebootMessage> {
            override fun newArray(size: Int) = arrayOfNulls<RebootMessage>(size)
            override fun createFromParcel(source: Parcel) = RebootMessage(source)
        }
    }
}
