/*
 * Converts one segment of slot data between a big-endian payload and its fields, and carries them
 * through an Android Parcel. The payload is a 6-byte fixed part followed by that many bytes of
 * segData; the fixed part holds the header, modelugeGroup, slotNo, a two-byte segmentNo and a
 * length byte. The byte-array constructor checks and parses it with unpackData. The other
 * constructors set the fields and build the payload with packData, which needs segData to be
 * non-null.
 */
package com.lorvinex.modeluge.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.message.ActiveMessage;
import com.lorvinex.util.ByteBufferAccess;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SegmentMessage extends ActiveMessage { //helper class for unpacking data

    public final static short header = (short) 0xA5;
    /**
     * Minimum length: the fixed part with no segment bytes.
     */
    public final static int correctDataLength = 6;

    //parsed content
    private short modelugeGroup = 0;
    public short slotNo = 0;
    public int segmentNo = 0;
    public byte[] segData = null;

    public SegmentMessage(int src, int dst, int group, int type, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, type, data);
        unpackData();
    }

    public SegmentMessage(int src, int dst, int type, short modelugeGroup, short slotNo, int segmentNo, byte[] segData) {
        this.type = type;
        this.src = src;
        this.dst = dst;
        this.modelugeGroup = modelugeGroup;
        this.slotNo = slotNo;
        this.segmentNo = segmentNo;
        this.segData = segData;
        packData();
    }

    public void unpackData() throws ClassNotFoundException {
        // Rejects payloads too short to hold the length byte before it is read.
        if (data == null || data.length < correctDataLength) {
            throw new ClassNotFoundException();
        }
        ByteBufferAccess bba = new ByteBufferAccess((ByteBuffer) ((Buffer) ByteBuffer.wrap(data)
                .order(ByteOrder.BIG_ENDIAN)).position(1));
        modelugeGroup = (short) bba.getUnsignedByte();
        slotNo = (short) bba.getUnsignedByte();
        segmentNo = bba.getUnsignedShort();
        int len = bba.getUnsignedByte();
        // The length byte must equal the bytes left after the fixed part; for example, a 16-byte
        // payload needs a length byte of 10.
        if (len != data.length - correctDataLength) {
            throw new ClassNotFoundException();
        }
        segData = bba.getBytes(len);
    }

    public void packData() {
        if (data == null) {
            // Sized to fit segData, so 10 bytes of data give a 16-byte payload; an array that
            // already exists is reused.
            data = new byte[correctDataLength + segData.length];
        }
        ByteBufferAccess bba = new ByteBufferAccess(ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN));
        bba.putUnsignedByte(header);
        bba.putUnsignedByte(modelugeGroup);
        bba.putUnsignedByte(slotNo);
        bba.putUnsignedShort(segmentNo);
        // The length goes out as one byte, which unpackData checks against the payload size.
        bba.putUnsignedByte(segData.length);
        bba.putBytes(segData);
    }

    public String toString() {
        return "modeluge segment data " + super.toString("segmentNo: " + segmentNo +
                " modelugeGroup: " + modelugeGroup +
                " slotNo: " + slotNo +
                " len: " + segData.length);
    }


    /**
     * Parcelable stuff
     */
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(modelugeGroup);
        dest.writeInt(slotNo);
        dest.writeInt(segmentNo);
        // writeByteArray stores the array length along with the bytes, so createByteArray in the
        // Parcel constructor can rebuild segData at the same size.
        dest.writeByteArray(segData);
    }

    private SegmentMessage(Parcel source) {
        super(source);
        modelugeGroup = (short) source.readInt();
        slotNo = (short) source.readInt();
        segmentNo = source.readInt();
        segData = source.createByteArray();
        // Rebuilds data from the fields, sized from the segData just read.
        packData();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SegmentMessage> CREATOR = new Parcelable.Creator<SegmentMessage>() {
        @Override
        public SegmentMessage createFromParcel(Parcel source) {
            return new SegmentMessage(source);
        }

        @Override
        public SegmentMessage[] newArray(int size) {
            return new SegmentMessage[size];
        }
    };

}
