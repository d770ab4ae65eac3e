/*
 * Converts a success reply between a 5-byte big-endian payload (header, inResponseTo, code,
 * sourceCodeLine), private fields, and an Android Parcel. The field-value constructor packs the
 * fields into data, the byte-array constructor unpacks received bytes, and the Parcel constructor
 * restores the fields and then repacks them. Outside the class, the fields are visible only
 * through toString.
 */
package com.lorvinex.modeluge.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.message.ActiveMessage;
import com.lorvinex.util.ByteBufferAccess;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SuccessMessage extends ActiveMessage {
    public static final short header = 0xfd;
    /**
     * 1 header byte + 1 inResponseTo + 1 code + 2 sourceCodeLine = 5 bytes.
     */
    public static final int correctDataLength = 5;

    private short inResponseTo = 0;
    private short code = 0;
    private int sourceCodeLine = 0;

    public SuccessMessage(int src, int dst, int type, short inResponseTo, short code, int sourceCodeLine) {
        this.type = type;
        this.src = src;
        this.dst = dst;
        this.inResponseTo = inResponseTo;
        this.code = code;
        this.sourceCodeLine = sourceCodeLine;
        packData();
    }

    public SuccessMessage(int src, int dst, int group, int type, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, type, data);
        unpackData();
    }

    @Override
    public void unpackData() throws ClassNotFoundException {
        // Any payload that is null or not exactly 5 bytes throws ClassNotFoundException before
        // anything is decoded.
        if (data == null || data.length != correctDataLength)
            throw new ClassNotFoundException();

        // Reading starts at index 1, so the header byte is skipped and not checked.
        ByteBuffer buffer = (ByteBuffer) ((Buffer) ByteBuffer.
                wrap(data).order(ByteOrder.BIG_ENDIAN)).
                position(1);
        ByteBufferAccess access = new ByteBufferAccess(buffer);

        inResponseTo = (short) access.getUnsignedByte();
        code = (short) access.getUnsignedByte();
        // sourceCodeLine is read as an unsigned big-endian 16-bit value: bytes 01 2C give 300.
        sourceCodeLine = access.getUnsignedShort();
    }

    @Override
    public void packData() {
        if (data == null)
            data = new byte[correctDataLength];

        ByteBuffer buffer = ByteBuffer.
                wrap(data).order(ByteOrder.BIG_ENDIAN);
        ByteBufferAccess access = new ByteBufferAccess(buffer);

        // Writes go in the same order that unpackData reads, starting with the header at index 0
        // of the wrapped array.
        access.putUnsignedByte(header);
        access.putUnsignedByte(inResponseTo);
        access.putUnsignedByte(code);
        access.putUnsignedShort(sourceCodeLine);
    }

    @Override
    public String toString() {
        return "modeluge success message " + super.toString("inResponseTo: " + inResponseTo + " code: " + code + " sourceCodeLine: " + sourceCodeLine);
    }

    /**
     * Reads the fields in the order writeToParcel writes them, then calls packData so data matches
     * the restored values.
     */
    private SuccessMessage(Parcel in) {
        super(in);
        inResponseTo = (short) in.readInt();
        code = (short) in.readInt();
        sourceCodeLine = in.readInt();
        packData();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class state comes first, because the Parcel constructor calls super(in) before
        // reading these three ints.
        super.writeToParcel(dest, flags);
        dest.writeInt(inResponseTo);
        dest.writeInt(code);
        dest.writeInt(sourceCodeLine);
    }

    public static final Parcelable.Creator<SuccessMessage> CREATOR = new Parcelable.Creator<SuccessMessage>() {
        @Override
        public SuccessMessage createFromParcel(Parcel in) {
            return new SuccessMessage(in);
        }

        @Override
        public SuccessMessage[] newArray(int size) {
            return new SuccessMessage[size];
        }
    };
}
