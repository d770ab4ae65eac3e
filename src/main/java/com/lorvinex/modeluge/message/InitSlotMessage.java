/*
 * Converts an init-slot message between its fixed 24-byte big-endian payload and typed fields, and
 * carries those fields through an Android Parcel. The byte-array constructor runs unpackData to
 * fill the fields from a received payload. The field constructor and the Parcel constructor set
 * the fields first and then run packData to build the payload. After any constructor returns, the
 * data array and the fields describe the same message.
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

public class InitSlotMessage extends ActiveMessage { //helper class for unpacking data

    /**
     * Written as the first payload byte by packData; unpackData starts reading just past it.
     */
    public final static short header = (short) 0xAB;
    /**
     * Byte count of the payload: 1 header, 1 slotNo, 1 slotEmpty flag, 2 version, 4 slotSize, 1
     * deviceType, 2 hardwareVersion, 4 identTimestamp, 4 identUidhash, 2 slotCrc and 2 crc, for 24
     * in all.
     */
    public final static int correctDataLength = 24;
    //parsed content
    public short slotNo = 0;
    /**
     * Each unsigned wire value is held in a wider type so it stays non-negative: a byte in a short
     * (0 to 255), a 16-bit value in an int (0 to 65535), and a 32-bit value in a long (0 to
     * 4294967295).
     */
    private boolean slotEmpty = false;
    private int modelugeImplementationVersion = 0;
    private long slotSize = 0;
    public short deviceType = 0;
    private int hardwareVersion = 0;
    private long identTimestamp = 0;
    private long identUidhash = 0;
    private int slotCrc = 0;
    private int crc = 0;

    public InitSlotMessage(int src, int dst, int group, int type, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, type, data);
        unpackData();
    }

    /**
     * Fields are stored as given with no range check; packData then writes each one at its wire
     * width.
     */
    public InitSlotMessage(int src, int dst, int type, short slotNo, boolean slotEmpty,
                           int modelugeImplementationVersion, long slotSize, short deviceType, int hardwareVersion,
                           long identTimestamp, long identUidhash, int slotCrc, int crc) {
        this.type = type;
        this.src = src;
        this.dst = dst;
        this.slotNo = slotNo;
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

    /**
     * Any payload whose length is not exactly 24 is rejected with ClassNotFoundException, which
     * the byte-array constructor passes on to its caller.
     */
    public void unpackData() throws ClassNotFoundException {
        if (data == null || data.length != correctDataLength) {
            throw new ClassNotFoundException();
        }
        // The Buffer cast makes the call bind to Buffer.position, which returns a Buffer, so the
        // result is cast back; position 1 skips the header byte.
        ByteBufferAccess bba = new ByteBufferAccess((ByteBuffer) ((Buffer) ByteBuffer.wrap(data)
                .order(ByteOrder.BIG_ENDIAN)).position(1));
        slotNo = (short) bba.getUnsignedByte();
        // Any nonzero byte counts as an empty slot, while packData only ever writes 1 or 0.
        slotEmpty = bba.getUnsignedByte() != 0;
        modelugeImplementationVersion = bba.getUnsignedShort();
        slotSize = bba.getUnsignedInt();
        deviceType = (short) bba.getUnsignedByte();
        hardwareVersion = bba.getUnsignedShort();
        identTimestamp = bba.getUnsignedInt();
        identUidhash = bba.getUnsignedInt();
        slotCrc = bba.getUnsignedShort();
        crc = bba.getUnsignedShort();
    }

    public void packData() {
        // A fresh 24-byte array is made only when none exists; an existing array is overwritten
        // from offset 0 in the same order unpackData reads.
        if (data == null) {
            data = new byte[correctDataLength];
        }
        ByteBufferAccess bba = new ByteBufferAccess(ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN));
        bba.putUnsignedByte(header);
        bba.putUnsignedByte(slotNo);
        bba.putUnsignedByte(slotEmpty ? 1 : 0);
        bba.putUnsignedShort(modelugeImplementationVersion);
        bba.putUnsignedInt(slotSize);
        bba.putUnsignedByte(deviceType);
        bba.putUnsignedShort(hardwareVersion);
        bba.putUnsignedInt(identTimestamp);
        bba.putUnsignedInt(identUidhash);
        bba.putUnsignedShort(slotCrc);
        bba.putUnsignedShort(crc);
    }


    public String toString() {
        return "modeluge init slot " + super.toString("slotNo: " + slotNo +
                " slotEmpty: " + slotEmpty +
                " modelugeImplementationVersion: " + modelugeImplementationVersion +
                " slotSize: " + slotSize +
                " deviceType: " + Device.typeToString(deviceType) +
                " hardwareVersion: " + hardwareVersion +
                " identTimestamp: " + identTimestamp +
                " identUidhash: " + identUidhash +
                " slotCrc: " + slotCrc +
                " crc: " + crc);
    }

    /**
     * Parcelable stuff
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields follow the base class content in a fixed order that the private Parcel
        // constructor reads back one for one; the short and int fields travel as ints and the long
        // fields as longs, so changing the order on either side breaks the round trip.
        super.writeToParcel(dest, flags);
        dest.writeInt(slotNo);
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

    private InitSlotMessage(Parcel source) {
        super(source);
        slotNo = (short) source.readInt();
        slotEmpty = source.readByte() != 0;
        modelugeImplementationVersion = source.readInt();
        slotSize = source.readLong();
        deviceType = (short) source.readInt();
        hardwareVersion = source.readInt();
        identTimestamp = source.readLong();
        identUidhash = source.readLong();
        slotCrc = source.readInt();
        crc = source.readInt();
        // Rebuilds the payload from the fields just read, so data matches them.
        packData();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Android calls this creator to rebuild instances and arrays from a Parcel; it routes to the
     * private Parcel constructor.
     */
    public static final Parcelable.Creator<InitSlotMessage> CREATOR = new Parcelable.Creator<InitSlotMessage>() {

        @Override
        public InitSlotMessage createFromParcel(Parcel source) {
            return new InitSlotMessage(source);
        }

        @Override
        public InitSlotMessage[] newArray(int size) {
            return new InitSlotMessage[size];
        }
    };

}
