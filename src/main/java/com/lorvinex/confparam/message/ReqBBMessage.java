/*
 * Builds and parses a five-byte request that names one block by a 32-bit id: header byte 8 first,
 * then the id high byte first. The field and Parcel constructors set id and call packData. The
 * raw-bytes constructor validates the length and reads id back through unpackData.
 */
package com.lorvinex.confparam.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.confparam.ConfParamConst;
import com.lorvinex.message.ActiveMessage;
import com.lorvinex.util.Utility;

public class ReqBBMessage extends ActiveMessage {

    public static final int header = 8;
    public static final int correctDataLength = 5;

    public long id;

    public ReqBBMessage(int src, int dst, long id) {
        this.type = ConfParamConst.AMID_CONF;
        this.src = src;
        this.dst = dst;
        this.id = id;
        packData();
    }

    public ReqBBMessage() {
        this.type = ConfParamConst.AMID_CONF;
    }
    public ReqBBMessage(int src, int dst, int group, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, ConfParamConst.AMID_CONF, data);
        unpackData();
    }

    @Override
    public void unpackData() throws ClassNotFoundException{
        // Any payload that is not exactly five bytes, including null, is refused with
        // ClassNotFoundException.
        if(data == null || data.length != correctDataLength)
            throw new ClassNotFoundException();

        id = Utility.unsignedIntToLong(data, 1);
    }

    @Override
    public void packData() {
        if(data == null)
            data = new byte[correctDataLength];

        data[0] = header;
        // Only the low 32 bits of id are sent, so an id of 4294967297 goes out as 00 00 00 01.
        data[1] = (byte)((id >> 24) & 0xFF);
        data[2] = (byte)((id >> 16) & 0xFF);
        data[3] = (byte)((id >> 8) & 0xFF);
        data[4] = (byte)(id & 0xFF);
    }

    @Override
    public String toString() {
        return "req bb by id " + super.toString("id: " + id);
    }

    private ReqBBMessage(Parcel in) {
        super(in);
        // This matches the single writeLong in writeToParcel, which follows the superclass fields.
        id = in.readLong();
        packData();
    }

    public static final Parcelable.Creator<ReqBBMessage> CREATOR = new Parcelable.Creator<ReqBBMessage>() {
        @Override
        public ReqBBMessage createFromParcel(Parcel in) {
            return new ReqBBMessage(in);
        }

        @Override
        public ReqBBMessage[] newArray(int size) {
            return new ReqBBMessage[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeLong(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
