/*
 * Carries one segment of region-of-interest image bytes. The big-endian payload is a one-byte roi
 * id, a two-byte segment number and a one-byte length, followed by that many image bytes.
 * unpackData fills the fields from received bytes and then drops the raw array, so from then on
 * the message lives in roi_id, segment_number and img_data. Parcels carry those three fields after
 * the base ones. The src/dest constructor builds an empty-image message and packs it at once.
 */
package com.lorvinex.image.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.image.ImageConst;
import com.lorvinex.util.ByteBufferAccess;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import timber.log.Timber;

public class RoiDataMessage extends ProtoImageDataMessage {

	/**
	 * This is the fixed header size; the image bytes follow it, so the total is 4 +
	 * img_data.length.
	 */
	public static final int correctDataLength = 4;

    public int roi_id;

	public RoiDataMessage(int src, int dest) {
        super();
        type = ImageConst.AMID_IMAGE_ROI_DATA;
        this.src = src;
        this.dst = dest;
        // With an empty image, packData sizes the array to only the 4-byte header, with a length
        // field of 0.
        img_data = new byte[0];
        packData();
	}

	public RoiDataMessage() {
        super();
		type = ImageConst.AMID_IMAGE_ROI_DATA;
	}

	public int segment_number;
    public byte [] img_data;

	public RoiDataMessage(int src, int dest, int group, byte[] data) throws ClassNotFoundException {
		super(src, dest, group, ImageConst.AMID_IMAGE_ROI_DATA, data);
		unpackData();
	}

	/**
	 * Fields are read in the same order writeToParcel writes them; unlike the other constructors,
	 * this one neither packs nor unpacks.
	 */
	private RoiDataMessage(Parcel source) {
        super(source);
        roi_id = source.readInt();
        segment_number = source.readInt();
        img_data = source.createByteArray();
	}

	public static final Parcelable.Creator<RoiDataMessage> CREATOR = new Parcelable.Creator<RoiDataMessage>() {
		public RoiDataMessage createFromParcel(Parcel in) {
			return new RoiDataMessage(in);
		}

		public RoiDataMessage[] newArray(int size) {
			return new RoiDataMessage[size];
		}
	};

	@Override
	public void unpackData() throws ClassNotFoundException {
		if (data == null || data.length < correctDataLength) {
			throw new ClassNotFoundException();
		}

        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        ByteBufferAccess access = new ByteBufferAccess(buffer);

        roi_id = access.getUnsignedByte(); //roi nr
        segment_number = access.getUnsignedShort(); //segment index

        int imgLength = access.getUnsignedByte();
        // The length byte must match the remainder exactly; a 10-byte payload needs imgLength 6.
        if(data.length - 4 != imgLength)
        {
            Timber.e("classnotfound: " + "data.length: " + data.length + " correctDataLength: " + 4 + " length: " + imgLength);
            throw new ClassNotFoundException();
        }
        img_data = access.getBytes(imgLength);
        // With the raw array cleared, a later packData allocates a fresh one from img_data, and
        // toString no longer appends the hex payload.
        this.data = null;
	}

	@Override
	public void packData() {
		if (data == null)
			data = new byte[correctDataLength + img_data.length];
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        ByteBufferAccess access =  new ByteBufferAccess(buffer);

        access.putUnsignedByte(roi_id); //roi nr
        access.putUnsignedShort(segment_number); //segment index

        // img_data must be non-null here; the length field is one byte when read back, so only
        // images of up to 255 bytes can be described by it.
        access.putUnsignedByte(img_data.length);

        if(img_data.length > 0)
        {
            access.putBytes(img_data);
        }
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("roi_id: ");
        sb.append(roi_id);
        sb.append(" segment_number: ");
        sb.append(segment_number);
        sb.append(" length: ");
        sb.append(img_data.length);
        return "roi data " + super.toString(sb.toString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(roi_id);
        dest.writeInt(segment_number);
        dest.writeByteArray(img_data);
    }
}
