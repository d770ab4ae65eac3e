/*
 * Encodes and decodes a fixed 8-byte acknowledgement payload that carries a result code, a
 * sequence number, a 32-bit id and an error code, with header byte 10 first. Values set through
 * the field constructor or restored from a Parcel are written into the byte array by packData.
 * Bytes received through the group constructor are read back into fields by unpackData, so either
 * path leaves the fields and the payload in step.
 */
package com.lorvinex.confparam.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.confparam.ConfParamConst;
import com.lorvinex.message.ActiveMessage;
import com.lorvinex.util.Utility;

public class AckSetParamMessage extends ActiveMessage {

    public static final int header = 10;
    /**
     * The header, then result, seq, four id bytes and ecode; unpackData rejects any other length.
     */
    public static final int correctDataLength = 8;


    public int result;
    private int seq;
    public long id;
    private int ecode;

    public AckSetParamMessage(int src, int dst, int result, int seq, long id, int ecode) {
        this.type = ConfParamConst.AMID_CONF;
        this.src = src;
        this.dst = dst;
        this.result = result;
        this.seq = seq;
        this.id = id;
        this.ecode = ecode;
        packData();
    }

    public AckSetParamMessage() {
        this.type = ConfParamConst.AMID_CONF;
    }
    public AckSetParamMessage(int src, int dst, int group, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, ConfParamConst.AMID_CONF, data);
        unpackData();
    }

    @Override
    public void unpackData() throws ClassNotFoundException {
        // A null or wrong-length payload is rejected with ClassNotFoundException, so the group
        // constructor fails instead of yielding a half-filled message.
        if(data == null || data.length != correctDataLength)
            throw new ClassNotFoundException();

        result = data[1] & 0xFF;
        seq = data[2] & 0xFF;
        id = Utility.unsignedIntToLong(data, 3);
        ecode = data[7] & 0xFF;
    }

    @Override
    public void packData() {
        if(data == null)
            data = new byte[correctDataLength];

        data[0] = header;
        data[1] = (byte)(result & 0xFF);
        data[2] = (byte)(seq & 0xFF);
        // Only the low 32 bits of id are sent, high byte first, so an id of 4294967297 goes out as
        // 00 00 00 01.
        data[3] = (byte)((id >> 24) & 0xFF);
        data[4] = (byte)((id >> 16) & 0xFF);
        data[5] = (byte)((id >> 8) & 0xFF);
        data[6] = (byte)(id & 0xFF);
        data[7] = (byte)(ecode & 0xFF);
    }

    @Override
    public String toString() {
        return "ack set param "
                + super.toString("result: " + result + " seq: " + seq + " id: " + id + " ecode: " + ConfParamConst.ecodeStr(ecode));
    }

    private AckSetParamMessage(Parcel in) {
        // These reads must follow the order in which writeToParcel writes the fields; packData
        // then rebuilds the byte payload from them.
        super(in);
        result = in.readInt();
        seq = in.readInt();
        id = in.readLong();
        ecode = in.readInt();
        packData();
    }

    public static final Parcelable.Creator<AckSetParamMessage> CREATOR = new Parcelable.Creator<AckSetParamMessage>() {
        @Override
        public AckSetParamMessage createFromParcel(Parcel in) {
            return new AckSetParamMessage(in);
        }

        @Override
        public AckSetParamMessage[] newArray(int size) {
            return new AckSetParamMessage[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(result);
        parcel.writeInt(seq);
        parcel.writeLong(id);
        parcel.writeInt(ecode);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
