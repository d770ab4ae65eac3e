/*
 * Builds and parses a three-byte request for an unencrypted certificate: request type, protocol
 * version and requested certificate type. The field constructor packs these into data, and the
 * data constructor unpacks them. Both leave type set to the shared unencrypted message id rather
 * than reading it from the payload. Across a Parcel each field travels as a single byte, and
 * packData rebuilds data afterwards.
 */
package com.lorvinex.claiming.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.cert_upload.CertUploadConst
import com.lorvinex.message.ActiveMessage
import com.lorvinex.util.ByteBufferAccess
import java.nio.ByteBuffer
import java.nio.ByteOrder

open class UnencryptedCertRequestMessage : ActiveMessage {

    /**
     * Sent as the first byte; stays 1 on the sending side because no constructor sets it.
     */
    private var requestType: Int = 1
    private var certRequestType: Int = 1
    private var version: Int = 0

    /**
     * Unencrypted certificate request message constructor.
     *
     * @param src             source id
     * @param dst             destination id
     * @param version         protocol version
     * @param certRequestType type of certificate that is requested
     */
    constructor(src: Int, dst: Int, version: Int, certRequestType: Int) : super() {
        type = CertUploadConst.AMID_UNENCRYPTED_SHARED
        this.src = src
        this.dst = dst
        this.version = version
        this.certRequestType = certRequestType
        // For version 2 and certRequestType 5 this gives data of 1, 2, 5.
        packData()
    }

    constructor(
        src: Int,
        dst: Int,
        group: Int,
        type: Int,
        data: ByteArray?
    ) : super(src, dst, group, type, data) {
        unpackData()
    }

    final override fun unpackData() {
        if (data == null) {
            throw ClassNotFoundException()
        }
        val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val bb = ByteBufferAccess(byteBuffer)
        type = CertUploadConst.AMID_UNENCRYPTED_SHARED
        // The three bytes are read in the same order packData writes them; bytes past the third
        // are ignored.
        requestType = bb.unsignedByte
        version = bb.unsignedByte
        certRequestType = bb.unsignedByte
    }

    final override fun packData() {
        if (data == null) {
            // A new array is sized to the three header bytes; an existing one is reused and only
            // its first three bytes are written.
            data = ByteArray(3)
        }
        val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val bb = ByteBufferAccess(byteBuffer)
        bb.putUnsignedByte(requestType)
        bb.putUnsignedByte(version)
        bb.putUnsignedByte(certRequestType)
    }

    override fun toString(): String {
        val str = "version: $version type: $type requesttype: $requestType" +
                " certRequestType: $certRequestType"
        return this.javaClass.simpleName + " " + super.toString(str)
    }

    constructor(parcel: Parcel) : super(parcel) {
        // Reads one byte per field to match writeToParcel, so only values that fit in a byte
        // survive the round trip.
        requestType = parcel.readByte().toInt()
        version = parcel.readByte().toInt()
        certRequestType = parcel.readByte().toInt()
        packData()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeByte(requestType.toByte())
        out.writeByte(version.toByte())
        out.writeByte(certRequestType.toByte())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UnencryptedCertRequestMessage> {
            override fun createFromParcel(`in`: Parcel): UnencryptedCertRequestMessage {
                return UnencryptedCertRequestMessage(`in`)
            }

            override fun newArray(size: Int): Array<UnencryptedCertRequestMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
