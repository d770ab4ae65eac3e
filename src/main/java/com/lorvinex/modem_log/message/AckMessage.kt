/*
 * Carries a three-byte modem-logging acknowledgement: header, version and an accepted flag, one
 * byte each in that order. Every constructor ends by syncing the fields with the inherited data
 * array. The field-based constructors call packData to write the bytes, and the byte-array
 * constructors call unpackData to read them. The Parcel constructor restores the fields and then
 * repacks. writeToParcel and the Parcel constructor must keep the same field order after the
 * superclass part.
 */
package com.lorvinex.modem_log.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.message.ActiveMessage
import com.lorvinex.modem_log.ModemLogConst
import com.lorvinex.util.ByteBufferAccess
import com.lorvinex.util.toBool
import com.lorvinex.util.toInt
import java.nio.ByteBuffer
import java.nio.ByteOrder

open class AckMessage : ActiveMessage {

    private var header: Int = 0
    private var version: Int = 0
    var accepted: Boolean = false

    /**
     * Takes CURRENT_HEADER and CURRENT_VERSION; the five-argument constructor below accepts both
     * from the caller.
     */
    constructor(src: Int, dst: Int, accepted: Boolean) : super() {
        type = ModemLogConst.AMID_MODEM_LOGGING
        this.src = src
        this.dst = dst
        header = CURRENT_HEADER
        version = CURRENT_VERSION
        this.accepted = accepted

        packData()
    }

    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?) :
            super(src, dst, group, ModemLogConst.AMID_MODEM_LOGGING, data) {
        // When decoding succeeds, unpackData overwrites these with the bytes read from data.
        header = CURRENT_HEADER
        version = CURRENT_VERSION

        unpackData()
    }

    constructor(
        header: Int, version: Int,
        src: Int, dst: Int,
        accepted: Boolean
    ) : super() {
        type = ModemLogConst.AMID_MODEM_LOGGING
        this.src = src
        this.dst = dst
        this.header = header
        this.version = version
        this.accepted = accepted

        packData()
    }

    @Throws(ClassNotFoundException::class)
    constructor(
        header: Int, version: Int,
        src: Int, dst: Int,
        group: Int, data: ByteArray?
    ) : super(src, dst, group, ModemLogConst.AMID_MODEM_LOGGING, data) {
        this.header = header
        this.version = version

        unpackData()
    }

    // PARCELING
    constructor(parcel: Parcel) : super(parcel) {
        header = parcel.readInt()
        version = parcel.readInt()
        accepted = parcel.readInt().toBool()

        packData()
    }

    @Throws(ClassNotFoundException::class)
    final override fun unpackData() {
        // Exactly 3 bytes are required; a null or wrongly sized payload throws
        // ClassNotFoundException, so construction from bytes fails instead of producing a partly
        // filled message.
        if (data == null || data!!.size != correctDataLength) {
            throw ClassNotFoundException()
        }

        val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        ByteBufferAccess(byteBuffer).let {
            header = it.unsignedByte
            version = it.unsignedByte
            accepted = it.unsignedByte.toBool()
        }
    }

    final override fun packData() {
        // Allocates the 3-byte array only when none exists yet; otherwise the existing array is
        // overwritten from index 0.
        if (data == null) data = ByteArray(correctDataLength)

        val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        ByteBufferAccess(byteBuffer).let {
            it.putUnsignedByte(header)
            it.putUnsignedByte(version)
            it.putUnsignedByte(accepted.toInt())
        }
    }

    override fun toString(): String {
        return "${this.javaClass.canonicalName} " +
                super.toString(" version: $version, accepted: $accepted")
    }

    companion object {
        /**
         * Payload size in bytes: one each for header, version and accepted.
         */
        private const val correctDataLength = 3

        private const val CURRENT_HEADER = 112
        private const val CURRENT_VERSION = 1

        @JvmField val CREATOR: Parcelable.Creator<AckMessage> =
            object : Parcelable.Creator<AckMessage> {
                override fun createFromParcel(parcel: Parcel): AckMessage = AckMessage(parcel)
                override fun newArray(size: Int): Array<AckMessage?> = arrayOfNulls(size) }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)

        out.writeInt(header)
        out.writeInt(version)
        out.writeInt(accepted.toInt())
    }

    /**
     * No file descriptors are written to the parcel.
     */
    override fun describeContents(): Int = 0
}
