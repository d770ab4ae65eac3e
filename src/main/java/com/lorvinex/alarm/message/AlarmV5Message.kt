/*
 * Decodes and encodes a 36-byte big-endian alarm report whose first byte is a header. Each wire
 * field maps onto a property inherited from BaseAlarmMessage, except the hash segment size, which
 * this class holds itself. Bytes reach the object through the public constructor, which calls
 * unpackData. Objects rebuilt from a Parcel go the other way: they call packData to regenerate the
 * byte array from the restored fields. unpackData, packData, writeToParcel and the Parcel
 * constructor all walk the fields in the same order, so adding or moving a field means changing
 * all four together.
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

/**
 * Alarm report in the version 5 wire layout (36 bytes, big endian, header byte first).
 */
class AlarmV5Message : BaseAlarmMessage {
    /**
     * Size byte read from the last wire offset (35); unlike the other decoded fields it lives here
     * rather than in BaseAlarmMessage.
     */
    private var hashSegmentSize = 0

    /**
     * Propagates ClassNotFoundException from unpackData when data is null or not exactly 36 bytes,
     * so a constructed instance always has every field decoded.
     */
    @Throws(ClassNotFoundException::class)
    constructor(src: Int, dst: Int, group: Int, data: ByteArray?) : super(src, dst, group, AlarmConst.AMID_ALARM, data) {
        unpackData()
    }

    @Throws(ClassNotFoundException::class)
    override fun unpackData() {
        // The safe call makes null data compare unequal to 36, so null and wrong-length payloads
        // are rejected alike.
        if (data?.size != correctDataLength) {
            Timber.w("data.length = %s", data?.size)
            throw ClassNotFoundException()
        }
        // Reading starts at offset 1, skipping the header byte, which unpackData does not read.
        // Offsets after it: version 1, guid 2–9, device type 10, software version 11–13, year
        // 14–15, month through second 16–20, trigger 21, temperature 22–23, humidity 24–25,
        // battery 26–27, image segment size 28, sequence id 29–32, picture count 33–34, hash
        // segment size 35.
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
            .apply { position(1) }
        val access = ByteBufferAccess(buffer)

        version = access.unsignedByte.toInt()
        // Signum 1 keeps the eight bytes unsigned and %016X left-pads with zeros, so bytes 00 00
        // 00 00 00 00 01 0A become "000000000000010A" rather than a negative or shortened number.
        guid = String.format("%016X", BigInteger(1, access.getBytes(8)))
        deviceTypeId = access.unsignedByte.toInt()
        swMajorVersion = access.unsignedByte.toInt()
        swMinorVersion = access.unsignedByte.toInt()
        swBugfixVersion = access.unsignedByte.toInt()
        tmYear = access.unsignedShort
        tmMon = access.unsignedByte.toInt()
        tmMday = access.unsignedByte.toInt()
        tmHour = access.unsignedByte.toInt()
        tmMin = access.unsignedByte.toInt()
        tmSec = access.unsignedByte.toInt()
        trigger = access.unsignedByte.toInt()
        temperature = access.unsignedShort
        humidity = access.unsignedShort
        battery = access.unsignedShort
        imgSegmentSize = access.unsignedByte.toInt()
        // An unsigned 32-bit id can exceed Int.MAX_VALUE, hence the Long property.
        sequenceId = access.unsignedInt
        pictureCount = access.unsignedShort
        hashSegmentSize = access.unsignedByte.toInt()
    }

    override fun packData() {
        // A new array is allocated only when none exists; otherwise the existing array is
        // overwritten in place from index 0.
        if (data == null) {
            data = ByteArray(correctDataLength)
        }
        val access = ByteBufferAccess(
            ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        )

        // Writing starts at offset 0 with the header constant, then repeats unpackData's field
        // order exactly.
        access.putUnsignedByte(header)
        access.putUnsignedByte(version.toShort())
        // guid!! throws NullPointerException if guid was never set.
        access.putBytes(Utility.hexStringToBytes(guid!!, 8))
        access.putUnsignedByte(deviceTypeId.toShort())
        access.putUnsignedByte(swMajorVersion.toShort())
        access.putUnsignedByte(swMinorVersion.toShort())
        access.putUnsignedByte(swBugfixVersion.toShort())
        access.putUnsignedShort(tmYear)
        access.putUnsignedByte(tmMon.toShort())
        access.putUnsignedByte(tmMday.toShort())
        access.putUnsignedByte(tmHour.toShort())
        access.putUnsignedByte(tmMin.toShort())
        access.putUnsignedByte(tmSec.toShort())
        access.putUnsignedByte(trigger.toShort())
        access.putUnsignedShort(temperature)
        access.putUnsignedShort(humidity)
        access.putUnsignedShort(battery)
        access.putUnsignedByte(imgSegmentSize.toShort())
        access.putUnsignedInt(sequenceId)
        access.putUnsignedShort(pictureCount)
        access.putUnsignedByte(hashSegmentSize.toShort())
    }

    override fun toString(): String {
        return "alarmV5 " + super.toString(" version: " + version +
                " guid: " + guid +
                " device_type_id: " + deviceTypeId +
                " sw_major_version: " + swMajorVersion +
                " sw_minor_version: " + swMinorVersion +
                " sw_bugfix_version: " + swBugfixVersion +
                " rtc: " + tmYear + "-" + tmMon + "-" + tmMday + " " + tmHour + ":" + tmMin + ":" + tmSec +
                " trigger: " + trigger +
                " temperature: " + temperature +
                " humidity: " + humidity +
                " battery: " + battery +
                " img_segment_size: " + imgSegmentSize +
                " sequence_id: " + sequenceId +
                " picture_count: " + pictureCount +
                " hash_segment_size: " + hashSegmentSize)
    }

    /**
     * After the base class reads its own part, this reads the fields in exactly the order
     * writeToParcel writes them. Any mismatch in order or type (readLong for sequenceId) shifts
     * every later value. packData then rebuilds the byte array from the restored fields.
     */
    private constructor(parcel: Parcel) : super(parcel) {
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
        hashSegmentSize = parcel.readInt()
        packData()
    }

    /**
     * Base fields are written first, so this must stay in step with the Parcel constructor.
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
        out.writeInt(hashSegmentSize)
    }

    /**
     * 0 means the parcel contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        const val correctDataLength = 36
        const val header = AlarmConst.PNB_ALARMV4

        @JvmField
        val CREATOR: Parcelable.Creator<AlarmV5Message> = object : Parcelable.Creator<AlarmV5Message> {
            override fun createFromParcel(parcel: Parcel): AlarmV5Message {
                return AlarmV5Message(parcel)
            }

            override fun newArray(size: Int): Array<AlarmV5Message?> {
                return arrayOfNulls(size)
            }
        }
    }
}
