/*
 * Represents a request carrying no fields: its payload is the single header byte 0xAD. Building
 * one, locally or from a parcel, writes that byte with packData, while parsing received bytes
 * through unpackData only checks the length.
 */
package com.lorvinex.modeluge.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.message.ActiveMessage;
import com.lorvinex.util.ByteBufferAccess;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GetInfoMessage extends ActiveMessage {
    public static final short header = (short) 0xAD;
    public static final int correctDataLength = 1;

    public GetInfoMessage(int src, int dst, int type) {
        this.type = type;
        this.src = src;
        this.dst = dst;
        packData();
    }

    public GetInfoMessage(int src, int dst, int group, int type, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, type, data);
        unpackData();
    }

    /* PARCELABLE */
    private GetInfoMessage(Parcel in) {
        super(in);
        packData();
    }

    @Override
    public void unpackData() throws ClassNotFoundException {
        // The header byte is the whole payload, so any array not exactly one byte long is rejected
        // as another message type.
        if (data == null || data.length != correctDataLength)
            throw new ClassNotFoundException();
    }

    @Override
    public void packData() {
        if (data == null)
            data = new byte[correctDataLength];

        ByteBufferAccess buf = new ByteBufferAccess(ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN));

        buf.putUnsignedByte(header);
    }

    @Override
    public String toString() {
        return "modeluge get info " +
                super.toString();
    }

    /**
     * Zero: the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing is written beyond the base state, and the parcel constructor regenerates the header
     * byte with packData.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<GetInfoMessage> CREATOR = new Parcelable.Creator<GetInfoMessage>() {
        @Override
        public GetInfoMessage createFromParcel(Parcel source) {
            return new GetInfoMessage(source);
        }

        @Override
        public GetInfoMessage[] newArray(int size) {
            return new GetInfoMessage[size];
        }
    };
}
