/*
 * Represents a request with no fields of its own: its one-byte payload is just the header 1.
 * Senders build it from source and destination, and packData writes the byte. Received bytes pass
 * unpackData when their length is exactly one. A Parcel carries only the superclass state, and
 * packData then rebuilds the byte.
 */
package com.lorvinex.confparam.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.confparam.ConfParamConst;
import com.lorvinex.message.ActiveMessage;

public class ReqConfListMessage extends ActiveMessage {

    public static final int header = 1;
    public static final int correctDataLength = 1;

    public ReqConfListMessage(int src, int dst) {
        this.type = ConfParamConst.AMID_CONF;
        this.src = src;
        this.dst = dst;
        packData();
    }

    public ReqConfListMessage() {
        this.type = ConfParamConst.AMID_CONF;
    }
    public ReqConfListMessage(int src, int dst, int group, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, ConfParamConst.AMID_CONF, data);
        unpackData();
    }

    @Override
    public void unpackData() throws ClassNotFoundException {
        // Validation is by length alone, so any single byte is accepted.
        if(data == null || data.length != correctDataLength)
            throw new ClassNotFoundException();
    }

    @Override
    public void packData() {
        if(data == null)
            data = new byte[correctDataLength];

        data[0] = header;
    }

    @Override
    public String toString() {
        // There are no fields to show, so the no-argument superclass toString is used.
        return "confparam req conf listView " + super.toString();
    }

    private ReqConfListMessage(Parcel in) {
        super(in);
        packData();
    }

    public static final Parcelable.Creator<ReqConfListMessage> CREATOR = new Parcelable.Creator<ReqConfListMessage>() {
        @Override
        public ReqConfListMessage createFromParcel(Parcel in) {
            return new ReqConfListMessage(in);
        }

        @Override
        public ReqConfListMessage[] newArray(int size) {
            return new ReqConfListMessage[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Nothing beyond the superclass is written, which is why the Parcel constructor reads
        // nothing more before calling packData.
        super.writeToParcel(parcel, i);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
