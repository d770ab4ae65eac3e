/*
 * Represents a three-byte error reply under message type AMID_IMAGE: a header of 0x2, a version
 * and an error code, each one unsigned byte. Received bytes go through the byte-array constructor
 * into unpackData. Locally built instances are packed on construction. The Parcel path restores
 * version and error code before packing again.
 */
package com.lorvinex.image.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.image.ImageConst;
import com.lorvinex.message.ActiveMessage;
import com.lorvinex.util.ByteBufferAccess;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ErrorMessage extends ActiveMessage {
    public static final int header = 0x2;
    /**
     * Header, version and error code take one byte each.
     */
    public static final int correctDataLength = 3;

    public int version;

    private int error_code;

    public ErrorMessage(int src, int dst) {
        type = ImageConst.AMID_IMAGE;
        this.src = src;
        this.dst = dst;
        // version and error_code are still zero here, so data becomes 0x2, 0, 0.
        packData();
    }

    public ErrorMessage() {
        type = ImageConst.AMID_IMAGE;
    }

    public ErrorMessage(int src, int dst, int group, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, ImageConst.AMID_IMAGE, data);
        unpackData();
    }

    private ErrorMessage(Parcel in) {
        super(in);
        version = in.readInt();
        error_code = in.readInt();
        packData();
    }

    @Override
    public void unpackData() throws ClassNotFoundException {
        // Only a minimum length is enforced, and bytes after the third are not read.
        if (data == null || data.length < correctDataLength) {
            throw new ClassNotFoundException();
        }
        // Position 1 skips the header byte, leaving version and error code to read.
        ByteBufferAccess bba = new ByteBufferAccess(
                (ByteBuffer) ((Buffer) ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)).position(1));
        version = bba.getUnsignedByte();
        error_code = bba.getUnsignedByte();
    }

    @Override
    public void packData() {
        if (data == null) {
            data = new byte[correctDataLength];
        }
        ByteBufferAccess bba = new ByteBufferAccess(ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN));

        bba.putUnsignedByte(header);
        bba.putUnsignedByte(version);
        bba.putUnsignedByte(error_code);
    }

    @Override
    public String toString() {
        return "roi error " + super.toString(
                "version: " + version +
                " error_code: " + error_code
        );
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // Written after the superclass state, in the order the Parcel constructor reads them back.
        super.writeToParcel(dest, i);
        dest.writeInt(version);
        dest.writeInt(error_code);
    }

    public static final Parcelable.Creator<ErrorMessage> CREATOR = new Parcelable.Creator<ErrorMessage>() {
        @Override
        public ErrorMessage createFromParcel(Parcel parcel) {
            return new ErrorMessage(parcel);
        }

        @Override
        public ErrorMessage[] newArray(int i) {
            return new ErrorMessage[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
