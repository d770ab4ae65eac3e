/*
 * Encodes and decodes a flash data message: an 8-byte fixed part followed by a variable payload.
 * The layout is header 0xA8 at offset 0, volumeId in bytes 1-2, addr in bytes 3-6, the payload
 * length at byte 7, then the payload itself, all big-endian. The field constructor and the parcel
 * constructor build data from the fields with packData; the byte-array constructor goes the other
 * way through unpackData.
 */
package com.lorvinex.modeluge.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.message.ActiveMessage;
import com.lorvinex.util.ByteBufferAccess;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataMessage extends ActiveMessage {
    public static final short header = (short) 0xA8;
    /**
     * Size of the fixed part only; the total length is this plus the payload length.
     */
    public static final int correctDataLength = 8;

    private int volumeId = 0;
    public long addr = 0;
    private byte[] flashData = null;

    public DataMessage(int src, int dst, int type, int volumeId, long addr, byte[] flashData) {
        this.type = type;
        this.src = src;
        this.dst = dst;

        this.volumeId = volumeId;
        this.addr = addr;
        this.flashData = flashData;
        packData();
    }

    public DataMessage(int src, int dst, int group, int type, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, type, data);
        unpackData();
    }

    /* PARCELABLE */
    private DataMessage(Parcel in) {
        super(in);
        volumeId = in.readInt();
        addr = in.readLong();
        flashData = in.createByteArray();
        packData();
    }

    @Override
    public void unpackData() throws ClassNotFoundException {
        // Fewer than 8 bytes cannot hold the fixed part, so the bytes are rejected as not being
        // this message type.
        if (data == null || data.length < correctDataLength)
            throw new ClassNotFoundException();

        ByteBufferAccess buf = new ByteBufferAccess(
                (ByteBuffer) ((Buffer) ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)).position(1));

        volumeId = buf.getUnsignedShort();
        addr = buf.getUnsignedInt();
        short len = (short) buf.getUnsignedByte();
        // The length byte must match what is left after the fixed part: a 12-byte array needs a
        // length of 4.
        if (len != data.length - correctDataLength)
            throw new ClassNotFoundException();
        flashData = buf.getBytes(len);
    }

    @Override
    public void packData() {
        // flashData must be set before this runs, since both the array size and the length byte
        // come from it; with 4 payload bytes the new array is 12 bytes long.
        if (data == null)
            data = new byte[correctDataLength + flashData.length];

        ByteBufferAccess buf = new ByteBufferAccess(ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN));

        buf.putUnsignedByte(header);
        buf.putUnsignedShort(volumeId);
        buf.putUnsignedInt(addr);
        buf.putUnsignedByte(flashData.length);
        buf.putBytes(flashData);
    }

    @Override
    public String toString() {
        return "modeluge flash data " +
                super.toString("volumeId: " + volumeId +
                        " addr: " + addr +
                        " len: " + flashData.length);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(volumeId);
        dest.writeLong(addr);
        dest.writeByteArray(flashData);
    }

    public static final Parcelable.Creator<DataMessage> CREATOR = new Parcelable.Creator<DataMessage>() {
        @Override
        public DataMessage createFromParcel(Parcel source) {
            return new DataMessage(source);
        }

        @Override
        public DataMessage[] newArray(int size) {
            return new DataMessage[size];
        }
    };
}
