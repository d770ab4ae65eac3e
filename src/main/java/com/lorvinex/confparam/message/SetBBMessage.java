/*
 * Encodes and decodes one fragment of a byte-buffer configuration value as an ActiveMessage
 * payload. Byte 0 holds header 7 and bytes 1–4 hold the id big-endian. Bytes 5, 6 and 7 hold the
 * total length, the maximum fragment size and the offset, and the fragment bytes start at byte 8.
 * The field constructor and the Parcel constructor fill the fields and call packData to build
 * data. The received-bytes constructor hands data to the superclass and then calls unpackData to
 * fill the fields. writeToParcel writes the fields in the same order the Parcel constructor reads
 * them back.
 */
package com.lorvinex.confparam.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.confparam.ConfParamConst;
import com.lorvinex.message.ActiveMessage;
import com.lorvinex.util.Utility;

public class SetBBMessage extends ActiveMessage {

	public static final int header = 7;
	public static final int correctDataLength = 8;

	public long id;
	private int totalLength;
	private int fragMaxSize;
	public int offset;
	public byte[] fragment;


	public static final Parcelable.Creator<SetBBMessage> CREATOR = new Parcelable.Creator<SetBBMessage>() {
		public SetBBMessage createFromParcel(Parcel in) {
			return new SetBBMessage(in);
		}

		public SetBBMessage[] newArray(int size) {
			return new SetBBMessage[size];
		}
	};

	public void unpackData() throws ClassNotFoundException {
		// A payload shorter than the 8-byte header is rejected, and ClassNotFoundException serves
		// as the parse-failure signal to callers.
		if(data == null || data.length < correctDataLength)throw new ClassNotFoundException();
		
		id = Utility.unsignedIntToLong(data,1);
		totalLength = (int)(data[5] & (long)0xFF);
		fragMaxSize = (int)(data[6] & (long)0xFF);
		offset = (int)(data[7] & (long)0xFF);
		
		// The expected fragment size is the rest of the value from offset, capped at fragMaxSize:
		// with totalLength 20, fragMaxSize 8 and offset 16, min(4, 8) = 4, so data must be exactly
		// 12 bytes.
		int thisFragmentSize = Math.min(totalLength - offset, fragMaxSize);
		
		if(thisFragmentSize != data.length - correctDataLength) throw new ClassNotFoundException();
		fragment = new byte[thisFragmentSize];
		System.arraycopy(data,correctDataLength,fragment,0,thisFragmentSize);
	}

	public void packData()
	{
		// A new array is sized for header plus this fragment; an existing data array is written
		// over in place with no length check.
		if(data == null)data = new byte[correctDataLength + Math.min(fragMaxSize, totalLength - offset)];
		data[0] = (byte)header;
		data[1] = (byte)((id>>24)&0xFF);
		data[2] = (byte)((id>>16)&0xFF);
		data[3] = (byte)((id>>8)&0xFF);
		data[4] = (byte)((id)&0xFF);
		
		// Only the low 8 bits of each length and the offset are stored, so values above 255 do not
		// come back unchanged from unpackData.
		data[5] = (byte)(totalLength & 0xFF);
		data[6] = (byte)(fragMaxSize & 0xFF);
		data[7] = (byte)(offset & 0xFF);
		
		// The copy uses fragment.length, which fits the allocated array only when the fragment
		// holds min(fragMaxSize, totalLength - offset) bytes.
		System.arraycopy(fragment,0,data,correctDataLength,fragment.length);
	}

	public SetBBMessage(int src, int dst, long id, int totalLength, int fragMaxSize, int offset, byte[] fragment)
	{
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

	public SetBBMessage()
	{
		type = ConfParamConst.AMID_CONF;
	}

	public SetBBMessage(int src, int dst, int group, byte[] data) throws ClassNotFoundException {
		super(src, dst, group, ConfParamConst.AMID_CONF, data);
		unpackData();
	}

	private SetBBMessage(Parcel in)
	{
		super(in);
		id = in.readLong();
		totalLength = in.readInt();
		fragMaxSize = in.readInt();
		offset = in.readInt();
		fragment = in.createByteArray();
		packData();
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append("set bb ");
		sb.append(super.toString("id: " + id + " totalLength: " + totalLength + " fragMaxSize: " + fragMaxSize + " offset: " + offset));

		return sb.toString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(id);
		dest.writeInt(totalLength);
		dest.writeInt(fragMaxSize);
		dest.writeInt(offset);
		dest.writeByteArray(fragment);
	}
}
