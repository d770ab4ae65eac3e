package com.lorvinex.claiming.message

import android.os.Parcel
import com.lorvinex.cert_upload.CertUploadConst
import com.lorvinex.message.ActiveMessage
import com.lorvinex.util.ByteBufferAccess
import com.lorvinex.util.toInt
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Outgoing claim or unclaim request. The payload is three bytes: 1, version 0, then the flag from
 * isClaim.toInt().
 */
open class DeviceClaimMessage : ActiveMessage {
    /**
     * Message that contains a device claim or unclaim request
     * Contained in payload: message type (always [DeviceClaimMessage.DC_TYPE_CLAIM_REQUEST]),
     * version of the format (always 0) and flag that determines if it is a claim or unclaim request
     */
    var isClaim = true

    /**
     * Uses type 170, the same as AckDeviceClaimMessage. The payload is packed here so it is ready
     * to send.
     */
    constructor(src: Int, dst: Int, isClaim: Boolean) {
        type = CertUploadConst.AMID_DEVICE_CLAIM // device claim message type
        this.src = src
        this.dst = dst
        this.isClaim = isClaim
        packData()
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

        val msgType = bba.unsignedByte // 0x01 - request
        val version = bba.unsignedByte // 0x00 - fixed
    }

    /**
     * Payload pack function
     */
    final override fun packData() {
        // An existing buffer is reused, so it must hold at least three bytes.
        if (data == null) {
            data = ByteArray(3)
        }

        val packBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val bba = ByteBufferAccess(packBuffer)
        bba.putUnsignedByte(DC_TYPE_CLAIM_REQUEST) // requesting claim
        bba.putUnsignedByte(0) // version
        bba.putUnsignedByte(isClaim.toInt())
    }

   override  fun toString(): String {
        return javaClass.simpleName + " " + super.toString("isClaim: $isClaim")
    }

    // parcelable part
    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        // isClaim travels in the parcel as an int from toInt().
        out.writeInt(isClaim.toInt())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * First payload byte of a request; responses use 2.
         */
        const val DC_TYPE_CLAIM_REQUEST = 1
    }
}
