/*
 * Converts a slot-info message between a fixed 25-byte big-endian payload in the inherited data
 * array, typed public fields, and an Android Parcel. The field-value constructor fills the fields
 * and packs them into data, while the byte-array constructor hands the received bytes to the base
 * class and unpacks them into the fields. Parcel transfer writes the fields one by one, and the
 * Parcel constructor reads them back in the same order before repacking, so data again matches the
 * fields. packData writes the header byte first, and unpackData skips that byte without checking
 * it.
 */
package com.lorvinex.modeluge.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.message.ActiveMessage;
import com.lorvinex.smartexp.device.Device;
import com.lorvinex.util.ByteBufferAccess;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SlotInfoMessage extends ActiveMessage {
    /**
     * packData writes this as byte 0, and unpackData starts reading at position 1 without
     * comparing it.
     */
    public static final short header = 0xac;
    /**
     * The sum of the wire widths: 1 header + 1 + 1 + 1 + 2 + 4 + 1 + 2 + 4 + 4 + 2 + 2 = 25 bytes.
     */
    public static final int correctDataLength = 25;

    /**
     * Each field is wider than its wire field so the unsigned value fits: an unsigned byte goes in
     * a short, an unsigned 16-bit value in an int and an unsigned 32-bit value in a long.
     */
    public short slotNo = 0;
    public short maxSegmentSize = 0;
    public boolean slotEmpty = false;
    public int modelugeImplementationVersion = 0;
    public long slotSize = 0;
    public short deviceType = 0;
    public int hardwareVersion = 0;
    public long identTimestamp = 0;
    public long identUidhash = 0;
    public int slotCrc = 0;
    public int crc = 0;

    /**
     * The base fields are assigned directly, with no super call that takes data, so packData
     * builds the payload from the values set here.
     */
    public SlotInfoMessage(int src, int dst, int type, short slotNo, short maxSegmentSize, boolean slotEmpty, int modelugeImplementationVersion, long slotSize, short deviceType, int hardwareVersion, long identTimestamp, long identUidhash, int slotCrc, int crc) {
        this.type = type;
        this.src = src;
        this.dst = dst;
        this.slotNo = slotNo;
        this.maxSegmentSize = maxSegmentSize;
        this.slotEmpty = slotEmpty;
        this.modelugeImplementationVersion = modelugeImplementationVersion;
        this.slotSize = slotSize;
        this.deviceType = deviceType;
        this.hardwareVersion = hardwareVersion;
        this.identTimestamp = identTimestamp;
        this.identUidhash = identUidhash;
        this.slotCrc = slotCrc;
        this.crc = crc;
        packData();
    }

    public SlotInfoMessage(int src, int dst, int group, int type, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, type, data);
        unpackData();
    }

    @Override
    public void unpackData() throws ClassNotFoundException {
        // A null payload or any length other than 25 throws ClassNotFoundException, so a wrongly
        // sized payload never reaches the reads below.
        if (data == null || data.length != correctDataLength)
            throw new ClassNotFoundException();

        // Calling position through Buffer and casting back gives a ByteBuffer whose reads begin at
        // index 1, just after the header byte.
        ByteBuffer buffer = (ByteBuffer) ((Buffer) ByteBuffer.
                wrap(data).order(ByteOrder.BIG_ENDIAN)).
                position(1);
        ByteBufferAccess access = new ByteBufferAccess(buffer);

        // The reads consume bytes in the same order and widths that packData writes them, so
        // reordering either method breaks round-tripping. For example, slotSize bytes 00 00 10 00
        // decode to 4096.
        slotNo = (short) access.getUnsignedByte();
        maxSegmentSize = (short) access.getUnsignedByte();
        slotEmpty = access.getUnsignedByte() != 0;
        modelugeImplementationVersion = access.getUnsignedShort();
        slotSize = access.getUnsignedInt();
        deviceType = (short) access.getUnsignedByte();
        hardwareVersion = access.getUnsignedShort();
        identTimestamp = access.getUnsignedInt();
        identUidhash = access.getUnsignedInt();
        slotCrc = access.getUnsignedShort();
        crc = access.getUnsignedShort();
    }

    @Override
    public void packData() {
        // An existing array is reused and overwritten from index 0; only a null array is replaced
        // by a fresh 25-byte one.
        if (data == null)
            data = new byte[correctDataLength];

        ByteBuffer buffer = ByteBuffer.
                wrap(data).order(ByteOrder.BIG_ENDIAN);
        ByteBufferAccess access = new ByteBufferAccess(buffer);

        access.putUnsignedByte(header);
        access.putUnsignedByte(slotNo);
        access.putUnsignedByte(maxSegmentSize);
        // The boolean travels as 1 or 0, and unpackData treats any nonzero byte as true.
        access.putUnsignedByte(slotEmpty ? 1 : 0);
        access.putUnsignedShort(modelugeImplementationVersion);
        access.putUnsignedInt(slotSize);
        access.putUnsignedByte(deviceType);
        access.putUnsignedShort(hardwareVersion);
        access.putUnsignedInt(identTimestamp);
        access.putUnsignedInt(identUidhash);
        access.putUnsignedShort(slotCrc);
        access.putUnsignedShort(crc);
    }

    @Override
    public String toString() {
        // deviceType is shown through Device.typeToString, and every other field is shown as its
        // raw number.
        return "modeluge slot info " + super.toString("slotNo: " + slotNo + " maxSegmentSize: " + maxSegmentSize +
                " slotEmpty: " + slotEmpty + " modelugeImplementationVersion: " + modelugeImplementationVersion + " slotSize: " + slotSize +
                " deviceType: " + Device.typeToString(deviceType) + " hardwareVersion: " + hardwareVersion + " identTimestamp: " + identTimestamp + " identUidhash: " + identUidhash +
                " slotCrc: " + slotCrc + " crc: " + crc);
    }

    /**
     * Fields are read in exactly the order and types that writeToParcel writes them, with short
     * fields carried as int. packData then rebuilds data from the restored fields.
     */
    private SlotInfoMessage(Parcel in) {
        super(in);
        slotNo = (short) in.readInt();
        maxSegmentSize = (short) in.readInt();
        slotEmpty = in.readByte() != 0;
        modelugeImplementationVersion = in.readInt();
        slotSize = in.readLong();
        deviceType = (short) in.readInt();
        hardwareVersion = in.readInt();
        identTimestamp = in.readLong();
        identUidhash = in.readLong();
        slotCrc = in.readInt();
        crc = in.readInt();
        packData();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class writes its part first, matching super(in) in the Parcel constructor,
        // which reads it before the fields.
        super.writeToParcel(dest, flags);
        dest.writeInt(slotNo);
        dest.writeInt(maxSegmentSize);
        dest.writeByte((byte) (slotEmpty ? 1 : 0));
        dest.writeInt(modelugeImplementationVersion);
        dest.writeLong(slotSize);
        dest.writeInt(deviceType);
        dest.writeInt(hardwareVersion);
        dest.writeLong(identTimestamp);
        dest.writeLong(identUidhash);
        dest.writeInt(slotCrc);
        dest.writeInt(crc);
    }

    /**
     * Android's Parcelable mechanism uses this static CREATOR to rebuild instances and arrays from
     * a Parcel.
     */
    public static final Parcelable.Creator<SlotInfoMessage> CREATOR = new Parcelable.Creator<SlotInfoMessage>() {
        @Override
        public SlotInfoMessage createFromParcel(Parcel in) {
            return new SlotInfoMessage(in);
        }

        @Override
        public SlotInfoMessage[] newArray(int size) {
            return new SlotInfoMessage[size];
        }
    };
}
