/*
 * Builds and parses a two-byte acknowledgement payload: byte 0 holds the header 0xFC and byte 1
 * the number of the message being answered. Received bytes enter through the five-argument
 * constructor and unpackData, which fills inResponseTo. Locally built messages go the other way,
 * from the field through packData into data. A parcel carries only inResponseTo after the base
 * state, and data is rebuilt with packData on arrival.
 */
package com.lorvinex.modeluge.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.message.ActiveMessage;
import com.lorvinex.util.ByteBufferAccess;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AckMessage extends ActiveMessage {
    public static final short header = (short) 0xFC;
    public static final int correctDataLength = 2;

    private short inResponseTo = 0;

    public AckMessage(int src, int dst, int group, int type, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, type, data);
        unpackData();
    }

    public AckMessage(int src, int dst, int type, short inResponseTo) {
        this.type = type;
        this.src = src;
        this.dst = dst;

        this.inResponseTo = inResponseTo;
        packData();
    }

    /* PARCELABLE */
    private AckMessage(Parcel in) {
        super(in);
        // Read order must match writeToParcel: the short was written as an int and is narrowed
        // back here.
        inResponseTo = (short) in.readInt();
        packData();
    }

    @Override
    public void unpackData() throws ClassNotFoundException {
        // Any length other than exactly two rejects the bytes as not being this message type,
        // which also makes the constructor throw.
        if (data == null || data.length != correctDataLength)
            throw new ClassNotFoundException();

        // Reading starts at offset 1, past the header byte; position is called through Buffer so
        // the call binds to the Buffer method.
        ByteBufferAccess buf = new ByteBufferAccess(
                (ByteBuffer) ((Buffer) ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)).position(1));

        inResponseTo = (short) buf.getUnsignedByte();
    }

    @Override
    public void packData() {
        if (data == null)
            data = new byte[correctDataLength];

        ByteBufferAccess buf = new ByteBufferAccess(ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN));

        buf.putUnsignedByte(header);
        buf.putUnsignedByte(inResponseTo);
    }

    @Override
    public String toString() {
        return "modeluge ack " +
                super.toString("inResponseTo: " + inResponseTo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(inResponseTo);
    }

    public static final Parcelable.Creator<AckMessage> CREATOR = new Parcelable.Creator<AckMessage>() {
        @Override
        public AckMessage createFromParcel(Parcel source) {
            return new AckMessage(source);
        }

        @Override
        public AckMessage[] newArray(int size) {
            return new AckMessage[size];
        }
    };
}
