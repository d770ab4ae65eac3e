/*
 * Decodes and encodes a list of configuration entries behind a two-byte head holding header 2 and
 * a total count; each entry is a sequence number, a 32-bit id and a data type. The number of
 * entries is not sent. unpackData derives it from the payload length at six bytes per entry after
 * the head, while packData sizes a new array from the list. Apart from the raw-bytes and Parcel
 * constructors only a no-argument one exists, so a sender fills totalCount and list itself and
 * then calls packData.
 */
package com.lorvinex.confparam.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.confparam.ConfParamConst;
import com.lorvinex.message.ActiveMessage;
import com.lorvinex.util.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ConfListMessage extends ActiveMessage {

    public static final int header = 2;
    public static final int correctDataLength = 2;

    /**
     * This is the count the sender reports, kept separate from list.size() and limited to one byte
     * (0 to 255).
     */
    public int totalCount;
    public List<ConfItem> list;

    public ConfListMessage() {
        this.type = ConfParamConst.AMID_CONF;
    }
    public ConfListMessage(int src, int dst, int group, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, ConfParamConst.AMID_CONF, data);
        unpackData();
    }

    // each item: seq (1 byte), id (4 bytes), data type (1 byte)
    @Override
    public void unpackData() throws ClassNotFoundException {
        // The bytes after the head must split into whole six-byte entries: 14 bytes give (14 - 2)
        // / 6 = 2 entries, while 10 bytes leave 8 % 6 = 2 and are rejected.
        if(data == null || data.length < correctDataLength || (data.length - correctDataLength) % (1 + 4 + 1) != 0)
            throw new ClassNotFoundException();

        totalCount = data[1] & 0xFF;
        int size = (data.length - 2) / (1 + 4 + 1);
        list = new ArrayList<>(size);
        int offset = 2;
        for(int i = 0; i < size; i++){
            ConfItem item = new ConfItem();
            item.seq = data[offset++] & 0xFF;
            // The post-increment plus three more steps move offset over all four id bytes,
            // matching the four bytes packData writes.
            item.id = Utility.unsignedIntToLong(data, offset++); offset += 3;
            item.dataType = data[offset++] & 0xFF;
            list.add(item);
        }
    }

    @Override
    public void packData() {
        if(data == null)
            data = new byte[correctDataLength + (list == null ? 0 : list.size() * (1 + 4 + 1))];

        data[0] = header;
        data[1] = (byte)(totalCount & 0xFF);
        int offset = 2;
        // requireNonNull makes a null list fail here with NullPointerException, after the head
        // bytes have already been written.
        for(ConfItem item : Objects.requireNonNull(list)) {
            data[offset++] = (byte)(item.seq & 0xFF);
            data[offset++] = (byte)((item.id >> 24) & 0xFF);
            data[offset++] = (byte)((item.id >> 16) & 0xFF);
            data[offset++] = (byte)((item.id >> 8) & 0xFF);
            data[offset++] = (byte)(item.id & 0xFF);
            data[offset++] = (byte)(item.dataType & 0xFF);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for(ConfItem item : list)
            sb.append("seq: ").append(item.seq).append(" id: ").append(item.id)
                    .append(" type: ").append(ConfParamConst.typeStr(item.dataType));

        return "confparam conf listView " + super.toString("total count: " + totalCount + " listView: " + sb.toString());
    }

    /**
     * The entry count comes before the entries, matching writeToParcel, and packData then
     * regenerates the byte payload from the list.
     */
    private ConfListMessage(Parcel in) {
        super(in);
        totalCount = in.readInt();
        int size = in.readInt();
        list = new ArrayList<>(size);
        for(int i = 0; i < size; i++) {
            ConfItem item = new ConfItem();
            item.seq = in.readInt();
            item.id = in.readLong();
            item.dataType = in.readInt();
            list.add(item);
        }
        packData();
    }

    public static final Parcelable.Creator<ConfListMessage> CREATOR = new Parcelable.Creator<ConfListMessage>() {
        @Override
        public ConfListMessage createFromParcel(Parcel in) {
            return new ConfListMessage(in);
        }

        @Override
        public ConfListMessage[] newArray(int size) {
            return new ConfListMessage[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeInt(totalCount);
        parcel.writeInt(list.size());
        for(ConfItem item : list) {
            parcel.writeInt(item.seq);
            parcel.writeLong(item.id);
            parcel.writeInt(item.dataType);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static class ConfItem {
        public int seq = 0;
        public long id = 0;
        public int dataType = 0;
    }
}
