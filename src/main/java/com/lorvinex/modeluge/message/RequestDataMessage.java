/*
 * Converts a request for data from a volume between an 8-byte big-endian payload and the volumeId,
 * addr and len fields, and carries them through an Android Parcel. The byte-array constructor
 * parses the payload with unpackData. The field constructor and the Parcel constructor fill the
 * fields first and then build the payload with packData.
 */
package com.lorvinex.modeluge.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.message.ActiveMessage;
import com.lorvinex.util.ByteBufferAccess;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RequestDataMessage extends ActiveMessage { //helper class for unpacking data

    public final static short header = (short) 0xA7;
    /**
     * Header 1, volumeId 2, addr 4 and len 1 byte add up to 8.
     */
    public final static int correctDataLength = 8;

    //parsed content
    private int volumeId = 0;
    /**
     * addr is a long so the unsigned 32-bit address from the payload stays non-negative up to
     * 4294967295; len is a short that holds the 0 to 255 length byte.
     */
    public long addr = 0;
    private short len = 0;

    public RequestDataMessage(int src, int dst, int type, int volumeId, int addr, short len) {
        this.type = type;
        this.src = src;
        this.dst = dst;
        this.volumeId = volumeId;
        this.addr = addr;
        this.len = len;
        packData();
    }


    public RequestDataMessage(int src, int dst, int group, int type, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, type, data);
        unpackData();
    }

    public void unpackData() throws ClassNotFoundException {
        if (data == null || data.length != correctDataLength) {
            // Only a payload of exactly 8 bytes is accepted; any other length throws before a
            // field is touched.
            throw new ClassNotFoundException();
        }
        ByteBufferAccess bba = new ByteBufferAccess((ByteBuffer) ((Buffer) ByteBuffer.wrap(data)
                .order(ByteOrder.BIG_ENDIAN)).position(1));
        // Offsets after the header: volumeId at 1 to 2, addr at 3 to 6 and len at 7.
        volumeId = bba.getUnsignedShort();
        addr = bba.getUnsignedInt();
        len = (short) bba.getUnsignedByte();

    }

    public void packData() {
        if (data == null) {
            data = new byte[correctDataLength];

        }
        ByteBufferAccess bba = new ByteBufferAccess(ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN));
        bba.putUnsignedByte(header);
        bba.putUnsignedShort(volumeId);
        bba.putUnsignedInt(addr);
        // len takes one byte, so the receiving side reads a value from 0 to 255.
        bba.putUnsignedByte(len);
    }

    public String toString() {
        return "modeluge req flash data " + super.toString("volumeId: " + volumeId +
                "addr: " + addr +
                "len: " + len);
    }

    /**
     * Parcelable stuff
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(volumeId);
        // addr travels as a long and len as an int, matching the reads in the Parcel constructor
        // in order.
        dest.writeLong(addr);
        dest.writeInt(len);
    }

    private RequestDataMessage(Parcel source) {
        super(source);
        volumeId = source.readInt();
        addr = source.readLong();
        len = (short) source.readInt();
        // Packing after the reads keeps data in step with the parcelled fields.
        packData();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<RequestDataMessage> CREATOR = new Parcelable.Creator<RequestDataMessage>() {

        @Override
        public RequestDataMessage createFromParcel(Parcel source) {
            return new RequestDataMessage(source);
        }

        @Override
        public RequestDataMessage[] newArray(int size) {
            return new RequestDataMessage[size];
        }
    };

}
