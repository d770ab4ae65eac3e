/*
 * Encodes and decodes a request for image data as a big-endian payload. The layout is header byte
 * 0x1B, a two-byte slot number, a one-byte offset and a one-byte span count, then four bytes per
 * span: a two-byte frame number and a two-byte frame count. Messages built from fields are packed
 * in the constructor, and received bytes are parsed by unpackData. Parcels carry the decoded
 * fields after the base fields, and the message is repacked after it is read back.
 */
package com.lorvinex.image.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.message.ActiveMessage;
import com.lorvinex.smartexp.CommonConst;
import com.lorvinex.util.ByteBufferAccess;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ReqImageDataMessage extends ActiveMessage {

	/**
	 * This is the length of the fixed part only; each span adds four bytes, so three spans give 5
	 * + 12 = 17 bytes.
	 */
	public static final int correctDataLength = 5;
	
	public static final int header = 0x1B;

	private int slotNr;
	public int offset;

	/**
	 * Spans are kept in wire order; the list must be non-null before packData, toString or
	 * writeToParcel run, since each of them calls size() on it.
	 */
	private List<ProtoImageDataMessage.ImageDataSpan> spanData;

    public ReqImageDataMessage(int src, int dest, int slotNr, int offset, List<ProtoImageDataMessage.ImageDataSpan> spanData) {
        super();
        type = CommonConst.AMID_ENCRYPTED;
        this.src = src;
        this.dst = dest;
        this.slotNr = slotNr;
        this.offset = offset;
        this.spanData = spanData;
        packData();
    }

	public ReqImageDataMessage() {
        super();
        type = CommonConst.AMID_ENCRYPTED;
	}

	public ReqImageDataMessage(int src, int dest, int group, byte[] data) throws ClassNotFoundException {
		super(src, dest, group, CommonConst.AMID_ENCRYPTED, data);
		unpackData();
	}
	
	/**
	 * Fields are read after the base fields in the order writeToParcel wrote them: slot, offset,
	 * span count, then the number/count pairs.
	 */
	private ReqImageDataMessage(Parcel source) {
        super(source);
        slotNr = source.readInt();
        offset = source.readInt();
        int numSpans = source.readInt();
        spanData = new ArrayList<ProtoImageDataMessage.ImageDataSpan>(numSpans);

        for (int i = 0; i < numSpans; ++i)
        {
        	// Java evaluates arguments left to right, so the first readInt gives segment_number
        	// and the second gives segment_count, matching the write order.
        	ProtoImageDataMessage.ImageDataSpan span = new ProtoImageDataMessage.ImageDataSpan(source.readInt(), source.readInt());
        	spanData.add(span);
        }
        packData();
	}
	
	public static final Parcelable.Creator<ReqImageDataMessage> CREATOR = new Parcelable.Creator<ReqImageDataMessage>() {
		public ReqImageDataMessage createFromParcel(Parcel in) {
			return new ReqImageDataMessage(in);
		}

		public ReqImageDataMessage[] newArray(int size) {
			return new ReqImageDataMessage[size];
		}
	};

	@Override
	public void unpackData() throws ClassNotFoundException {
		// The payload must be at least the fixed part, and the remainder must be whole spans: 13
		// bytes (5 + 2 × 4) pass, 12 fail.
		if (data == null || data.length < correctDataLength || (data.length - 5) % 4 != 0 ) {
			throw new ClassNotFoundException();
		}
        // skip the header byte
        ByteBuffer buffer = (ByteBuffer) ((Buffer) ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)).position(1);
        ByteBufferAccess access = new ByteBufferAccess(buffer);
        
        // The header byte was skipped by positioning the buffer at 1 and is not compared with
        // 0x1B.
        slotNr = access.getUnsignedShort();
        offset = access.getUnsignedByte();
        int numSpans = access.getUnsignedByte();

        // The declared count must equal the count the length implies; for a 13-byte payload
        // numSpans must be 2.
        if (numSpans != (data.length - 5) / 4)
        	throw new ClassNotFoundException();

        spanData = new ArrayList<ProtoImageDataMessage.ImageDataSpan>(numSpans);
        for (int i = 0; i < numSpans; ++i)
        {
            int frameNr = access.getUnsignedShort();
            int frameCount = access.getUnsignedShort();
        	ProtoImageDataMessage.ImageDataSpan span = new ProtoImageDataMessage.ImageDataSpan(frameNr, frameCount);
        	spanData.add(span);
        }
	}

	@Override
	public void packData() {
		// A null array is sized from the current span list; an existing array is reused and must
		// already be large enough, or the ByteBuffer puts overflow.
		if (data == null)
			data = new byte[correctDataLength + spanData.size() * 4];
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN); 
        ByteBufferAccess access =  new ByteBufferAccess(buffer);
        access.putUnsignedByte(header);
        access.putUnsignedShort(slotNr);
        access.putUnsignedByte(offset);
        access.putUnsignedByte(spanData.size());
        
        for (ProtoImageDataMessage.ImageDataSpan span : spanData)
        {
            access.putUnsignedShort(span.segment_number); //frame number
            access.putUnsignedShort(span.segment_count); //frame count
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
        sb.append("slot: ");
        sb.append(slotNr);
        sb.append(" offset: ");
        sb.append(offset);
        sb.append(" numSpans: ");
        sb.append(spanData.size());
        for(ProtoImageDataMessage.ImageDataSpan s: spanData)
        {
            sb.append(" frameNr: ");
            sb.append(s.segment_number);
            sb.append(" frameCount: ");
            sb.append(s.segment_count);
        }
        // super.toString(String) places this description between the address/type prefix and the
        // hex dump of data.
        return "request image data " + super.toString(sb.toString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(slotNr);
        dest.writeInt(offset);
        dest.writeInt(spanData.size());
        for (ProtoImageDataMessage.ImageDataSpan span : spanData)
        {
        	dest.writeInt(span.segment_number);
        	dest.writeInt(span.segment_count);
        }
    }
}
