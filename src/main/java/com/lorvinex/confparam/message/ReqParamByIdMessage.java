/*
 * Builds and parses a five-byte request for one parameter by its 32-bit id: header byte 4, then
 * the id high byte first. The field and Parcel constructors set id and then call packData. The
 * raw-bytes constructor checks the length and decodes id with unpackData, so fields and bytes
 * agree after every constructor except the no-argument one.
 */
package com.lorvinex.confparam.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.confparam.ConfParamConst;
import com.lorvinex.message.ActiveMessage;
import com.lorvinex.util.Utility;

public class ReqParamByIdMessage extends ActiveMessage {

    public static final int header = 4;
    public static final int correctDataLength = 5;

    public long id;

    public ReqParamByIdMessage(int src, int dst, long id) {
        this.type = ConfParamConst.AMID_CONF;
        this.src = src;
        this.dst = dst;
        this.id = id;
        packData();
    }

    public ReqParamByIdMessage() {
        this.type = ConfParamConst.AMID_CONF;
    }
    public ReqParamByIdMessage(int src, int dst, int group, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, ConfParamConst.AMID_CONF, data);
        unpackData();
    }
    @Override
    public void unpackData() throws ClassNotFoundException {
        // A null payload, or any length but five, is rejected with ClassNotFoundException before
        // id is touched.
        if(data == null || data.length != correctDataLength)
            throw new ClassNotFoundException();

        id = Utility.unsignedIntToLong(data, 1);
    }

    @Override
    public void packData() {
        if(data == null)
            data = new byte[correctDataLength];

        data[0] = header;
        // The id is cut to its low 32 bits, so 4294967297 is sent as 00 00 00 01.
        data[1] = (byte)((id >> 24) & 0xFF);
        data[2] = (byte)((id >> 16) & 0xFF);
        data[3] = (byte)((id >> 8) & 0xFF);
        data[4] = (byte)(id & 0xFF);
    }

    @Override
    public String toString() {
        return "req param by id " + super.toString("id: " + id);
    }

    private ReqParamByIdMessage(Parcel in) {
        super(in);
        // This reads one long from the position where writeToParcel puts it, after the superclass
        // data; packData then fills the bytes.
        id = in.readLong();
        packData();
    }

    public static final Parcelable.Creator<ReqParamByIdMessage> CREATOR = new Parcelable.Creator<ReqParamByIdMessage>() {
        @Override
        public ReqParamByIdMessage createFromParcel(Parcel in) {
            return new ReqParamByIdMessage(in);
        }

        @Override
        public ReqParamByIdMessage[] newArray(int size) {
            return new ReqParamByIdMessage[size];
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
