/*
 * Builds and parses the 15-byte request for pictures under message type AMID_CHEESE, and carries
 * it through an Android Parcel. The two-address constructor fills defaults and packs them at once:
 * version 1, mode 0, one picture, zero interval and threshold, and a random event id. The
 * byte-array constructor unpacks received data instead. packData and unpackData share one
 * big-endian field order. The Parcel constructor packs again after restoring fields so that data
 * agrees with them.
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
import java.util.Random;

public class CameraShootMessage extends ActiveMessage {
    public static final int header = 0x1;
    /**
     * Layout: 1 header + 1 version + 1 mode + 2 picture count + 4 interval + 2 threshold + 4 event
     * id = 15.
     */
    public static final int correctDataLength = 15;

    public int version;

    private int camera_mode;

    private int picture_count;

    /**
     * Kept as long because the interval travels as an unsigned 32-bit value.
     */
    private long interval;

    private int camera_switch_threshold;

    private long event_id;

    public CameraShootMessage(int src, int dst) {
        type = ImageConst.AMID_CHEESE;
        this.src = src;
        this.dst = dst;

        version = 1;
        camera_mode = 0;
        picture_count = 1;
        interval = 0;
        camera_switch_threshold = 0;
        // nextInt(Integer.MAX_VALUE) yields 0 to 2147483646, which always fits the unsigned 32-bit
        // event id slot on the wire.
        event_id = new Random().nextInt(Integer.MAX_VALUE);
        packData();
    }

    public CameraShootMessage() {
        type = ImageConst.AMID_CHEESE;
    }

    public CameraShootMessage(int src, int dst, int group, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, ImageConst.AMID_CHEESE, data);
        unpackData();
    }

    private CameraShootMessage(Parcel in) {
        super(in);
        version = in.readInt();
        camera_mode = in.readInt();
        picture_count = in.readInt();
        interval = in.readLong();
        camera_switch_threshold = in.readInt();
        event_id = in.readLong();
        // Packing here rebuilds data from the fields just restored, so the payload and the fields
        // agree.
        packData();
    }

    @Override
    public void unpackData() throws ClassNotFoundException {
        // Exactly 15 bytes are required, so both shorter and longer payloads raise the exception.
        if (data == null || data.length != correctDataLength) {
            throw new ClassNotFoundException();
        }
        // Position 1 skips the header byte, and the reads below must follow the same order and
        // widths packData writes.
        ByteBufferAccess bba = new ByteBufferAccess(
                (ByteBuffer) ((Buffer) ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)).position(1));

        version = bba.getUnsignedByte();
        camera_mode = bba.getUnsignedByte();
        picture_count = bba.getUnsignedShort();
        interval = bba.getUnsignedInt();
        camera_switch_threshold = bba.getUnsignedShort();
        event_id = bba.getUnsignedInt();
    }

    @Override
    public void packData() {
        if (data == null) {
            data = new byte[correctDataLength];
        }
        ByteBufferAccess bba = new ByteBufferAccess(ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN));

        bba.putUnsignedByte(header);
        bba.putUnsignedByte(version);
        bba.putUnsignedByte(camera_mode);
        bba.putUnsignedShort(picture_count);
        bba.putUnsignedInt(interval);
        bba.putUnsignedShort(camera_switch_threshold);
        bba.putUnsignedInt(event_id);
    }

    @Override
    public String toString() {
        return "request camera to make pic " + super.toString(
                "version: " + version +
                        " camera_mode: " + camera_mode +
                        " picture_count: " + picture_count +
                        " interval: " + interval +
                        " camera_switch_threshold: " + camera_switch_threshold +
                        " event_id: " + event_id
        );
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // The write order must mirror the Parcel constructor's reads: int, int, int, long, int,
        // long.
        super.writeToParcel(dest, i);
        dest.writeInt(version);
        dest.writeInt(camera_mode);
        dest.writeInt(picture_count);
        dest.writeLong(interval);
        dest.writeInt(camera_switch_threshold);
        dest.writeLong(event_id);
    }

    public static final Parcelable.Creator<CameraShootMessage> CREATOR = new Parcelable.Creator<CameraShootMessage>() {
        @Override
        public CameraShootMessage createFromParcel(Parcel parcel) {
            return new CameraShootMessage(parcel);
        }

        @Override
        public CameraShootMessage[] newArray(int i) {
            return new CameraShootMessage[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
