/*
 * Builds and parses a two-byte request for one parameter by its sequence number: header byte 3,
 * then the sequence as one unsigned byte. The field and Parcel constructors set seq and call
 * packData. The raw-bytes constructor checks the length and reads seq through unpackData.
 */
package com.lorvinex.confparam.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.confparam.ConfParamConst;
import com.lorvinex.message.ActiveMessage;

public class ReqParamBySeqMessage extends ActiveMessage {

    public static final int header = 3;
    public static final int correctDataLength = 2;

    /**
     * The field is private and has no getter, so it is reached only through the constructors and
     * the encoded byte.
     */
    private int seq;

    public ReqParamBySeqMessage(int src, int dst, int seq) {
        this.type = ConfParamConst.AMID_CONF;
        this.src = src;
        this.dst = dst;
        this.seq = seq;
        packData();
    }

    public ReqParamBySeqMessage() {
        this.type = ConfParamConst.AMID_CONF;
    }
    public ReqParamBySeqMessage(int src, int dst, int group, byte[] data) throws ClassNotFoundException{
        super(src, dst, group, ConfParamConst.AMID_CONF, data);
        unpackData();
    }

    @Override
    public void unpackData() throws ClassNotFoundException {
        if(data == null || data.length != correctDataLength)
            throw new ClassNotFoundException();

        // Masking gives 0 to 255 rather than a negative int for bytes above 0x7F, so a byte of
        // 0xC8 reads as 200.
        seq = data[1] & 0xFF;
    }

    @Override
    public void packData() {
        if(data == null)
            data = new byte[correctDataLength];

        data[0] = header;
        // Values above 255 wrap, so a seq of 256 is sent as 0.
        data[1] = (byte)(seq & 0xFF);
    }

    @Override
    public String toString() {
        return "req param by seq " + super.toString("seq: " + seq);
    }

    private ReqParamBySeqMessage(Parcel in) {
        super(in);
        seq = in.readInt();
        packData();
    }

    public static final Parcelable.Creator<ReqParamBySeqMessage> CREATOR = new Parcelable.Creator<ReqParamBySeqMessage>() {
        @Override
        public ReqParamBySeqMessage createFromParcel(Parcel in) {
            return new ReqParamBySeqMessage(in);
        }

        @Override
        public ReqParamBySeqMessage[] newArray(int size) {
            return new ReqParamBySeqMessage[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(seq);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
