/*
 * Decodes and encodes the 45-byte big-endian alarm payload that carries the PNB_ALARMV3 header,
 * and moves the decoded fields through Android parcels. Compared with the AlarmMessage layout, it
 * adds a bugfix version byte. It replaces the 32-bit clock with separate year, month, day, hour,
 * minute and second fields, and it stores trigger as its own byte instead of deriving it from two
 * flags. The public constructor decodes at once through unpackData. The parcel constructor reads
 * fields in the order writeToParcel writes them, then calls packData to rebuild the byte array.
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

class AlarmV3Message : BaseAlarmMessage {

    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?) : super(src, dst, group, AlarmConst.AMID_ALARM, data) {
        // Decoding during construction means a malformed payload makes the constructor fail with
        // ClassNotFoundException.
        unpackData()
    }

    private constructor(parcel: Parcel) : super(parcel) {
        // Reads mirror writeToParcel one for one. compileTimestamp, picLen and thumbOffset use
        // readLong because they hold unsigned 32-bit values.
        deviceTypeId = parcel.readInt()
        swMajorVersion = parcel.readInt()
        swMinorVersion = parcel.readInt()
        swBugfixVersion = parcel.readInt()
        compileTimestamp = parcel.readLong()
        slotNr = parcel.readInt()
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
        picLen = parcel.readLong()
        thumbOffset = parcel.readLong()
        thumbLen = parcel.readInt()
        guid = parcel.readString()
        // Re-encodes the restored fields into data. guid must be non-null here, since packData
        // uses guid!!.
        packData()
    }

    @Throws(ClassNotFoundException::class)
    override fun unpackData() {
        if (data == null || data!!.size != correctDataLength) {
            // Logs the bad size, or null, before rejecting. For example, a 42-byte payload sized
            // for AlarmMessage logs 42 and then throws.
            Timber.w("data.length = %s", data?.size)
            throw ClassNotFoundException()
        }
        val buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        // first byte is header
        buf.position(1)
        // Offsets after the header: deviceTypeId 1–2, major 3, minor 4, bugfix 5, compileTimestamp
        // 6–9, slotNr 10–11, tmYear 12–13, tmMon to tmSec 14–18, trigger 19, temperature 20–21,
        // humidity 22–23, battery 24–25, imgSegmentSize 26, picLen 27–30, thumbOffset 31–34,
        // thumbLen 35–36, guid 37–44.
        val access = ByteBufferAccess(buf)

        deviceTypeId = access.unsignedShort
        swMajorVersion = access.unsignedByte
        swMinorVersion = access.unsignedByte
        swBugfixVersion = access.unsignedByte
        compileTimestamp = access.unsignedInt
        slotNr = access.unsignedShort
        // Clock fields are copied raw with no range check, so a month byte of 0 or 13 passes
        // through unchanged. tmYear is a full 16-bit value.
        tmYear = access.unsignedShort
        tmMon = access.unsignedByte
        tmMday = access.unsignedByte
        tmHour = access.unsignedByte
        tmMin = access.unsignedByte
        tmSec = access.unsignedByte
        // Stored as the raw byte, so any value from 0 to 255 is kept, not only the 0, 1 or 2 that
        // AlarmMessage derives.
        trigger = access.unsignedByte
        temperature = access.unsignedShort
        humidity = access.unsignedShort
        battery = access.unsignedShort
        imgSegmentSize = access.unsignedByte
        picLen = access.unsignedInt
        thumbOffset = access.unsignedInt
        thumbLen = access.unsignedShort
        // Uses the same unsigned, zero-padded 16-digit uppercase hex rendering as the other alarm
        // formats.
        guid = String.format("%016X", BigInteger(1, access.getBytes(8)))
    }

    override fun packData() {
        // Writes from offset 0, into the existing array when there is one, with the header first
        // and then exactly the order that unpackData reads.
        if (data == null) data = ByteArray(correctDataLength)
        val buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        val access = ByteBufferAccess(buf)
        access.putUnsignedByte(header)
        access.putUnsignedShort(deviceTypeId)
        access.putUnsignedByte(swMajorVersion)
        access.putUnsignedByte(swMinorVersion)
        access.putUnsignedByte(swBugfixVersion)
        access.putUnsignedInt(compileTimestamp)
        access.putUnsignedShort(slotNr)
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
        access.putUnsignedInt(picLen)
        access.putUnsignedInt(thumbOffset)
        access.putUnsignedShort(thumbLen)
        access.putBytes(Utility.hexStringToBytes(guid!!, 8))
    }

    override fun toString(): String {
        // The month, day and time parts are concatenated without zero padding, so single-digit
        // values print as one character.
        return "alarmV3 " + super.toString(
            "deviceTypeId: " + deviceTypeId
                    + " swMajorVersion: " + swMajorVersion
                    + " swMinorVersion: " + swMinorVersion
                    + " swBugfixVersion: " + swBugfixVersion
                    + " compileTimestamp: " + compileTimestamp
                    + " slotNr: " + slotNr
                    + " rtc: " + tmYear + "-" + tmMon + "-" + tmMday + " " + tmHour + ":" + tmMin + ":" + tmSec
                    + " trigger: " + trigger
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
     * This defines the parcel order the private constructor relies on, so adding a field means
     * changing both in step.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeInt(deviceTypeId)
        out.writeInt(swMajorVersion)
        out.writeInt(swMinorVersion)
        out.writeInt(swBugfixVersion)
        out.writeLong(compileTimestamp)
        out.writeInt(slotNr)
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
        val CREATOR: Parcelable.Creator<AlarmV3Message> = object : Parcelable.Creator<AlarmV3Message> {
            override fun createFromParcel(parcel: Parcel): AlarmV3Message {
                return AlarmV3Message(parcel)
            }

            override fun newArray(size: Int): Array<AlarmV3Message?> {
                return arrayOfNulls(size)
            }
        }

        const val header = AlarmConst.PNB_ALARMV3
        /**
         * Sum of the field widths: 1+2+1+1+1+4+2+2+5+1+2+2+2+1+4+4+2+8 = 45.
         */
        const val correctDataLength = 45
    }
}
