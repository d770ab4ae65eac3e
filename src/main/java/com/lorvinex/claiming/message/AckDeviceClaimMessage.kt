package com.lorvinex.claiming.message

import android.os.Parcel
import com.lorvinex.cert_upload.CertUploadConst
import com.lorvinex.message.ActiveMessage
import com.lorvinex.util.ByteBufferAccess
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Payload is three unsigned bytes: message type, format version and error code.
 */
open class AckDeviceClaimMessage : ActiveMessage {
    /**
     * Message that contains response for successful or unsuccessful device claiming
     * Contained in payload:
     * - Message type (always [AckDeviceClaimMessage.DC_TYPE_CLAIM_RESPONSE])
     * - Version of the response format (always 0)
     * - Error code
     */

    var msgType: Int? = null
    var version: Int? = null
    var error: Int? = null

    /**
     * Constructs incoming AckDeviceClaimMessage
     *
     * @param error is error code
     * @param src is a message source device ID
     * @param dst is a message destination device ID
     * @param group is a message group
     * @param data is incoming message payload
     */
    @Throws(ClassNotFoundException::class)
    constructor(error: Int, src: Int, dst: Int, group: Int, data: ByteArray?) : super(
        src,
        dst,
        group,
        CertUploadConst.AMID_DEVICE_CLAIM,
        data
    ) {
        // The error argument is replaced by the third payload byte when unpackData runs. This
        // message shares type 170 with DeviceClaimMessage; the first payload byte (2 here, 1 for a
        // request) tells them apart.
        this.error = error
        unpackData()
    }


    /**
     * Payload unpack function
     */
    @Throws(ClassNotFoundException::class)
    final override fun unpackData() {
        if (data == null) {
            throw ClassNotFoundException()
        }
        val bufferData = ByteBuffer.wrap(data!!).order(ByteOrder.BIG_ENDIAN)
        val bba = ByteBufferAccess(bufferData)

        msgType = bba.unsignedByte.toInt()
        version = bba.unsignedByte.toInt()
        error = bba.unsignedByte.toInt()
    }

    /**
     * Payload pack function
     */
    final override fun packData() {
        // An existing buffer is reused, so it must hold at least three bytes.
        if (data == null) {
            data = ByteArray(3)
        }

        val packBuffer = ByteBuffer.wrap(data!!).order(ByteOrder.BIG_ENDIAN)
        val bba = ByteBufferAccess(packBuffer)
        bba.putUnsignedByte(DC_TYPE_CLAIM_RESPONSE)
        bba.putUnsignedByte(0)
        // A null error is packed as 0.
        bba.putUnsignedByte(error ?: 0)
    }

   override  fun toString(): String {
        return javaClass.simpleName + " " + super.toString("error: " + error + " ")
    }

    // parcelable part
    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        // Nothing is written when error is null, so the parcel size depends on whether error is
        // set.
        if (error != null) {
            out.writeInt(error!!)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * First payload byte of a claim response; requests use DC_TYPE_CLAIM_REQUEST (1).
         */
        const val DC_TYPE_CLAIM_RESPONSE = 2
    }
}
