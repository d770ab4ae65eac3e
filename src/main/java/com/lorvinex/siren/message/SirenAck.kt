/*
 * Base for the two-byte siren requests and replies, whose payload is a header byte followed by a
 * version byte, both unsigned and big-endian. One constructor decodes received data and rejects
 * any other length, the other builds an outgoing message and encodes its fields, and the Parcel
 * constructor restores the fields and then re-encodes them. Subclasses supply the header and
 * version constants.
 */
package com.lorvinex.siren.message

import android.os.Parcel

import com.lorvinex.message.ActiveMessage
import com.lorvinex.siren.SirenConst
import com.lorvinex.util.ByteBufferAccess

import java.nio.ByteBuffer
import java.nio.ByteOrder

open class SirenAck: ActiveMessage {
    @Throws(ClassNotFoundException::class)
    constructor(header: Int, version: Int, src: Int, dst: Int, group: Int, data: ByteArray?) :
            super(src, dst, group, SirenConst.AMID_SIREN, data) {
        this.header = header
        this.version = version
        // The header and version just set are replaced by the decoded bytes; a payload that is
        // null or not exactly two bytes long throws ClassNotFoundException, and no object is
        // created.
        unpackData()
    }

    constructor(header: Int, version: Int, src: Int, dst: Int) {
        this.header = header
        this.version = version
        type = SirenConst.AMID_SIREN
        this.src = src
        this.dst = dst
        packData()
    }

    private var header = 0
    private var version = 0

    @Throws(ClassNotFoundException::class)
    final override fun unpackData() {
        if (data == null || data?.size != correctDataLength) {
            throw ClassNotFoundException()
        }

        val buf = ByteBuffer.wrap(data!!)

        // Данные (data) имеют big endian порядок!
        buf.order(ByteOrder.BIG_ENDIAN)
        val bba = ByteBufferAccess(buf)

        header = bba.unsignedByte
        version = bba.unsignedByte
    }

    final override fun packData() {
        if (data == null) {
            data = ByteArray(correctDataLength)
        }

        val buf = ByteBuffer.wrap(data!!)

        // По умолчанию Java - big endian
        buf.order(ByteOrder.BIG_ENDIAN)
        val bba = ByteBufferAccess(buf)

        bba.putUnsignedByte(header)
        bba.putUnsignedByte(version)
    }

    override fun toString(): String {
        return javaClass.simpleName + " " + super.toString("version: $version")
    }

    /**
     * The payload is packed again once the header and version have been read back.
     */
    constructor(parcel: Parcel) : super(parcel) {
        header = parcel.readInt()
        version = parcel.readInt()
        // Rebuilds data from the restored header and version; the read order must match
        // writeToParcel, which writes header before version.
        packData()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(header)
        dest.writeInt(version)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        private const val correctDataLength = 2
    }
}
