/*
 * Models a motesearch statistics report carried as a fixed 22-byte big-endian payload on an
 * ActiveMessage, which can also travel through an Android Parcel. unpackData decodes the payload
 * into the remote fields. packData encodes those fields back behind a leading header byte that
 * each subclass supplies. The Parcel constructor and writeToParcel copy the same fields in one
 * shared order, which differs from the payload order.
 */
package com.lorvinex.motesearch.message

import android.os.Parcel
import com.lorvinex.message.ActiveMessage
import com.lorvinex.smartexp.device.Device
import com.lorvinex.util.ByteBufferAccess
import com.lorvinex.util.Utility
import com.lorvinex.util.toBool
import com.lorvinex.util.toHexString
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale

abstract class SearchStatsMessage : ActiveMessage {
    @JvmField
    var remoteAddr = 0
    @JvmField
    var remoteIdentificator = 0
    @JvmField
    var remoteChannel = 0
    @JvmField
    var remoteRssi = 0
    /**
     * Bit flags: bit 0 drives isNewLogic and bit 1 drives isClaimed, so a value of 3 sets both and
     * 2 sets only isClaimed.
     */
    @JvmField
    var cert_management = 0
    /**
     * Private, so outside code sees it only through the payload, the Parcel and toString.
     */
    private var remoteOutputPower = 0
    @JvmField
    var remoteBattery = 0
    /**
     * Holds sixteen uppercase hex digits after decoding; both constructors start it empty.
     */
    @JvmField
    var remoteGUID: String = ""
    @JvmField
    var initiatorRssi = 0

    constructor(src: Int, dst: Int, group: Int, type: Int, data: ByteArray?) : super(
        src,
        dst,
        group,
        type,
        data
    ) {
        remoteGUID = ""
    }

    /**
     * Reads in exactly the order writeToParcel writes, with cert_management last rather than at
     * its payload position; changing one side alone shifts every later field.
     */
    constructor(`in`: Parcel) : super(`in`) {
        remoteGUID = ""
        remoteAddr = `in`.readInt()
        remoteIdentificator = `in`.readInt()
        remoteChannel = `in`.readInt()
        remoteRssi = `in`.readInt()
        remoteOutputPower = `in`.readInt()
        remoteBattery = `in`.readInt()
        // A null string from the Parcel becomes empty, so remoteGUID stays non-null.
        remoteGUID = `in`.readString() ?: ""
        initiatorRssi = `in`.readInt()
        cert_management = `in`.readInt()
    }

    val isNewLogic: Boolean
        get() = (cert_management and 1).toBool()

    val isClaimed: Boolean
        get() = (cert_management and 2).toBool()

    @Throws(ClassNotFoundException::class)
    override fun unpackData() {
        // A null payload also fails this check because null never equals 22, so decoding only runs
        // on a full-length buffer.
        if (data?.size != correctDataLength) throw ClassNotFoundException()
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        // Skips byte 0, the header byte that packData writes, so reading starts at remoteAddr.
        buffer.position(1)
        val access = ByteBufferAccess(buffer)
        remoteAddr = access.unsignedShort
        remoteIdentificator = access.unsignedShort
        remoteChannel = access.unsignedByte
        remoteRssi = access.signedByte.toInt()
        cert_management = access.signedByte.toInt()
        remoteOutputPower = access.signedByte.toInt()
        remoteBattery = access.unsignedShort

        // read the 8 byte GUID
        val remotesGuid = BigInteger(1, access.getBytes(8))
        // The 16-digit padding keeps leading zero bytes: seven zero bytes followed by 01 become
        // 0000000000000001.
        remoteGUID = String.format("%016X", remotesGuid)
        initiatorRssi = access.signedByte.toInt()
    }

    override fun packData() {
        // An existing array is reused and overwritten from position 0 rather than reallocated.
        if (data == null) data = ByteArray(correctDataLength)
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        ByteBufferAccess(buffer)
            .putUnsignedByte(lazyHeader)
            .putUnsignedShort(remoteAddr)
            .putUnsignedShort(remoteIdentificator)
            .putUnsignedByte(remoteChannel)
            .putSignedByte(remoteRssi)
            .putUnsignedByte(cert_management)
            .putSignedByte(remoteOutputPower)
            .putUnsignedShort(remoteBattery)
            .putBytes(Utility.hexStringToBytes(remoteGUID, 8)
                .take(8)
                .toByteArray())
            .putSignedByte(initiatorRssi)
    }

    override fun toString(): String {
        val hexRemoteAddr = remoteAddr.toHexString()
        val remoteIdentificatorString = Device.typeToString(remoteIdentificator)
        // The battery part shows the raw reading followed by Utility.batteryPercent of it;
        // Locale.US keeps the number format independent of the device locale.
        return super.toString("remoteAddr: $hexRemoteAddr " +
                "remoteIdentificator: $remoteIdentificatorString " +
                "remoteChannel: $remoteChannel " +
                "remoteRssi: $remoteRssi " +
                "remoteOutputPower: $remoteOutputPower " +
                "remoteBattery: " + String.format(Locale.US, "%1\$d (%2\$d%%)", remoteBattery, Utility.batteryPercent(remoteBattery)) + " " +
                "remoteGUID: $remoteGUID " +
                "initiatorRssi: $initiatorRssi " +
                "cert_management: $cert_management " +
                "newLogic: $isNewLogic")
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(remoteAddr)
        dest.writeInt(remoteIdentificator)
        dest.writeInt(remoteChannel)
        dest.writeInt(remoteRssi)
        dest.writeInt(remoteOutputPower)
        dest.writeInt(remoteBattery)
        dest.writeString(remoteGUID)
        dest.writeInt(initiatorRssi)
        dest.writeInt(cert_management)
    }

    override fun describeContents(): Int {
        return 0
    }

    abstract val header: Int
    /**
     * Reads the abstract header on first use, after the subclass has been constructed, and keeps
     * that first value for every later packData call.
     */
    private val lazyHeader by lazy { header }

    companion object {
        const val correctDataLength = 22 // predefined format is 22 bytes
    }
}
