/*
 * Builds and parses a three-byte error reply: type, the type the caller had requested, and an
 * error code. The field constructor fixes type to the shared unencrypted message id and packs. The
 * data constructor unpacks, so type then comes from the first payload byte.
 */
package com.lorvinex.claiming.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.cert_upload.CertUploadConst
import com.lorvinex.message.ActiveMessage
import com.lorvinex.util.ByteBufferAccess
import java.nio.ByteBuffer
import java.nio.ByteOrder

open class UnencryptedCertErrorMessage : ActiveMessage {

    /**
     * Echoes the type the caller asked for and is sent as the second byte.
     */
    var requestedType: Int = 0
    var error: Int = 0

    constructor(
        src: Int,
        dst: Int,
        group: Int,
        amid: Int,
        data: ByteArray?
    ) : super(src, dst, group, amid, data) {
        unpackData()
    }

    /**
     * Constructor for unencrypted certificate error message
     *
     * @param src           source id
     * @param dst           destination id
     * @param type          ignored, the message type is always set to 172
     * @param requestedType type that was requested by caller of this protocol before encryption
     * was enabled
     * @param error         protocol error code
     */
    constructor(src: Int, dst: Int, type: Int, requestedType: Int, error: Int) : super() {
        this.type = type
        this.requestedType = requestedType
        this.error = error
        this.src = src
        this.dst = dst
        this.type = CertUploadConst.AMID_UNENCRYPTED_SHARED
        // With type as the first byte, data comes out as type, requestedType, error; for example,
        // requestedType 3 and error 1 give the shared id, 3, 1.
        packData()
    }

    override fun unpackData() {
        if (data == null) {
            throw ClassNotFoundException()
        }
        val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val bb = ByteBufferAccess(byteBuffer)
        // When the field constructor packed the message, this first byte is the shared unencrypted
        // id, so a round trip leaves type unchanged.
        type = bb.unsignedByte
        requestedType = bb.unsignedByte
        error = bb.unsignedByte
    }

    override fun packData() {
        if (data == null) {
            // Exactly three bytes are needed; an existing data array is reused and only its first
            // three bytes are written.
            data = ByteArray(3)
        }
        val byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val bb = ByteBufferAccess(byteBuffer)
        bb.putUnsignedByte(type)
        bb.putUnsignedByte(requestedType)
        bb.putUnsignedByte(error)
    }

    /**
     * Reads fields in writeToParcel's order and then repacks them into data.
     */
    constructor(parcel: Parcel) : super(parcel) {
        type = parcel.readInt()
        requestedType = parcel.readInt()
        error = parcel.readInt()
        packData()
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeInt(type)
        out.writeInt(requestedType)
        out.writeInt(error)
    }

    override fun toString(): String {
        val str = "type=$type requestedType=$requestedType error=$error"
        return this.javaClass.simpleName + " " + super.toString(str)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UnencryptedCertErrorMessage> {
            override fun createFromParcel(`in`: Parcel): UnencryptedCertErrorMessage {
                return UnencryptedCertErrorMessage(`in`)
            }

            override fun newArray(size: Int): Array<UnencryptedCertErrorMessage?> {
                return arrayOfNulls(size)
            }
        }
    }
}
