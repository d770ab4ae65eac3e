/*
 * Converts a request for the missing-segment list of one slot between a 3-byte big-endian payload
 * and a slotNo field, and carries slotNo through an Android Parcel. Parsing happens in the
 * byte-array constructor through unpackData. The slot-number constructor and the Parcel
 * constructor build the payload with packData, so data always follows slotNo.
 */
package com.lorvinex.modeluge.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.message.ActiveMessage;
import com.lorvinex.util.ByteBufferAccess;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReqMissingSegListMessage extends ActiveMessage { //helper class for unpacking data

    public final static short header = (short) 0xA3;
    /**
     * Exact payload length: the header byte plus a two-byte slotNo.
     */
    public final static int correctDataLength = 3;

    //parsed content
    public int slotNo = 0;

    public ReqMissingSegListMessage(int src, int dst, int type, int slotNo) {
        this.type = type;
        this.src = src;
        this.dst = dst;
        this.slotNo = slotNo;
        packData();
    }

    public ReqMissingSegListMessage(int src, int dst, int group, int type, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, type, data);
        unpackData();
    }

    public void unpackData() throws ClassNotFoundException {
        // A null or wrongly sized payload raises ClassNotFoundException out of the byte-array
        // constructor, so no instance is returned with unparsed fields.
        if (data == null || data.length != correctDataLength) {
            throw new ClassNotFoundException();
        }
        ByteBufferAccess bba = new ByteBufferAccess((ByteBuffer) ((Buffer) ByteBuffer.wrap(data)
                .order(ByteOrder.BIG_ENDIAN)).position(1));
        slotNo = bba.getUnsignedShort();
    }

    public void packData() {
        // Allocated only when absent; with an existing array, the header and slotNo overwrite its
        // first three bytes.
        if (data == null) {
            data = new byte[correctDataLength];
        }
        ByteBufferAccess bba = new ByteBufferAccess(ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN));
        bba.putUnsignedByte(header);
        // Big-endian order puts slotNo 513 on the wire as bytes 2 and 1.
        bba.putUnsignedShort(slotNo);
    }

    public String toString() {
        return "modeluge req missing segments listView " + super.toString("slotNo: " + slotNo);
    }

    /**
     * Parcelable stuff
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(slotNo);
    }

    private ReqMissingSegListMessage(Parcel source) {
        super(source);
        // Read in the same single-int form that writeToParcel wrote, then packed so data matches
        // it.
        this.slotNo = source.readInt();
        packData();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ReqMissingSegListMessage> CREATOR = new Parcelable.Creator<ReqMissingSegListMessage>() {
        @Override
        public ReqMissingSegListMessage createFromParcel(Parcel source) {
            return new ReqMissingSegListMessage(source);
        }

        @Override
        public ReqMissingSegListMessage[] newArray(int size) {
            return new ReqMissingSegListMessage[size];
        }
    };

}
