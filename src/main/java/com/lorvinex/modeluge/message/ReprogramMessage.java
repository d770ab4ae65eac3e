/*
 * Converts a reprogram request between a 3-byte big-endian payload and a slotNo field, and carries
 * slotNo through an Android Parcel. The payload is a header byte followed by an unsigned 16-bit
 * slot number. The byte-array constructor parses it with unpackData, and the other two
 * constructors set slotNo and build the payload with packData.
 */
package com.lorvinex.modeluge.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.message.ActiveMessage;
import com.lorvinex.util.ByteBufferAccess;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReprogramMessage extends ActiveMessage { //helper class for unpacking data

    public final static short header = (short) 0xA6;
    /**
     * Header byte plus a two-byte slot number; unpackData rejects any other length.
     */
    public final static int correctDataLength = 3;

    //parsed content
    public int slotNo = 0;

    public ReprogramMessage(int src, int dst, int type, int slotNo) {
        this.type = type;
        this.src = src;
        this.dst = dst;
        this.slotNo = slotNo;
        packData();
    }

    public ReprogramMessage(int src, int dst, int group, int type, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, type, data);
        unpackData();
    }

    public void unpackData() throws ClassNotFoundException {
        if (data == null || data.length != correctDataLength) {
            throw new ClassNotFoundException();
        }
        ByteBufferAccess bba = new ByteBufferAccess((ByteBuffer) ((Buffer) ByteBuffer.wrap(data)
                .order(ByteOrder.BIG_ENDIAN)).position(1));
        // Read from offset 1, so slotNo ranges from 0 to 65535 in the int.
        slotNo = bba.getUnsignedShort();
    }

    public void packData() {
        if (data == null) {
            data = new byte[correctDataLength];
        }
        ByteBufferAccess bba = new ByteBufferAccess(ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN));
        bba.putUnsignedByte(header);
        // Written high byte first, so slotNo 258 becomes bytes 1 and 2 after the header; this
        // payload uses two bytes for the slot number, while the init-slot payload uses one.
        bba.putUnsignedShort(slotNo);
    }

    public String toString() {
        return "modeluge reprogram " + super.toString("slotNo: " + slotNo);
    }

    /**
     * Parcelable stuff
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(slotNo);
    }

    private ReprogramMessage(Parcel source) {
        super(source);
        // packData then rebuilds data from the single int the parcel holds.
        this.slotNo = source.readInt();
        packData();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ReprogramMessage> CREATOR = new Parcelable.Creator<ReprogramMessage>() {
        @Override
        public ReprogramMessage createFromParcel(Parcel source) {
            return new ReprogramMessage(source);
        }

        @Override
        public ReprogramMessage[] newArray(int size) {
            return new ReprogramMessage[size];
        }
    };

}
