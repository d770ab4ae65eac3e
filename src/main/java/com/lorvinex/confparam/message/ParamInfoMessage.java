/*
 * Encodes and decodes a 24-byte description of one configuration parameter. It holds header 5, a
 * 32-bit id, a one-byte sequence and data type, four 32-bit numbers for the default, minimum,
 * maximum and current value, and a store type. How those four numbers are widened to long on
 * receipt depends on the data type, so signed parameters keep their negative values. Payloads come
 * in through unpackData and go out through packData; a Parcel carries the fields before packData
 * rebuilds the bytes. toString also looks up a parameter name through preferences obtained by
 * dependency injection.
 */
package com.lorvinex.confparam.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.confparam.ConfId;
import com.lorvinex.confparam.ConfParamConst;
import com.lorvinex.message.ActiveMessage;
import com.lorvinex.util.AppPreferences;
import com.lorvinex.util.Utility;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

public class ParamInfoMessage extends ActiveMessage {
    public static final int header = 5;
    /**
     * Byte 0 is the header, bytes 1-4 the id, 5 seq, 6 data type, 7-22 four big-endian 32-bit
     * values and 23 the store type.
     */
    public static final int correctDataLength = 24;

    public long defValue;
    public long minValue;
    public long maxValue;
    public long id;
    public long value;

    public int seq;
    public int dataType;
    public int storeType;

    /**
     * Koin resolves the preferences lazily, on the first getValue call in toString, rather than
     * when the class loads.
     */
    private static Lazy<AppPreferences> appPrefs = KoinJavaComponent.inject(AppPreferences.class);

    public ParamInfoMessage(int src, int dst, long id, int seq, int dataType, long defValue, long minValue, long maxValue, long value, int storeType) throws ClassNotFoundException {

        this.type = ConfParamConst.AMID_CONF;
        this.src = src;
        this.dst = dst;
        this.id = id;
        this.seq = seq;
        this.dataType = dataType;
        this.defValue = defValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.value = value;
        this.storeType = storeType;
        packData();
    }

    public ParamInfoMessage() {
        this.type = ConfParamConst.AMID_CONF;
    }
    public ParamInfoMessage(int src, int dst, int group, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, ConfParamConst.AMID_CONF, data);
        unpackData();
    }

    @Override
    public void unpackData() throws ClassNotFoundException {
        if(data == null || data.length != correctDataLength)
            throw new ClassNotFoundException();

        id = Utility.unsignedIntToLong(data, 1);
        seq = data[5] & 0xFF;
        dataType = data[6] & 0xFF;
        // The branch depends on dataType, which is read just above, so the value bytes are
        // interpreted only once the type is known; for a signed type the bytes FF FF FF FE become
        // the int -2 and so the long -2.
        if(ConfParamConst.isSignedIntegerType(dataType)) {
            // assembled as int so that the sign is extended into the long
            defValue = (data[7] & 0xFF) << 24 | (data[8] & 0xFF) << 16 | (data[9] & 0xFF) << 8 | data[10] & 0xFF;
            minValue = (data[11] & 0xFF) << 24 | (data[12] & 0xFF) << 16 | (data[13] & 0xFF) << 8 | data[14] & 0xFF;
            maxValue = (data[15] & 0xFF) << 24 | (data[16] & 0xFF) << 16 | (data[17] & 0xFF) << 8 | data[18] & 0xFF;
            value = (data[19] & 0xFF) << 24 | (data[20] & 0xFF) << 16 | (data[21] & 0xFF) << 8 | data[22] & 0xFF;
        } else {
            defValue = Utility.unsignedIntToLong(data, 7);
            minValue = Utility.unsignedIntToLong(data, 11);
            maxValue = Utility.unsignedIntToLong(data, 15);
            value = Utility.unsignedIntToLong(data, 19);
        }
        storeType = data[23] & 0xFF;
    }

    @Override
    public void packData() {
        if(data == null)
            data = new byte[correctDataLength];

        data[0] = header;
        data[1] = (byte)((id >> 24) & 0xFF);
        data[2] = (byte)((id >> 16) & 0xFF);
        data[3] = (byte)((id >> 8) & 0xFF);
        data[4] = (byte)(id & 0xFF);
        // seq and dataType are cut to one byte each, so only values 0 to 255 survive a round trip.
        data[5] = (byte)(seq & 0xFF);
        data[6] = (byte)(dataType & 0xFF);

        // Only the low 32 bits of each value are sent, whatever the type: a defValue of -2 goes
        // out as FF FF FF FE and comes back as -2 through the signed branch of unpackData.
        data[7] = (byte) ((defValue >> 24) & 0xFF);
        data[8] = (byte) ((defValue >> 16) & 0xFF);
        data[9] = (byte) ((defValue >> 8) & 0xFF);
        data[10] = (byte) (defValue & 0xFF);

        data[11] = (byte) ((minValue >> 24) & 0xFF);
        data[12] = (byte) ((minValue >> 16) & 0xFF);
        data[13] = (byte) ((minValue >> 8) & 0xFF);
        data[14] = (byte) (minValue & 0xFF);

        data[15] = (byte) ((maxValue >> 24) & 0xFF);
        data[16] = (byte) ((maxValue >> 16) & 0xFF);
        data[17] = (byte) ((maxValue >> 8) & 0xFF);
        data[18] = (byte) (maxValue & 0xFF);

        data[19] = (byte) ((value >> 24) & 0xFF);
        data[20] = (byte) ((value >> 16) & 0xFF);
        data[21] = (byte) ((value >> 8) & 0xFF);
        data[22] = (byte) (value & 0xFF);
        data[23] = (byte)(storeType & 0xFF);
    }

    @Override
    public String toString() {
        // If there is no entry for this id, name stays null and prints as "null" instead of
        // failing.
        ConfId.ParamConst pc = appPrefs.getValue().getConfigParam(id);
        String name = pc == null ? null : pc.name;
        return "param info "
                + super.toString("id: " + id + " seq: " + seq + " name: " + name
                + " type: " + ConfParamConst.typeStr(dataType)
                + " def: " + defValue + " min: " + minValue
                + " max: " + maxValue + " value: " + value
                + " store: " + storeType);
    }

    /**
     * The read order mirrors writeToParcel field for field; packData then rebuilds the 24 bytes
     * from these fields.
     */
    private ParamInfoMessage(Parcel in) {
        super(in);
        id = in.readLong();
        seq = in.readInt();
        dataType = in.readInt();
        defValue = in.readLong();
        minValue = in.readLong();
        maxValue = in.readLong();
        value = in.readLong();
        storeType = in.readInt();
        packData();
    }

    public static final Parcelable.Creator<ParamInfoMessage> CREATOR = new Parcelable.Creator<ParamInfoMessage>() {
        @Override
        public ParamInfoMessage createFromParcel(Parcel in) {
            return new ParamInfoMessage(in);
        }

        @Override
        public ParamInfoMessage[] newArray(int size) {
            return new ParamInfoMessage[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeLong(id);
        parcel.writeInt(seq);
        parcel.writeInt(dataType);
        parcel.writeLong(defValue);
        parcel.writeLong(minValue);
        parcel.writeLong(maxValue);
        parcel.writeLong(value);
        parcel.writeInt(storeType);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
