/*
 * Builds and parses a request for parts of one region's data, under message type AMID_IMAGE. The
 * payload starts with a 4-byte head: header 0x2, version, roi id and span count. One 4-byte entry
 * follows per ImageDataSpan, holding its segment number and segment count as unsigned shorts. The
 * sending constructor stores version 1 with the given id and span list and packs at once. The
 * byte-array constructor unpacks, and the Parcel constructor rebuilds the span list and packs
 * again.
 */
package com.lorvinex.image.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.image.ImageConst;
import com.lorvinex.image.message.ProtoImageDataMessage.ImageDataSpan;
import com.lorvinex.message.ActiveMessage;
import com.lorvinex.util.ByteBufferAccess;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class GetRoiDataMessage extends ActiveMessage {
    public static final int header = 0x2;
    public static final int correctDataLength = 4;

    public int version;

    private int roi_id;

    /**
     * The list passed to the constructor is kept by reference, and packData, toString and
     * writeToParcel read it each time they run.
     */
    private List<ImageDataSpan> spans;

    public GetRoiDataMessage(int src, int dst, int roi_id, List<ImageDataSpan> spans) {
        type = ImageConst.AMID_IMAGE;
        this.src = src;
        this.dst = dst;

        version = 1;
        this.roi_id = roi_id;
        this.spans = spans;
        packData();
    }

    public GetRoiDataMessage() {
        type = ImageConst.AMID_IMAGE;
    }

    public GetRoiDataMessage(int src, int dst, int group, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, ImageConst.AMID_IMAGE, data);
        unpackData();
    }

    private GetRoiDataMessage(Parcel in) {
        super(in);
        version = in.readInt();
        roi_id = in.readInt();
        int spansLen = in.readInt();
        spans = new ArrayList<ImageDataSpan>(spansLen);
        for (int i = 0; i < spansLen; i++) {
            ImageDataSpan e = new ImageDataSpan(in.readInt(), in.readInt());
            spans.add(e);
        }
        packData();
    }

    @Override
    public void unpackData() throws ClassNotFoundException {
        if (data == null || data.length < correctDataLength) {
            throw new ClassNotFoundException();
        }
        ByteBufferAccess bba = new ByteBufferAccess(
                (ByteBuffer) ((Buffer) ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)).position(1));

        version = bba.getUnsignedByte();
        roi_id = bba.getUnsignedByte();
        short spansLen = (short) bba.getUnsignedByte();
        // The count byte must equal the number of whole 4-byte entries after the head: 12 bytes of
        // data give (12 - 4) / 4 = 2, so the count must be 2.
        if (spansLen != (data.length - correctDataLength) / ImageDataSpan.IMAGE_DATA_SPAN_SIZE) {
            throw new ClassNotFoundException();
        }
        // Entries are read in the order packData writes them: segment number, then segment count.
        spans = new ArrayList<ImageDataSpan>(spansLen);
        for (int i = 0; i < spansLen; i++) {
            int frame_nr = bba.getUnsignedShort();
            int frame_count = bba.getUnsignedShort();
            ImageDataSpan e = new ImageDataSpan(frame_nr, frame_count);
            spans.add(e);
        }
    }

    @Override
    public void packData() {
        if (data == null) {
            // The array is sized for the head plus one entry per span; with 3 spans that is 4 + 3
            // * 4 = 16 bytes.
            data = new byte[correctDataLength +
                    spans.size() * ImageDataSpan.IMAGE_DATA_SPAN_SIZE];
        }
        ByteBufferAccess bba = new ByteBufferAccess(ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN));

        bba.putUnsignedByte(header);
        bba.putUnsignedByte(version);
        bba.putUnsignedByte(roi_id);
        // The span count travels as a single unsigned byte.
        bba.putUnsignedByte(spans.size());
        for (ImageDataSpan span : spans) {
            bba.putUnsignedShort(span.segment_number);
            bba.putUnsignedShort(span.segment_count);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("version: ").append(version)
                .append(" roi_id: ").append(roi_id)
                .append(" span_count: ").append(spans.size());
        for (ImageDataSpan span : spans) {
            // The span fields are labelled frameNr and frameCount in the text output.
            sb.append(" frameNr: ").append(span.segment_number)
                    .append(" frameCount: ").append(span.segment_count);
        }
        return "get roi data " + super.toString(sb.toString());
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        super.writeToParcel(dest, i);
        dest.writeInt(version);
        dest.writeInt(roi_id);
        dest.writeInt(spans.size());
        // Each span is written as two ints after the count, matching the loop in the Parcel
        // constructor.
        for (ImageDataSpan span : spans) {
            dest.writeInt(span.segment_number);
            dest.writeInt(span.segment_count);
        }
    }

    public static final Parcelable.Creator<GetRoiDataMessage> CREATOR = new Parcelable.Creator<GetRoiDataMessage>() {
        @Override
        public GetRoiDataMessage createFromParcel(Parcel parcel) {
            return new GetRoiDataMessage(parcel);
        }

        @Override
        public GetRoiDataMessage[] newArray(int i) {
            return new GetRoiDataMessage[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
