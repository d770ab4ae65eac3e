/*
 * Encodes and decodes a 22-byte information report made of a header byte followed by thirteen
 * unsigned big-endian fields. Received bytes pass through unpackData into the fields; the field
 * and parcel constructors fill the fields and then produce the bytes with packData. Two separate
 * contracts apply: the byte layout shared by packData and unpackData, and the field order shared
 * by writeToParcel and the parcel constructor. Each pair must be changed together.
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

public class InfoMessage extends ActiveMessage {
    public static final short header = (short) 0xAE;
    /**
     * Sum of the layout: header 1, modelugeApiVersion 1, modelugeImplementationVersion 2, the two
     * bootloader values and programmingError 1 each, identTimestamp and identUidhash 4 each,
     * deviceType 1, hardwareVersion 2, and the last four fields 1 each: 1+1+2+3+8+1+2+4 = 22.
     */
    public static final int correctDataLength = 22;

    /**
     * Field types are one size wider than their wire widths. One-byte values use short, two-byte
     * values use int and four-byte values use long, so unsigned values keep their full positive
     * range.
     */
    private short modelugeApiVersion = 0;
    public int modelugeImplementationVersion = 0;
    private short bootloaderApiVersion = 0;
    private short bootloaderImplementationVersion = 0;
    public short programmingError = 0;
    private long identTimestamp = 0;
    public long identUidhash = 0;
    public short deviceType = 0;
    public int hardwareVersion = 0;
    private short modelugeGroup = 0;
    private short bootCount = 0;
    public short swMajorVersion = 0;
    public short swMinorVersion = 0;

    public InfoMessage(int src, int dst, int group, int type, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, type, data);
        unpackData();
    }

    public InfoMessage(int src, int dst, int type, short modelugeApiVersion, int modelugeImplementationVersion, short bootloaderApiVersion, short bootloaderImplementationVersion, short programmingError, long identTimestamp, long identUidhash, short deviceType, int hardwareVersion, short modelugeGroup, short bootCount, short swMajorVersion, short swMinorVersion) {
        this.type = type;
        this.src = src;
        this.dst = dst;

        this.modelugeApiVersion = modelugeApiVersion;
        this.modelugeImplementationVersion = modelugeImplementationVersion;
        this.bootloaderApiVersion = bootloaderApiVersion;
        this.bootloaderImplementationVersion = bootloaderImplementationVersion;
        this.programmingError = programmingError;
        this.identTimestamp = identTimestamp;
        this.identUidhash = identUidhash;
        this.deviceType = deviceType;
        this.hardwareVersion = hardwareVersion;
        this.modelugeGroup = modelugeGroup;
        this.bootCount = bootCount;
        this.swMajorVersion = swMajorVersion;
        this.swMinorVersion = swMinorVersion;
        packData();
    }

    /* PARCELABLE */
    private InfoMessage(Parcel in) {
        super(in);
        // Reads back in exactly the order writeToParcel writes; the short fields travel as ints
        // and the two four-byte fields as longs.
        modelugeApiVersion = (short) in.readInt();
        modelugeImplementationVersion = in.readInt();
        bootloaderApiVersion = (short) in.readInt();
        bootloaderImplementationVersion = (short) in.readInt();
        programmingError = (short) in.readInt();
        identTimestamp = in.readLong();
        identUidhash = in.readLong();
        deviceType = (short) in.readInt();
        hardwareVersion = in.readInt();
        modelugeGroup = (short) in.readInt();
        bootCount = (short) in.readInt();
        swMajorVersion = (short) in.readInt();
        swMinorVersion = (short) in.readInt();
        // Regenerates the 22-byte payload from the restored fields so data matches them.
        packData();
    }

    @Override
    public void unpackData() throws ClassNotFoundException {
        // Only exactly 22 bytes are accepted; a different length is rejected as another message
        // type and the constructor throws.
        if (data == null || data.length != correctDataLength)
            throw new ClassNotFoundException();

        // Reading starts at offset 1, past the header; position is called through Buffer so the
        // call binds to the Buffer method.
        ByteBufferAccess buf = new ByteBufferAccess(
                (ByteBuffer) ((Buffer) ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)).position(1));

        modelugeApiVersion = (short) buf.getUnsignedByte();
        modelugeImplementationVersion = (int) buf.getUnsignedShort();
        bootloaderApiVersion = (short) buf.getUnsignedByte();
        bootloaderImplementationVersion = (short) buf.getUnsignedByte();
        programmingError = (short) buf.getUnsignedByte();
        // Offsets 7-10 and 11-14 are read as unsigned 32-bit values into longs, so bytes FF FF FF
        // FF give 4294967295 rather than -1.
        identTimestamp = buf.getUnsignedInt();
        identUidhash = buf.getUnsignedInt();
        // Offset 15; the following two-byte hardwareVersion spans offsets 16-17, so bytes 01 02
        // give 258.
        deviceType = (short) buf.getUnsignedByte();
        hardwareVersion = (int) buf.getUnsignedShort();
        modelugeGroup = (short) buf.getUnsignedByte();
        bootCount = (short) buf.getUnsignedByte();
        swMajorVersion = (short) buf.getUnsignedByte();
        swMinorVersion = (short) buf.getUnsignedByte();
    }

    @Override
    public void packData() {
        // An existing array is overwritten in place; only a missing one is allocated, at 22 bytes.
        if (data == null)
            data = new byte[correctDataLength];

        ByteBufferAccess buf = new ByteBufferAccess(ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN));

        // Write order is the wire order and must mirror the reads in unpackData field for field.
        buf.putUnsignedByte(header);
        buf.putUnsignedByte(modelugeApiVersion);
        buf.putUnsignedShort(modelugeImplementationVersion);
        buf.putUnsignedByte(bootloaderApiVersion);
        buf.putUnsignedByte(bootloaderImplementationVersion);
        buf.putUnsignedByte(programmingError);
        buf.putUnsignedInt(identTimestamp);
        buf.putUnsignedInt(identUidhash);
        buf.putUnsignedByte(deviceType);
        buf.putUnsignedShort(hardwareVersion);
        buf.putUnsignedByte(modelugeGroup);
        buf.putUnsignedByte(bootCount);
        buf.putUnsignedByte(swMajorVersion);
        buf.putUnsignedByte(swMinorVersion);
    }

    @Override
    public String toString() {
        // deviceType is shown through Device.typeToString rather than as a raw number; the other
        // fields print as decimal.
        return "modeluge info message " +
                super.toString("modelugeApiVersion: " + modelugeApiVersion +
                        " modelugeImplementationVersion: " + modelugeImplementationVersion +
                        " bootloaderApiVersion: " + bootloaderApiVersion +
                        " bootloaderImplementationVersion: " + bootloaderImplementationVersion +
                        " programmingError: " + programmingError +
                        " identTimestamp: " + identTimestamp +
                        " identUidhash: " + identUidhash +
                        " deviceType: " + Device.typeToString(deviceType) +
                        " hardwareVersion: " + hardwareVersion +
                        " modelugeGroup: " + modelugeGroup +
                        " bootCount: " + bootCount +
                        " swMajorVersion: " + swMajorVersion +
                        " swMinorVersion: " + swMinorVersion);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(modelugeApiVersion);
        dest.writeInt(modelugeImplementationVersion);
        dest.writeInt(bootloaderApiVersion);
        dest.writeInt(bootloaderImplementationVersion);
        dest.writeInt(programmingError);
        dest.writeLong(identTimestamp);
        dest.writeLong(identUidhash);
        dest.writeInt(deviceType);
        dest.writeInt(hardwareVersion);
        dest.writeInt(modelugeGroup);
        dest.writeInt(bootCount);
        dest.writeInt(swMajorVersion);
        dest.writeInt(swMinorVersion);
    }

    public static final Parcelable.Creator<InfoMessage> CREATOR = new Parcelable.Creator<InfoMessage>() {
        @Override
        public InfoMessage createFromParcel(Parcel source) {
            return new InfoMessage(source);
        }

        @Override
        public InfoMessage[] newArray(int size) {
            return new InfoMessage[size];
        }
    };
}
