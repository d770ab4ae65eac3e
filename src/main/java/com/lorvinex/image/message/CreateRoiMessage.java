/*
 * Builds and parses a variable-length request describing a region of a picture, under message type
 * AMID_IMAGE. The fixed part is 24 bytes and ends with a byte giving the total size of the
 * trailing settings. The sending constructor sets version 1, picture 1, a zero crop box, format 2
 * and a single four-byte setting carrying the JPEG quality, then packs. The byte-array constructor
 * runs unpackData. The Parcel constructor restores the fields and the settings list, then packs
 * again.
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
import java.util.ArrayList;

public class CreateRoiMessage extends ActiveMessage {
    public static final int header = 0x1;
    /**
     * Fixed layout: header, version, 4-byte sequence id, 2-byte picture number, 4-byte request id,
     * roi type, four 2-byte crop values, format, color and the settings length byte. That gives
     * 1+1+4+2+4+1+8+1+1+1 = 24.
     */
    public static final int correctDataLength = 24;

    public int version;

    private long sequence_id;

    private int picture_nr;

    private long request_id;

    private int roi_type;

    private int crop_top;

    private int crop_left;

    private int crop_width;

    private int crop_height;

    public int format;

    public int color;

    /**
     * Each element keeps its length byte at index 0, exactly as it appears on the wire, so
     * packData writes the elements unchanged.
     */
    private ArrayList<byte[]> settings;

    public CreateRoiMessage(int src, int dst, long sequence_id, long request_id, int roiNr, int color, byte jpgQuality) {
        type = ImageConst.AMID_IMAGE;
        this.src = src;
        this.dst = dst;

        version = 1;
        this.sequence_id = sequence_id;
        picture_nr = 1;
        this.request_id = request_id;
        roi_type = roiNr;
        crop_top = 0;
        crop_left = 0;
        crop_width = 0;
        crop_height = 0;
        format = 2;
        this.color = color;
        settings = new ArrayList<byte[]>(1);
        // One setting of length 4: the leading 4 is its length byte, followed by 0x1, the quality
        // and 0. With it, packData sums 4 and allocates 24 + 4 = 28 bytes.
        settings.add(new byte[]{0x4, 0x1, jpgQuality, 0});

        packData();
    }

    public CreateRoiMessage() {
        type = ImageConst.AMID_IMAGE;
    }

    public CreateRoiMessage(int src, int dst, int group, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, ImageConst.AMID_IMAGE, data);
        unpackData();
    }

    private CreateRoiMessage(Parcel in) {
        super(in);
        version = in.readInt();
        sequence_id = in.readLong();
        picture_nr = in.readInt();
        request_id = in.readLong();
        roi_type = in.readInt();
        crop_top = in.readInt();
        crop_left = in.readInt();
        crop_width = in.readInt();
        crop_height = in.readInt();
        format = in.readInt();
        color = in.readInt();
        // The list size is read first, then that many byte arrays, matching the order in
        // writeToParcel.
        int settingsLen = in.readInt();
        settings = new ArrayList<byte[]>(settingsLen);
        for (int i = 0; i < settingsLen; i++) {
            byte[] e = in.createByteArray();
            settings.add(e);
        }
        packData();
    }

    @Override
    public void unpackData() throws ClassNotFoundException {
        // Only a lower bound is checked because the settings make the payload variable in length.
        if (data == null || data.length < correctDataLength) {
            throw new ClassNotFoundException();
        }
        ByteBufferAccess bba = new ByteBufferAccess(
                (ByteBuffer) ((Buffer) ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)).position(1));

        version = bba.getUnsignedByte();
        sequence_id = bba.getUnsignedInt();
        picture_nr = bba.getUnsignedShort();
        request_id = bba.getUnsignedInt();
        roi_type = bba.getUnsignedByte();
        crop_top = bba.getUnsignedShort();
        crop_left = bba.getUnsignedShort();
        crop_width = bba.getUnsignedShort();
        crop_height = bba.getUnsignedShort();
        format = bba.getUnsignedByte();
        color = bba.getUnsignedByte();

        // each setting starts with its own total length byte
        short settingsLen = (short) bba.getUnsignedByte();
        // The settings total may not exceed the bytes after the fixed part; with 28 bytes of data,
        // up to 4 are allowed.
        if (settingsLen > data.length - correctDataLength) {
            throw new ClassNotFoundException();
        }
        settings = new ArrayList<byte[]>(5);
        short l = 0;
        while (l < settingsLen) {
            short len = (short) bba.getUnsignedByte();
            // A zero length would never advance the loop, and a setting running past the declared
            // total would read beyond the settings, so both raise the exception. For example, a
            // total of 4 with a first setting length of 5 gives 0 + 5 > 4.
            if (len < 1 || l + len > settingsLen) {
                throw new ClassNotFoundException();
            }
            byte[] e = new byte[len];
            // The length byte was already consumed from the buffer, so it is put back at index 0
            // and only len - 1 further bytes are read.
            e[0] = (byte) len;
            byte[] p = bba.getBytes(len - 1);
            System.arraycopy(p, 0, e, 1, p.length);
            settings.add(e);
            l += len;
        }
    }

    @Override
    public void packData() {
        // Sums all setting lengths, each including its own length byte; this sum is the value
        // written as the settings total.
        short len = (short) settings.stream().mapToInt(e -> e.length).reduce(0, Integer::sum);
        // A new array is sized for the fixed part plus the settings; an existing array is reused
        // as it is.
        if (data == null) {
            data = new byte[correctDataLength + len];
        }
        ByteBufferAccess bba = new ByteBufferAccess(ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN));

        bba.putUnsignedByte(header);
        bba.putUnsignedByte(version);
        bba.putUnsignedInt(sequence_id);
        bba.putUnsignedShort(picture_nr);
        bba.putUnsignedInt(request_id);
        bba.putUnsignedByte(roi_type);
        bba.putUnsignedShort(crop_top);
        bba.putUnsignedShort(crop_left);
        bba.putUnsignedShort(crop_width);
        bba.putUnsignedShort(crop_height);
        bba.putUnsignedByte(format);
        bba.putUnsignedByte(color);
        bba.putUnsignedByte(len);
        for (byte[] e : settings) {
            bba.putBytes(e);
        }
    }

    @Override
    public String toString() {
        return "create roi " + super.toString(
                "version: " + version +
                " sequence_id: " + sequence_id +
                " picture_nr: " + picture_nr +
                " request_id: " + request_id +
                " roi_type: " + roi_type +
                " crop_top: " + crop_top +
                " crop_left: " + crop_left +
                " crop_width: " + crop_width +
                " crop_height: " + crop_height +
                " format: " + format +
                " color: " + color +
                " settings count: " + settings.size()
        );
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        super.writeToParcel(dest, i);
        dest.writeInt(version);
        dest.writeLong(sequence_id);
        dest.writeInt(picture_nr);
        dest.writeLong(request_id);
        dest.writeInt(roi_type);
        dest.writeInt(crop_top);
        dest.writeInt(crop_left);
        dest.writeInt(crop_width);
        dest.writeInt(crop_height);
        dest.writeInt(format);
        dest.writeInt(color);
        dest.writeInt(settings.size());
        for (byte[] e : settings) {
            dest.writeByteArray(e);
        }
    }

    public static final Parcelable.Creator<CreateRoiMessage> CREATOR = new Parcelable.Creator<CreateRoiMessage>() {
        @Override
        public CreateRoiMessage createFromParcel(Parcel parcel) {
            return new CreateRoiMessage(parcel);
        }

        @Override
        public CreateRoiMessage[] newArray(int i) {
            return new CreateRoiMessage[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
