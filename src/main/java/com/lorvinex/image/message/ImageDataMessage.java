/*
 * Parses and repacks a chunk of picture bytes received under message type AMID_IMAGE_DATA. A
 * 6-byte head carries header 0x3, a 2-byte slot number, a 2-byte frame number and a 1-byte length.
 * Exactly that many image bytes follow the head. unpackData copies those bytes into imageData and
 * then clears data, so a later packData allocates a new array from imageData. The Parcel path
 * carries the slot, frame and image bytes and does not pack.
 */
package com.lorvinex.image.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.image.ImageConst;
import com.lorvinex.util.ByteBufferAccess;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ImageDataMessage extends ProtoImageDataMessage {
    public static final int header = 0x3;
    /**
     * Head only: 1 header + 2 slot + 2 frame + 1 length = 6; the image bytes follow it.
     */
    public static final int correctDataLength = 6;

    public int slotNr;

    public int frameNr;

    public byte[] imageData;

    public ImageDataMessage() {
        type = ImageConst.AMID_IMAGE_DATA;
    }

    public ImageDataMessage(int src, int dst, int group, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, ImageConst.AMID_IMAGE_DATA, data);
        unpackData();
    }

    private ImageDataMessage(Parcel in) {
        super(in);
        slotNr = in.readInt();
        frameNr = in.readInt();
        imageData = in.createByteArray();
    }

    @Override
    public void unpackData() throws ClassNotFoundException {
        if (data == null || data.length < correctDataLength) {
            throw new ClassNotFoundException();
        }

        ByteBufferAccess bba = new ByteBufferAccess(
                (ByteBuffer) ((Buffer) ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)).position(1));

        slotNr = bba.getUnsignedShort();
        frameNr = bba.getUnsignedShort();
        // The length is one unsigned byte, so a single message carries 0 to 255 image bytes.
        short imgLen = (short) bba.getUnsignedByte();
        // The declared length must match the bytes remaining after the head; for example, 106
        // bytes of data require a length of 100.
        if (data.length - correctDataLength == imgLen) {
            imageData = bba.getBytes(imgLen);
        } else {
            // On a mismatch, the slot and frame already read are reset to 0 before the exception
            // leaves.
            slotNr = 0;
            frameNr = 0;
            throw new ClassNotFoundException();
        }
        // Dropping data after the copy leaves imageData as the only holder of the payload, and
        // packData rebuilds the array from it.
        this.data = null;
    }

    @Override
    public void packData() {
        if (data == null) {
            data = new byte[imageData.length + correctDataLength];
        }
        ByteBufferAccess bba = new ByteBufferAccess(ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN));

        bba.putUnsignedByte(header);
        bba.putUnsignedShort(slotNr);
        bba.putUnsignedShort(frameNr);
        bba.putUnsignedByte(imageData.length);
        // Empty image data writes only the head, with a length byte of 0.
        if (imageData.length > 0) {
            bba.putBytes(imageData);
        }
    }

    @Override
    public String toString() {
        return "image data " + super.toString(
                "slot: " + slotNr +
                        " frameNr: " + frameNr +
                        " length: " + imageData.length
        );
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        super.writeToParcel(dest, i);
        dest.writeInt(slotNr);
        dest.writeInt(frameNr);
        dest.writeByteArray(imageData);
    }

    public static final Parcelable.Creator<ImageDataMessage> CREATOR = new Parcelable.Creator<ImageDataMessage>() {
        @Override
        public ImageDataMessage createFromParcel(Parcel parcel) {
            return new ImageDataMessage(parcel);
        }

        @Override
        public ImageDataMessage[] newArray(int i) {
            return new ImageDataMessage[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
