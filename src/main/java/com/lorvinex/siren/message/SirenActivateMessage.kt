/*
 * Outgoing siren activation request carrying a header byte, a version byte and a 16-bit duration,
 * four bytes in big-endian order. The public constructor sets addressing and fields and then
 * encodes them. The Parcel path reads version and duration after the base fields and re-encodes
 * them, taking the header from the constant. Decoding skips the header byte rather than checking
 * it.
 */
package com.lorvinex.siren.message

import android.os.Parcel
import android.os.Parcelable

import com.lorvinex.message.ActiveMessage
import com.lorvinex.siren.SirenConst
import com.lorvinex.util.ByteBufferAccess

import java.nio.ByteBuffer
import java.nio.ByteOrder

class SirenActivateMessage : ActiveMessage {

    constructor(src: Int, dst: Int, duration: Int) {
        this.type = SirenConst.AMID_SIREN
        this.src = src
        this.dst = dst
        this.version = CURRENT_VERSION
        this.duration = duration
        packData()
    }

    private constructor(parcel: Parcel) : super(parcel) {
        version = parcel.readInt()
        duration = parcel.readInt()
        packData()
    }

    private var version = 0

    private var duration = 0

    @Throws(ClassNotFoundException::class)
    override fun unpackData() {
        if (data == null || data?.size != correctDataLength) {
            throw ClassNotFoundException()
        }

        val buf = ByteBuffer.wrap(data!!)

        // Данные (data) имеют big endian порядок!
        buf.order(ByteOrder.BIG_ENDIAN)

        // Because the first byte is skipped, any header value passes; version is read from byte 1
        // and duration from bytes 2–3.
        buf.position(1) // Пропускаем первый байт "заголовок"
        val bba = ByteBufferAccess(buf)
        version = bba.unsignedByte
        duration = bba.unsignedShort
    }

    override fun packData() {
        if (data == null) {
            data = ByteArray(correctDataLength)
        }
        val buf = ByteBuffer.wrap(data!!)

        // По умолчанию Java - big endian
        // Данные (data) имеют big endian порядок!
        buf.order(ByteOrder.BIG_ENDIAN)
        val bba = ByteBufferAccess(buf)
        bba.putUnsignedByte(header)
        bba.putUnsignedByte(version)
        // For example, duration 300 is stored as bytes 0x01 0x2C after header 54 and version 1.
        bba.putUnsignedShort(duration)
    }

    override fun toString(): String {
        return javaClass.canonicalName + " " + super.toString(" version: $version duration: $duration")
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Order must match the private Parcel constructor: version, then duration.
        dest.writeInt(version)
        dest.writeInt(duration)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        // Header (указатель и/или версия класса)
        private const val header = SirenConst.PBN_SIREN_ACTIVATE
        private const val CURRENT_VERSION = SirenConst.SIREN_ACTIVATE_VERSION_1
        /**
         * Header 1 + version 1 + duration 2 bytes.
         */
        private const val correctDataLength = 4

        @JvmField
        val CREATOR = object : Parcelable.Creator<SirenActivateMessage> {
            override fun createFromParcel(parcel: Parcel): SirenActivateMessage {
                return SirenActivateMessage(parcel)
            }

            override fun newArray(size: Int): Array<SirenActivateMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
