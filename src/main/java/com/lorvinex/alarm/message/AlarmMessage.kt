/*
 * Decodes and encodes the 42-byte big-endian alarm payload that carries the PNB_ALARMV2 header,
 * and moves the decoded fields through Android parcels. The public constructor passes the raw
 * bytes to the base class and then calls unpackData. unpackData fills the inherited fields plus
 * the private rtc and source flags, and packData writes the same fields back in the same order.
 * Restoring from a parcel reads the fields in exactly the order writeToParcel writes them,
 * rebuilds trigger from the flags, and then calls packData so that data matches the restored
 * fields.
 */
package com.lorvinex.alarm.message

import android.os.Parcel
import android.os.Parcelable
import com.lorvinex.alarm.AlarmConst
import com.lorvinex.util.ByteBufferAccess
import com.lorvinex.util.Utility
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder

class AlarmMessage : BaseAlarmMessage {
    /**
     * Unsigned 32-bit clock value taken from bytes 11–14. It is kept as a Long because an unsigned
     * int can exceed Int.MAX_VALUE.
     */
    private var rtc = 0L
    /**
     * Set from byte 15 (tamper) and byte 16 (PIR). Any non-zero byte counts as true, and packData
     * writes them back as 1 or 0.
     */
    private var sourceTamper = false
    private var sourcePir = false

    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?) : super(src, dst, group, AlarmConst.AMID_ALARM, data) {
        // Decoding inside the constructor means a null or wrong-length payload makes construction
        // itself fail with ClassNotFoundException.
        unpackData()
    }

    private constructor(parcel: Parcel) : super(parcel) {
        // Each read must match the write in writeToParcel, in both position and type (readLong
        // where writeLong was used). A mismatch shifts every later field.
        deviceTypeId = parcel.readInt()
        swMajorVersion = parcel.readInt()
        swMinorVersion = parcel.readInt()
        compileTimestamp = parcel.readLong()
        slotNr = parcel.readInt()
        rtc = parcel.readLong()
        sourceTamper = parcel.readInt() != 0
        sourcePir = parcel.readInt() != 0
        temperature = parcel.readInt()
        humidity = parcel.readInt()
        battery = parcel.readInt()
        imgSegmentSize = parcel.readInt()
        picLen = parcel.readLong()
        thumbOffset = parcel.readLong()
        thumbLen = parcel.readInt()
        guid = parcel.readString()
        // trigger: 1 = PIR, 2 = tamper, 0 = none
        trigger = if (sourcePir) 1 else if (sourceTamper) 2 else 0
        // Re-encoding here keeps data consistent with the restored fields. guid must be non-null
        // by now, because packData dereferences it with !!.
        packData()
    }

    @Throws(ClassNotFoundException::class)
    override fun unpackData() {
        // For example, a 41-byte payload is rejected before any field is touched. The header byte
        // itself is never compared, so any 42-byte array is decoded.
        if (data == null || data!!.size != correctDataLength) throw ClassNotFoundException()
        val buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)

        // first byte is header
        buf.position(1)
        // Fields are read in sequence from offset 1: deviceTypeId 1–2, versions 3–4,
        // compileTimestamp 5–8, slotNr 9–10, rtc 11–14, flags 15–16, temperature 17–18, humidity
        // 19–20, battery 21–22, imgSegmentSize 23, picLen 24–27, thumbOffset 28–31, thumbLen
        // 32–33, guid 34–41.
        val access = ByteBufferAccess(buf)

        deviceTypeId = access.unsignedShort
        swMajorVersion = access.unsignedByte
        swMinorVersion = access.unsignedByte
        compileTimestamp = access.unsignedInt
        slotNr = access.unsignedShort
        rtc = access.unsignedInt
        sourceTamper = access.unsignedByte != 0
        sourcePir = access.unsignedByte != 0
        temperature = access.unsignedShort
        humidity = access.unsignedShort
        battery = access.unsignedShort
        imgSegmentSize = access.unsignedByte
        picLen = access.unsignedInt
        thumbOffset = access.unsignedInt
        thumbLen = access.unsignedShort
        // BigInteger with signum 1 treats the 8 bytes as unsigned, and %016X left-pads to 16
        // uppercase hex digits. For example, bytes 00 00 00 00 00 00 01 2A give
        // "000000000000012A".
        guid = String.format("%016X", BigInteger(1, access.getBytes(8)))
        // PIR takes precedence when both flags are set, so sourcePir=true with sourceTamper=true
        // yields 1.
        trigger = if (sourcePir) 1 else if (sourceTamper) 2 else 0
    }

    override fun packData() {
        // An existing array is overwritten in place from offset 0, header constant first, so the
        // output mirrors the unpackData layout byte for byte.
        if (data == null) data = ByteArray(correctDataLength)
        val buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val access = ByteBufferAccess(buf)
        access.putUnsignedByte(header)
        access.putUnsignedShort(deviceTypeId)
        access.putUnsignedByte(swMajorVersion)
        access.putUnsignedByte(swMinorVersion)
        access.putUnsignedInt(compileTimestamp)
        access.putUnsignedShort(slotNr)
        access.putUnsignedInt(rtc)
        access.putUnsignedByte(if (sourceTamper) 1 else 0)
        access.putUnsignedByte(if (sourcePir) 1 else 0)
        access.putUnsignedShort(temperature)
        access.putUnsignedShort(humidity)
        access.putUnsignedShort(battery)
        access.putUnsignedByte(imgSegmentSize)
        access.putUnsignedInt(picLen)
        access.putUnsignedInt(thumbOffset)
        access.putUnsignedShort(thumbLen)
        // Converts the hex guid back to 8 bytes for offsets 34–41. A null guid throws
        // NullPointerException here.
        access.putBytes(Utility.hexStringToBytes(guid!!, 8))
    }

    override fun toString(): String {
        return "alarm " + super.toString(
            "deviceTypeId: " + deviceTypeId
                    + " swMajorVersion: " + swMajorVersion
                    + " swMinorVersion: " + swMinorVersion
                    + " compileTimestamp: " + compileTimestamp
                    + " slotNr: " + slotNr
                    + " sourceTamper: " + sourceTamper
                    + " sourcePir: " + sourcePir
                    + " temp: " + temperature
                    + " humidity: " + humidity
                    + " battery: " + battery
                    + " imgSegmentSize: " + imgSegmentSize
                    + " picLen: " + picLen
                    + " thumbOffset: " + thumbOffset
                    + " thumbLen: " + thumbLen
                    + " guid: " + guid
        )
    }

    /**
     * This write order defines the parcel format that the private constructor reads. trigger is
     * not written because it is derived from the two flags on restore.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeInt(deviceTypeId)
        out.writeInt(swMajorVersion)
        out.writeInt(swMinorVersion)
        out.writeLong(compileTimestamp)
        out.writeInt(slotNr)
        out.writeLong(rtc)
        out.writeInt(if (sourceTamper) 1 else 0)
        out.writeInt(if (sourcePir) 1 else 0)
        out.writeInt(temperature)
        out.writeInt(humidity)
        out.writeInt(battery)
        out.writeInt(imgSegmentSize)
        out.writeLong(picLen)
        out.writeLong(thumbOffset)
        out.writeInt(thumbLen)
        out.writeString(guid)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AlarmMessage> = object : Parcelable.Creator<AlarmMessage> {
            override fun createFromParcel(parcel: Parcel): AlarmMessage {
                return AlarmMessage(parcel)
            }

            override fun newArray(size: Int): Array<AlarmMessage?> {
                return arrayOfNulls(size)
            }
        }

        const val header = AlarmConst.PNB_ALARMV2
        /**
         * Sum of the field widths packed above: 1+2+1+1+4+2+4+1+1+2+2+2+1+4+4+2+8 = 42.
         */
        const val correctDataLength = 42
    }
}
