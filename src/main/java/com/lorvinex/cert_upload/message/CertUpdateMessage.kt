/*
 * Converts a certificate-update message between named fields and a byte payload: four one-byte
 * fields (header, id, info, maxFragSize), then any cuData bytes. unpackData splits an incoming
 * payload into the fields. The other constructors set the fields and call packData to build the
 * payload. The Parcel writer and the Parcel constructor must handle the same five values in the
 * same order.
 */
package com.lorvinex.cert_upload.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.cert_upload.CertUploadConst
import com.lorvinex.message.ActiveMessage
import com.lorvinex.util.ByteBufferAccess
import java.nio.ByteBuffer
import java.nio.ByteOrder

class CertUpdateMessage : ActiveMessage {
    var header: Int = 0
    var id: Int = 0
    var info: Int = 0
    private var maxFragSize: Int = 0
    var cuData: ByteArray? = null

    constructor(src: Int, dst: Int, group: Int, type: Int, data: ByteArray?) : super(
        src,
        dst,
        group,
        type,
        data
    ) {
        unpackData()
    }

    constructor(src: Int, dst: Int, header: Int, uid: Int) {
        type = CertUploadConst.AMID_CERT_UPDATE // cert update message type
        this.src = src
        this.dst = dst
        this.header = header
        this.id = uid
        this.info = 0
        this.maxFragSize = 0
        // No cuData is set here, so the payload holds only the four field bytes, with info and
        // maxFragSize written as zero.
        packData()
    }

    constructor(src: Int, dst: Int, header: Int, uid: Int, info: Int, max_frag_size: Int, data: ByteArray?) {
        type = CertUploadConst.AMID_CERT_UPDATE // cert update message type
        this.src = src
        this.dst = dst
        this.header = header
        this.id = uid
        this.info = info
        this.maxFragSize = max_frag_size
        cuData = data
        packData()
    }

    constructor(`in`: Parcel) : super(`in`) {
        header = `in`.readInt()
        id = `in`.readInt()
        info = `in`.readInt()
        maxFragSize = `in`.readInt()
        cuData = `in`.createByteArray()
        packData()
    }

    @Throws(ClassNotFoundException::class)
    override fun unpackData() {
        // A payload of exactly four bytes is accepted and leaves zero bytes for cuData; anything
        // shorter cannot hold the fields.
        if (data == null || data!!.size < correctDataLength) {
            throw ClassNotFoundException()
        }
        val bufferData = ByteBuffer.wrap(data!!).order(ByteOrder.BIG_ENDIAN)
        val bba = ByteBufferAccess(bufferData)

        header = bba.unsignedByte
        id = bba.unsignedByte
        info = bba.unsignedByte
        maxFragSize = bba.unsignedByte

        // cuEnd is a count, not a position: it is every byte after the four fields, so a 14-byte
        // payload gives 10 bytes of cuData.
        val cuEnd = data!!.size - correctDataLength
        cuData = bba.getBytes(cuEnd)

        // Clearing the raw payload means a later packData call allocates a fresh array sized to
        // the current cuData.
        data = null
    }

    override fun packData() {
        // An existing payload is reused and overwritten from its start; only a missing one is
        // allocated, at 4 plus the cuData length (10 bytes of cuData gives 14).
        if (data == null) {
            val cuDataLength = if (cuData != null) cuData!!.size else 0
            val dataLength = correctDataLength + cuDataLength
            data = ByteArray(dataLength)
        }

        val bufferData = ByteBuffer.wrap(data!!).order(ByteOrder.BIG_ENDIAN)
        val bba = ByteBufferAccess(bufferData)

        bba.putUnsignedByte(header)
        bba.putUnsignedByte(id)
        bba.putUnsignedByte(info)
        bba.putUnsignedByte(maxFragSize)

        if (cuData != null) {
            bba.putBytes(cuData!!)
        }
    }

    override  fun toString(): String {
        return "cert update " + super.toString("type: " + header +
                " id: " + id +
                " info: " + info +
                " max_frag_size: " + maxFragSize +
                " data length: " + if (cuData != null) cuData!!.size else null)
    }

    // parcelable part

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)

        // Must stay in the order the Parcel constructor reads: header, id, info, maxFragSize, then
        // cuData.
        out.writeInt(header)
        out.writeInt(id)
        out.writeInt(info)
        out.writeInt(maxFragSize)
        out.writeByteArray(cuData)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val correctDataLength = 4

        @JvmField
        val CREATOR: Parcelable.Creator<CertUpdateMessage?> = object : Parcelable.Creator<CertUpdateMessage?> {
            override fun createFromParcel(`in`: Parcel): CertUpdateMessage? {
                return CertUpdateMessage(`in`)
            }

            override fun newArray(size: Int): Array<CertUpdateMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
