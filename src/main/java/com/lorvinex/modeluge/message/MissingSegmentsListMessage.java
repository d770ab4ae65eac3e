/*
 * Converts a list of missing segment spans for one slot between a variable-length big-endian
 * payload and a DataSpan array, and carries the list through an Android Parcel. Receiving code
 * builds it from bytes, which runs unpackData. Sending code and the Parcel constructor set slotNo
 * and spanData, then run packData. spanData must be non-null before packData, toString or
 * writeToParcel, since each reads its length.
 */
package com.lorvinex.modeluge.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.message.ActiveMessage;
import com.lorvinex.util.ByteBufferAccess;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MissingSegmentsListMessage extends ActiveMessage { //helper class for unpacking data

    public final static short header = (short) 0xA4;
    /**
     * Covers only the fixed part (header, slotNo and span count bytes); a full payload adds four
     * bytes per span.
     */
    public final static int correctDataLength = 3;

    //parsed content
    public short slotNo = 0;
    /**
     * One run of segments; unpackData fills segmentNo and segmentCount from unsigned 16-bit
     * values, so each ranges from 0 to 65535.
     */
    public static class DataSpan {
        public int segmentNo;
        public int segmentCount;
    }
    public DataSpan[] spanData = null;


    public MissingSegmentsListMessage(int src, int dst, int group, int type, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, type, data);
        unpackData();
    }

    public MissingSegmentsListMessage(int src, int dst, int type, short slotNo, DataSpan[] spanData) {
        this.type = type;
        this.src = src;
        this.dst = dst;
        this.slotNo = slotNo;
        this.spanData = spanData;
        packData();
    }

    public void unpackData() throws ClassNotFoundException {
        // A payload shorter than the fixed part is rejected before the span count byte is read.
        if (data == null || data.length < correctDataLength) {
            throw new ClassNotFoundException();
        }

        ByteBufferAccess bba = new ByteBufferAccess((ByteBuffer) ((Buffer) ByteBuffer.wrap(data)
                .order(ByteOrder.BIG_ENDIAN)).position(1));
        slotNo = (short) bba.getUnsignedByte();
        short numSpans = (short) bba.getUnsignedByte();
        // each span takes 4 bytes after the 3-byte header
        if (numSpans * 4 != data.length - correctDataLength) {
            throw new ClassNotFoundException();
        }

        spanData = new DataSpan[numSpans];
        for (short i = 0; i < numSpans; ++i) {
            spanData[i] = new DataSpan();
            spanData[i].segmentNo = bba.getUnsignedShort();
            spanData[i].segmentCount = bba.getUnsignedShort();
        }

    }

    public void packData() {
        if (data == null) {
            // Sized from spanData, so three spans give 3 + 12 = 15 bytes; an array that already
            // exists is reused as it is.
            data = new byte[correctDataLength + 4 * spanData.length];
        }
        ByteBufferAccess bba = new ByteBufferAccess(ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN));
        bba.putUnsignedByte(header);
        bba.putUnsignedByte(slotNo);
        // The count goes out as a single byte, matching the unsigned byte that unpackData reads
        // back.
        bba.putUnsignedByte(spanData.length);
        for (DataSpan span : spanData) {
            bba.putUnsignedShort(span.segmentNo);
            bba.putUnsignedShort(span.segmentCount);
        }
    }

    public String toString() {
        StringBuilder bldr = new StringBuilder("slotNo: " + slotNo + " numSpans: " + spanData.length + " spans: (");
        for (DataSpan span : spanData) {
            bldr.append("(").append(span.segmentNo).append(", ").append(span.segmentCount).append("), ");
        }
        bldr.append(")");

        return "modeluge missing segments listView " + super.toString(bldr.toString());
    }

    /**
     * Parcelable stuff
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(slotNo);
        // The span count comes before the pairs so the Parcel constructor knows how many to read;
        // the order must match that constructor exactly.
        dest.writeInt(spanData.length);
        for (DataSpan span : spanData) {
            dest.writeInt(span.segmentNo);
            dest.writeInt(span.segmentCount);
        }
    }

    private MissingSegmentsListMessage(Parcel source) {
        super(source);
        slotNo = (short) source.readInt();
        // The count is narrowed to short before it sizes the array.
        short numSpans = (short) source.readInt();
        spanData = new DataSpan[numSpans];
        for (short i = 0; i < numSpans; ++i) {
            spanData[i] = new DataSpan();
            spanData[i].segmentNo = source.readInt();
            spanData[i].segmentCount = source.readInt();
        }
        packData();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MissingSegmentsListMessage> CREATOR = new Parcelable.Creator<MissingSegmentsListMessage>() {
        @Override
        public MissingSegmentsListMessage createFromParcel(Parcel source) {
            return new MissingSegmentsListMessage(source);
        }

        @Override
        public MissingSegmentsListMessage[] newArray(int size) {
            return new MissingSegmentsListMessage[size];
        }
    };

}
