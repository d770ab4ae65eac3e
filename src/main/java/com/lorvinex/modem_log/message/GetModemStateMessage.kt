/*
 * Carries a two-byte modem-logging request holding only header and version, one byte each. The
 * field-based constructors set type to the modem-logging id, and then packData writes the bytes.
 * The byte-array constructor checks and decodes the payload through unpackData. The Parcel
 * constructor reads the two fields after the superclass state and repacks, matching the order
 * writeToParcel uses.
 */
package com.lorvinex.modem_log.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.message.ActiveMessage
import com.lorvinex.modem_log.ModemLogConst
import com.lorvinex.util.ByteBufferAccess
import java.nio.ByteBuffer
import java.nio.ByteOrder

open class GetModemStateMessage : ActiveMessage {

    private var header: Int = 0
    private var version: Int = 0

    /**
     * Uses CURRENT_HEADER and CURRENT_VERSION; the next constructor takes both explicitly.
     */
    constructor(src: Int, dst: Int) : super() {
        type = ModemLogConst.AMID_MODEM_LOGGING
        this.src = src
        this.dst = dst
        header = CURRENT_HEADER
        version = CURRENT_VERSION

        packData()
    }

    constructor(
        header: Int, version: Int,
        src: Int, dst: Int
    ) : super() {
        type = ModemLogConst.AMID_MODEM_LOGGING
        this.src = src
        this.dst = dst
        this.header = header
        this.version = version

        packData()
    }

    @Throws(ClassNotFoundException::class)
    constructor(
        header: Int, version: Int,
        src: Int, dst: Int,
        group: Int, data: ByteArray?
    ) : super(src, dst, group, ModemLogConst.AMID_MODEM_LOGGING, data) {
        // When decoding succeeds, unpackData overwrites these with the bytes in data.
        this.header = header
        this.version = version

        unpackData()
    }

    // PARCELING
    constructor(parcel: Parcel) : super(parcel) {
        // Reads must follow writeToParcel's order: header, then version.
        header = parcel.readInt()
        version = parcel.readInt()

        packData()
    }

    @Throws(ClassNotFoundException::class)
    final override fun unpackData() {
        // Exactly 2 bytes are required; null or any other size throws ClassNotFoundException and
        // aborts construction.
        if (data == null || data!!.size != correctDataLength) {
            throw ClassNotFoundException()
        }

        val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        ByteBufferAccess(byteBuffer).let {
            header = it.unsignedByte
            version = it.unsignedByte
        }
    }

    final override fun packData() {
        // Allocates only when data is null; otherwise writes over the first two bytes of the
        // existing array.
        if (data == null) data = ByteArray(correctDataLength)

        val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        ByteBufferAccess(byteBuffer).let {
            it.putUnsignedByte(header)
            it.putUnsignedByte(version)
        }
    }

    override fun toString(): String {
        return "${this.javaClass.canonicalName} " +
                super.toString(" version: $version")
    }

    companion object {
        /**
         * One byte for header plus one for version.
         */
        private const val correctDataLength = 2

        private const val CURRENT_HEADER = 5
        private const val CURRENT_VERSION = 1

        @JvmField val CREATOR: Parcelable.Creator<GetModemStateMessage> =
            object : Parcelable.Creator<GetModemStateMessage> {
                override fun createFromParcel(parcel: Parcel): GetModemStateMessage = GetModemStateMessage(parcel)
                override fun newArray(size: Int): Array<GetModemStateMessage?> = arrayOfNulls(size) }
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)

        out.writeInt(header)
        out.writeInt(version)
    }

    override fun describeContents(): Int = 0
}
