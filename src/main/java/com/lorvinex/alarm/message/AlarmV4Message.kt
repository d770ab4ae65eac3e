/*
 * Decodes and encodes the 35-byte big-endian alarm payload that carries the PNB_ALARMV4 header,
 * and carries it through Android parcels. Its layout puts a version byte and the 8-byte guid right
 * after the header and narrows deviceTypeId to one byte. It has no compile timestamp, slot number
 * or picture and thumbnail geometry, and ends with sequenceId and pictureCount instead. As in the
 * other alarm formats, the public constructor decodes at once through unpackData. The parcel
 * constructor restores fields in the order writeToParcel uses, and then packData rebuilds the
 * bytes.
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
import timber.log.Timber

class AlarmV4Message : BaseAlarmMessage {

    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?) : super(src, dst, group, AlarmConst.AMID_ALARM, data) {
        // Construction fails with ClassNotFoundException unless the payload is exactly 35 bytes.
        unpackData()
    }

    private constructor(parcel: Parcel) : super(parcel) {
        // Follows the same sequence as the byte layout and must match writeToParcel exactly.
        // sequenceId is a Long because it holds an unsigned 32-bit value.
        version = parcel.readInt()
        guid = parcel.readString()
        deviceTypeId = parcel.readInt()
        swMajorVersion = parcel.readInt()
        swMinorVersion = parcel.readInt()
        swBugfixVersion = parcel.readInt()
        tmYear = parcel.readInt()
        tmMon = parcel.readInt()
        tmMday = parcel.readInt()
        tmHour = parcel.readInt()
        tmMin = parcel.readInt()
        tmSec = parcel.readInt()
        trigger = parcel.readInt()
        temperature = parcel.readInt()
        humidity = parcel.readInt()
        battery = parcel.readInt()
        imgSegmentSize = parcel.readInt()
        sequenceId = parcel.readLong()
        pictureCount = parcel.readInt()
        // guid must be non-null at this point, or packData throws NullPointerException.
        packData()
    }

    @Throws(ClassNotFoundException::class)
    override fun unpackData() {
        if (data == null || data!!.size != correctDataLength) {
            // Logs the rejected size, or null when there is no data, before throwing.
            Timber.w("data.length = %s", data?.size)
            throw ClassNotFoundException()
        }
        val buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        // first byte is header
        buf.position(1)
        // Offsets after the header: version 1, guid 2–9, deviceTypeId 10, versions 11–13, tmYear
        // 14–15, tmMon to tmSec 16–20, trigger 21, temperature 22–23, humidity 24–25, battery
        // 26–27, imgSegmentSize 28, sequenceId 29–32, pictureCount 33–34.
        val access = ByteBufferAccess(buf)
        version = access.unsignedByte
        guid = String.format("%016X", BigInteger(1, access.getBytes(8)))
        // This field is only one byte wide here, so its values are limited to 0–255, unlike the
        // 16-bit field in the other alarm formats.
        deviceTypeId = access.unsignedByte
        swMajorVersion = access.unsignedByte
        swMinorVersion = access.unsignedByte
        swBugfixVersion = access.unsignedByte
        tmYear = access.unsignedShort
        tmMon = access.unsignedByte
        tmMday = access.unsignedByte
        tmHour = access.unsignedByte
        tmMin = access.unsignedByte
        tmSec = access.unsignedByte
        trigger = access.unsignedByte
        temperature = access.unsignedShort
        humidity = access.unsignedShort
        battery = access.unsignedShort
        imgSegmentSize = access.unsignedByte
        // Read as an unsigned 32-bit value into a Long. For example, bytes FF FF FF FF give
        // 4294967295, not -1.
        sequenceId = access.unsignedInt
        pictureCount = access.unsignedShort
    }

    override fun packData() {
        // Fills the existing array from offset 0, or a new 35-byte one, in exactly the order that
        // unpackData reads.
        if (data == null) data = ByteArray(correctDataLength)
        val buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val access = ByteBufferAccess(buf)
        access.putUnsignedByte(header)
        access.putUnsignedByte(version)
        // The guid is converted back to 8 bytes for offsets 2–9, ahead of deviceTypeId. A null
        // guid throws NullPointerException here.
        access.putBytes(Utility.hexStringToBytes(guid!!, 8))
        access.putUnsignedByte(deviceTypeId)
        access.putUnsignedByte(swMajorVersion)
        access.putUnsignedByte(swMinorVersion)
        access.putUnsignedByte(swBugfixVersion)
        access.putUnsignedShort(tmYear)
        access.putUnsignedByte(tmMon)
        access.putUnsignedByte(tmMday)
        access.putUnsignedByte(tmHour)
        access.putUnsignedByte(tmMin)
        access.putUnsignedByte(tmSec)
        access.putUnsignedByte(trigger)
        access.putUnsignedShort(temperature)
        access.putUnsignedShort(humidity)
        access.putUnsignedShort(battery)
        access.putUnsignedByte(imgSegmentSize)
        // Written as 4 unsigned bytes to match the unsignedInt read, then followed by the 2-byte
        // pictureCount that closes the payload.
        access.putUnsignedInt(sequenceId)
        access.putUnsignedShort(pictureCount)
    }

    override fun toString(): String {
        // The labels here use snake_case, unlike the toString output of the other alarm formats.
        return "alarmV4 " + super.toString(
            " version: "
                    + version + " guid: "
                    + guid + " device_type_id: "
                    + deviceTypeId + " sw_major_version: "
                    + swMajorVersion + " sw_minor_version: "
                    + swMinorVersion + " sw_bugfix_version: "
                    + swBugfixVersion + " rtc: "
                    + tmYear + "-" + tmMon + "-" + tmMday + " " + tmHour + ":" + tmMin + ":" + tmSec
                    + " trigger: " + trigger
                    + " temperature: " + temperature
                    + " humidity: " + humidity
                    + " battery: " + battery
                    + " img_segment_size: " + imgSegmentSize
                    + " sequence_id: " + sequenceId
                    + " picture_count: " + pictureCount
        )
    }

    /**
     * This write order is the contract for the private constructor, so a field added here must be
     * read there at the same position.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeInt(version)
        out.writeString(guid)
        out.writeInt(deviceTypeId)
        out.writeInt(swMajorVersion)
        out.writeInt(swMinorVersion)
        out.writeInt(swBugfixVersion)
        out.writeInt(tmYear)
        out.writeInt(tmMon)
        out.writeInt(tmMday)
        out.writeInt(tmHour)
        out.writeInt(tmMin)
        out.writeInt(tmSec)
        out.writeInt(trigger)
        out.writeInt(temperature)
        out.writeInt(humidity)
        out.writeInt(battery)
        out.writeInt(imgSegmentSize)
        out.writeLong(sequenceId)
        out.writeInt(pictureCount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AlarmV4Message> = object : Parcelable.Creator<AlarmV4Message> {
            override fun createFromParcel(parcel: Parcel): AlarmV4Message {
                return AlarmV4Message(parcel)
            }

            override fun newArray(size: Int): Array<AlarmV4Message?> {
                return arrayOfNulls(size)
            }
        }

        const val header = AlarmConst.PNB_ALARMV4
        /**
         * Sum of the field widths: 1+1+8+1+1+1+1+2+5+1+2+2+2+1+4+2 = 35.
         */
        const val correctDataLength = 35
    }
}
