/*
 * Encodes and decodes a five-byte error report: header 0xFE, the number of the message it answers,
 * an error code, and a two-byte source line, all big-endian. The byte-array constructor parses
 * with unpackData. The field and parcel constructors rebuild data with packData, so fields and
 * bytes agree after construction either way.
 */
package com.lorvinex.modeluge.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.message.ActiveMessage;
import com.lorvinex.util.ByteBufferAccess;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ErrorMessage extends ActiveMessage {
    public static final short header = (short) 0xFE;
    /**
     * Header byte, plus inResponseTo and code at one byte each, plus the two-byte sourceCodeLine:
     * 1 + 1 + 1 + 2 = 5.
     */
    public static final int correctDataLength = 5;

    private short inResponseTo = 0;
    public short code = 0;
    private int sourceCodeLine = 0;

    public ErrorMessage(int src, int dst, int group, int type, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, type, data);
        unpackData();
    }

    public ErrorMessage(int src, int dst, int type, short inResponseTo, short code, int sourceCodeLine) {
        this.type = type;
        this.src = src;
        this.dst = dst;

        this.inResponseTo = inResponseTo;
        this.code = code;
        this.sourceCodeLine = sourceCodeLine;
        packData();
    }

    /* PARCELABLE */
    private ErrorMessage(Parcel in) {
        super(in);
        // Must read in the same order writeToParcel writes: inResponseTo, code, then
        // sourceCodeLine, each stored as an int.
        inResponseTo = (short) in.readInt();
        code = (short) in.readInt();
        sourceCodeLine = in.readInt();
        packData();
    }

    @Override
    public void unpackData() throws ClassNotFoundException {
        // Only an exact 5-byte array is accepted; anything else is treated as a different message
        // type.
        if (data == null || data.length != correctDataLength)
            throw new ClassNotFoundException();

        ByteBufferAccess buf = new ByteBufferAccess(
                (ByteBuffer) ((Buffer) ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)).position(1));

        // Each value is read unsigned, so byte 0xFF becomes 255 and the line bytes 0x01 0x2C
        // become 300.
        inResponseTo = (short) buf.getUnsignedByte();
        code = (short) buf.getUnsignedByte();
        sourceCodeLine = (int) buf.getUnsignedShort();
    }

    @Override
    public void packData() {
        // Reuses an existing array and allocates one only when data is missing.
        if (data == null)
            data = new byte[correctDataLength];

        ByteBufferAccess buf = new ByteBufferAccess(ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN));

        buf.putUnsignedByte(header);
        buf.putUnsignedByte(inResponseTo);
        buf.putUnsignedByte(code);
        buf.putUnsignedShort(sourceCodeLine);
    }

    @Override
    public String toString() {
        return "modeluge error message " +
                super.toString("inResponseTo: " + inResponseTo +
                        " code: " + code + " sourceCodeLine: " + sourceCodeLine);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(inResponseTo);
        dest.writeInt(code);
        dest.writeInt(sourceCodeLine);
    }

    public static final Parcelable.Creator<ErrorMessage> CREATOR = new Parcelable.Creator<ErrorMessage>() {
        @Override
        public ErrorMessage createFromParcel(Parcel source) {
            return new ErrorMessage(source);
        }

        @Override
        public ErrorMessage[] newArray(int size) {
            return new ErrorMessage[size];
        }
    };
}
