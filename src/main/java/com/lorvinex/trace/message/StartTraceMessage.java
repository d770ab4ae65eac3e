/*
 * Encodes and decodes a trace start request as a 6-byte payload: header value 1, version, then a
 * 16-bit trace ID and a 16-bit destination, both big-endian. The field constructor and the Parcel
 * constructor both end with packData, and the byte-array constructor decodes with unpackData, so
 * fields and bytes stay in step.
 */
package com.lorvinex.trace.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.message.ActiveMessage;
import com.lorvinex.trace.TraceConst;

public class StartTraceMessage extends ActiveMessage {

    public  static final int header = 1;
    /**
     * 1 + 1 + 2 + 2 = 6 bytes, and unpackData accepts no other length.
     */
    public static final int correctDataLength =
          header    // header length
            + 1     // version
            + 2     // trace ID
            + 2     // destination
            ;
    private static final int CURRENT_VERSION = 1;

    public int version;
    private int traceId;
    private int destination;

    public StartTraceMessage(final int src, final int dst, final int traceId, final int destination) {
        // message type of trace messages
        this.type = TraceConst.AMID_TRACE;
        this.src = src;
        this.dst = dst;

        this.version = CURRENT_VERSION;
        this.traceId = traceId;
        this.destination = destination;

        packData();
    }

    public StartTraceMessage(int src, int dst, int group, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, TraceConst.AMID_TRACE, data);

        unpackData();
    }

    public void unpackData() throws ClassNotFoundException {
        // Only the length is checked, so a null or wrongly sized payload is rejected with
        // ClassNotFoundException before any byte is read.
        if (this.data == null || this.data.length != correctDataLength) {
            throw new ClassNotFoundException();
        }

        this.version = this.data[1] & 0xff;
        // Rebuilds big-endian 16-bit values: bytes 0x12 and 0x34 give 0x1234 = 4660, and masking
        // with 0xff stops sign extension of bytes above 0x7f.
        this.traceId = ((this.data[2] & 0xff) << 8) |
                        (this.data[3] & 0xff);
        this.destination = ((this.data[4] & 0xff) << 8) |
                       (this.data[5] & 0xff);
    }

    public void packData() {
        // Allocates only when no payload exists; an existing array is overwritten in place and
        // must hold at least 6 bytes.
        if (this.data == null) {
            this.data = new byte[correctDataLength];
        }

        this.data[0] = header;
        this.data[1] = (byte) (this.version & 0xff);
        // Only the low 16 bits are written: traceId 0x12345 becomes the bytes 0x23, 0x45.
        this.data[2] = (byte) ((this.traceId >> 8) & 0xff);
        this.data[3] = (byte) (this.traceId & 0xff);
        this.data[4] = (byte) ((this.destination >> 8) & 0xff);
        this.data[5] = (byte) (this.destination & 0xff);
    }

    @Override
    public String toString() {
        return "start trace " +
                super.toString("version: " + version +
                        " traceId: " + traceId +
                        " destination: " + destination);
    }

    /**
     * Reads the base fields first, then version, traceId and destination in the order
     * writeToParcel writes them, and rebuilds data from them.
     */
    private StartTraceMessage(Parcel in) {
        super(in);
        this.version = in.readInt();
        this.traceId = in.readInt();
        this.destination = in.readInt();

        packData();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(version);
        out.writeInt(traceId);
        out.writeInt(destination);
    }

    public static final Parcelable.Creator<StartTraceMessage> CREATOR = new Parcelable.Creator<StartTraceMessage>() {
        @Override
        public StartTraceMessage createFromParcel(Parcel in) {
            return new StartTraceMessage(in);
        }

        @Override
        public StartTraceMessage[] newArray(int size) {
            return new StartTraceMessage[size];
        }
    };
}
