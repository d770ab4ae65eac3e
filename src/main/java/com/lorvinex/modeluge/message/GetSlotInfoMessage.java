/*
 * Encodes and decodes a two-byte request for one slot: header 0xAA at offset 0 and the slot number
 * at offset 1. Parsing goes from data into slotNo with unpackData. The field and parcel
 * constructors go from slotNo into data with packData.
 */
package com.lorvinex.modeluge.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.message.ActiveMessage;
import com.lorvinex.util.ByteBufferAccess;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GetSlotInfoMessage extends ActiveMessage {
    public static final short header = (short) 0xAA;
    public static final int correctDataLength = 2;

    /**
     * Holds one unsigned byte, 0..255, widened to short so values above 127 stay positive.
     */
    public short slotNo = 0;

    public GetSlotInfoMessage(int src, int dst, int group, int type, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, type, data);
        unpackData();
    }

    public GetSlotInfoMessage(int src, int dst, int type, short slotNo) {
        this.type = type;
        this.src = src;
        this.dst = dst;

        this.slotNo = slotNo;
        packData();
    }

    /* PARCELABLE */
    private GetSlotInfoMessage(Parcel in) {
        super(in);
        // Written as an int by writeToParcel and narrowed back here; the read order must match the
        // write order.
        slotNo = (short) in.readInt();
        packData();
    }

    @Override
    public void unpackData() throws ClassNotFoundException {
        // Exactly two bytes are required; other lengths are rejected as another message type and
        // make the constructor throw.
        if (data == null || data.length != correctDataLength)
            throw new ClassNotFoundException();

        // Skips the header at offset 0; position is called through Buffer so the call binds to the
        // Buffer method.
        ByteBufferAccess buf = new ByteBufferAccess(
                (ByteBuffer) ((Buffer) ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)).position(1));

        slotNo = (short) buf.getUnsignedByte();
    }

    @Override
    public void packData() {
        if (data == null)
            data = new byte[correctDataLength];

        ByteBufferAccess buf = new ByteBufferAccess(ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN));

        buf.putUnsignedByte(header);
        buf.putUnsignedByte(slotNo);
    }

    @Override
    public String toString() {
        return "modeluge get slot info " +
                super.toString("slotNo: " + slotNo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(slotNo);
    }

    public static final Parcelable.Creator<GetSlotInfoMessage> CREATOR = new Parcelable.Creator<GetSlotInfoMessage>() {
        @Override
        public GetSlotInfoMessage createFromParcel(Parcel source) {
            return new GetSlotInfoMessage(source);
        }

        @Override
        public GetSlotInfoMessage[] newArray(int size) {
            return new GetSlotInfoMessage[size];
        }
    };
}
