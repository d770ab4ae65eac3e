/*
 * Carries one fragment of a larger block identified by a 32-bit id. The payload is an 8-byte head,
 * followed by the fragment bytes; the head holds header byte 9, the id, the total length, the
 * maximum fragment size and the fragment's offset. Senders fill the fields, and packData sizes and
 * writes the array. Receivers pass the raw bytes to unpackData, which checks that the tail length
 * matches what the head implies. A Parcel carries the fields and the fragment, and packData then
 * rebuilds the payload.
 */
package com.lorvinex.confparam.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.confparam.ConfParamConst;
import com.lorvinex.message.ActiveMessage;
import com.lorvinex.util.Utility;

public class BBInfoMessage extends ActiveMessage {

    public static final int header = 9;
    /**
     * This is the length of the fixed head only, because the full payload is the head plus the
     * fragment; unpackData therefore uses it as a minimum.
     */
    public static final int correctDataLength = 8;

    public long id;
    public int totalLength;
    public int fragMaxSize;
    public int offset;
    public byte[] fragment;

    public BBInfoMessage(int src, int dst, long id, int totalLength, int fragMaxSize, int offset, byte[] fragment) {
        type = ConfParamConst.AMID_CONF;
        this.src = src;
        this.dst = dst;
        this.id = id;
        this.totalLength = totalLength;
        this.fragMaxSize = fragMaxSize;
        this.offset = offset;
        this.fragment = fragment;
        packData();
    }

    public BBInfoMessage() {
        type = ConfParamConst.AMID_CONF;
    }
    public BBInfoMessage(int src, int dst, int group, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, ConfParamConst.AMID_CONF, data);
        unpackData();
    }

    @Override
    public void unpackData() throws ClassNotFoundException {
        if(data == null || data.length < correctDataLength)
            throw new ClassNotFoundException();

        id = Utility.unsignedIntToLong(data, 1);
        // Length, size and offset are single unsigned bytes, so only values 0 to 255 survive a
        // round trip; packData sends a totalLength of 300 as 44.
        totalLength = data[5] & 0xFF;
        fragMaxSize = data[6] & 0xFF;
        offset = data[7] & 0xFF;
        // The expected fragment length is what remains after offset, capped at fragMaxSize: with
        // totalLength 200, fragMaxSize 64 and offset 192 it is 8, so the payload must be exactly
        // 16 bytes.
        int l = Math.min(totalLength - offset, fragMaxSize);
        if(l != data.length - 8)
            throw new ClassNotFoundException();

        fragment = new byte[l];
        System.arraycopy(data, 8, fragment, 0, l);
    }

    @Override
    public void packData() {
        // An existing array is reused; a new one gets the head plus the same capped fragment
        // length that unpackData expects.
        if(data == null) {
            int l = Math.min(fragMaxSize, totalLength - offset);
            data = new byte[8 + l];
        }

        data[0] = header;

        data[1] = (byte)((id >> 24) & 0xFF);
        data[2] = (byte)((id >> 16) & 0xFF);
        data[3] = (byte)((id >> 8) & 0xFF);
        data[4] = (byte)(id & 0xFF);
        data[5] = (byte)(totalLength & 0xFF);
        data[6] = (byte)(fragMaxSize & 0xFF);
        data[7] = (byte)(offset & 0xFF);
        System.arraycopy(fragment, 0, data, 8, fragment.length);
    }

    @Override
    public String toString() {
        return "bb " + super.toString("id: " + id + " totalLength: " + totalLength + " fragMaxSize: "
                + fragMaxSize + " offset: " + offset);
    }

    private BBInfoMessage(Parcel in) {
        super(in);
        id = in.readLong();
        totalLength = in.readInt();
        fragMaxSize = in.readInt();
        offset = in.readInt();
        fragment = in.createByteArray();
        packData();
    }

    public static final Parcelable.Creator<BBInfoMessage> CREATOR = new Parcelable.Creator<BBInfoMessage>() {
        @Override
        public BBInfoMessage createFromParcel(Parcel in) {
            return new BBInfoMessage(in);
        }

        @Override
        public BBInfoMessage[] newArray(int size) {
            return new BBInfoMessage[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeLong(id);
        parcel.writeInt(totalLength);
        parcel.writeInt(fragMaxSize);
        parcel.writeInt(offset);
        parcel.writeByteArray(fragment);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
