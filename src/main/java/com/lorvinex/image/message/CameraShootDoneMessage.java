/*
 * Parses and builds a fixed 10-byte camera shot result under message type AMID_CHEESE, and carries
 * the same fields through an Android Parcel. The fields are a header, version, sequence id,
 * picture count, segment size and error code. Received bytes enter through the four-argument
 * constructor, which calls unpackData. The Parcel constructor restores the fields and then calls
 * packData so that data matches them again. packData writes the fields into the shared data array
 * and unpackData reads them back, both big-endian.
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

public class CameraShootDoneMessage extends ActiveMessage {
    public static final int header = 0x2;
    /**
     * Byte layout: 1 header + 1 version + 4 sequence id + 2 picture count + 1 segment size + 1
     * error code = 10.
     */
    public static final int correctDataLength = 10;

    public int version;

    /**
     * Held as long because the wire value is an unsigned 32-bit integer, which can exceed int
     * range.
     */
    public long sequence_id;

    private int picture_count;

    public int img_segment_size;

    public int error_code;

    public CameraShootDoneMessage(int src, int dst) {
        type = ImageConst.AMID_CHEESE;
        this.src = src;
        this.dst = dst;
        // The fields are still at their default zero here, so the packed payload is the header 0x2
        // followed by nine zero bytes.
        packData();
    }

    public CameraShootDoneMessage() {
        type = ImageConst.AMID_CHEESE;
    }

    public CameraShootDoneMessage(int src, int dst, int group, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, ImageConst.AMID_CHEESE, data);
        unpackData();
    }

    private CameraShootDoneMessage(Parcel in) {
        super(in);
        version = in.readInt();
        sequence_id = in.readLong();
        picture_count = in.readInt();
        img_segment_size = in.readInt();
        error_code = in.readInt();
        packData();
    }

    @Override
    public void unpackData() throws ClassNotFoundException {
        // Any length other than exactly 10 raises the exception, and callers of the byte-array
        // constructor receive it as a parse failure.
        if (data == null || data.length != correctDataLength) {
            throw new ClassNotFoundException();
        }
        // Starting at position 1 skips the header byte, so reading begins at version in the same
        // order and widths packData writes.
        ByteBufferAccess bba = new ByteBufferAccess(
                (ByteBuffer) ((Buffer) ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)).position(1));

        version = bba.getUnsignedByte();
        sequence_id = bba.getUnsignedInt();
        picture_count = bba.getUnsignedShort();
        img_segment_size = bba.getUnsignedByte();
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
        bba.putUnsignedInt(sequence_id);
        bba.putUnsignedShort(picture_count);
        bba.putUnsignedByte(img_segment_size);
        bba.putUnsignedByte(error_code);
    }

    @Override
    public String toString() {
        return "camera shoot result " + super.toString(
                "version: " + version +
                " sequence_id: " + sequence_id +
                " picture_count: " + picture_count +
                " img_segment_size: " + img_segment_size +
                " error_code: " + error_code
        );
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // Fields are written after the superclass state in the exact order the Parcel constructor
        // reads them, so changing one order without the other misreads the parcel.
        super.writeToParcel(dest, i);
        dest.writeInt(version);
        dest.writeLong(sequence_id);
        dest.writeInt(picture_count);
        dest.writeInt(img_segment_size);
        dest.writeInt(error_code);
    }

    public static final Parcelable.Creator<CameraShootDoneMessage> CREATOR = new Parcelable.Creator<CameraShootDoneMessage>() {
        @Override
        public CameraShootDoneMessage createFromParcel(Parcel parcel) {
            return new CameraShootDoneMessage(parcel);
        }

        @Override
        public CameraShootDoneMessage[] newArray(int i) {
            return new CameraShootDoneMessage[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
