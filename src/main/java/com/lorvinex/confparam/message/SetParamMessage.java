/*
 * Encodes and decodes the 9-byte payload that sets one numeric configuration parameter: header 6,
 * then the id and the value, each as 4 big-endian bytes. Building from fields or from a Parcel
 * calls packData to produce data. Building from received bytes hands them to the superclass and
 * then calls unpackData. id and value are held as long, but only their low 32 bits reach the
 * payload, while the Parcel carries the full long.
 */
package com.lorvinex.confparam.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.confparam.ConfParamConst;
import com.lorvinex.message.ActiveMessage;
import com.lorvinex.util.Utility;

public class SetParamMessage extends ActiveMessage {

	public static final int header = 6;
	public static final int correctDataLength = 9;

	public long id;
	public long value;

	public static final Parcelable.Creator<SetParamMessage> CREATOR = new Parcelable.Creator<SetParamMessage>() {
		public SetParamMessage createFromParcel(Parcel in) {
			return new SetParamMessage(in);
		}

		public SetParamMessage[] newArray(int size) {
			return new SetParamMessage[size];
		}
	};

	public void unpackData() throws ClassNotFoundException {
		// Exactly 9 bytes are accepted; any other length, or no data, is reported as
		// ClassNotFoundException.
		if(data == null || data.length != correctDataLength)throw new ClassNotFoundException();
		id = Utility.unsignedIntToLong(data, 1);
		// Bytes 5–8 are read in the same big-endian order that packData writes them.
		value = Utility.unsignedIntToLong(data, 5);
	}

	public void packData()
	{
		// An existing data array is reused and overwritten without checking its length.
		if(data == null)data = new byte[correctDataLength];
		data[0] = (byte)header;
		data[1] = (byte)((id>>24)&0xFF);
		data[2] = (byte)((id>>16)&0xFF);
		data[3] = (byte)((id>>8)&0xFF);
		data[4] = (byte)((id)&0xFF);
		
		// The shifts keep bits 31 to 0 of value; higher bits are dropped from the payload.
		data[5] = (byte)((value>>24)&0xFF);
		data[6] = (byte)((value>>16)&0xFF);
		data[7] = (byte)((value>>8)&0xFF);
		data[8] = (byte)((value)&0xFF);
	}

	public SetParamMessage(int src, int dst, long id, long value)
	{
		type = ConfParamConst.AMID_CONF;
		this.src = src;
		this.dst = dst;
		this.id = id;
		this.value = value;
		packData();
	}

	public SetParamMessage()
	{
		type = ConfParamConst.AMID_CONF;
	}

	public SetParamMessage(int src, int dst, int group, byte[] data) throws ClassNotFoundException {
		super(src, dst, group, ConfParamConst.AMID_CONF, data);
		unpackData();
	}

	private SetParamMessage(Parcel in)
	{
		super(in);
		id = in.readLong();
		value = in.readLong();
		packData();
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("set param ");
		sb.append(super.toString("id: " + id + " value: " + value));
		return sb.toString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(id);
		dest.writeLong(value);
	}
}
