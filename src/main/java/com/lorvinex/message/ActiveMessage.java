/*
 * Base message holding source, destination, group, type and raw payload. Subclasses override
 * packData to build data from their fields and unpackData to parse it; both are no-ops here. The
 * parcel layout is four ints followed by the byte array, read and written in the same order, and
 * subclasses append their own fields after calling super.
 */
package com.lorvinex.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.util.Utility;

public class ActiveMessage implements Parcelable {

	public static final int DEFAULT_GROUP = 0xFF;

	public int src = 0, dst = 0, group = DEFAULT_GROUP, type = 0;
	public byte[] data;
	
	boolean addSTTUnicastHeader = false;
	
	public ActiveMessage() {
		
	}

	/**
	 * The payload is stored as given and not parsed here; subclasses call unpackData themselves
	 * after this constructor.
	 */
	public ActiveMessage(int src, int dest, int group, int type, byte[] data) {
		super();
		this.src = src;
		this.dst = dest;
		this.group = group;
		this.type = type;
		this.data = data;
	}

	protected ActiveMessage(Parcel source) {
		src = source.readInt();
		dst = source.readInt();
		group = source.readInt();
		type = source.readInt();
		data = source.createByteArray();
	}
	
	public static final Parcelable.Creator<ActiveMessage> CREATOR = new Parcelable.Creator<ActiveMessage>() {
		public ActiveMessage createFromParcel(Parcel in) {
			return new ActiveMessage(in);
		}

		public ActiveMessage[] newArray(int size) {
			return new ActiveMessage[size];
		}
	};
	
	public void unpackData() throws ClassNotFoundException {
        return;
	};
	
	public void packData() {
        return;
	};
	
	@Override
	public int describeContents() {
		return 0;
	}

    @Override
	public String toString() {
		// Like toString(String), this leaves the payload out when it is null.
		return Integer.toHexString(src) + "->" + Integer.toHexString(dst) + " (am_id: " + Integer.toHexString(type) + "): " + (data != null ? Utility.toHexStringWithSpaces(data, data.length) : "");
	}

    /**
     * The caller's description goes between the address/type prefix and the hex payload.
     */
    public String toString(String msg) {
        StringBuilder sb = new StringBuilder();
        sb.append(Integer.toHexString(src));
        sb.append("->");
        sb.append(Integer.toHexString(dst));
        sb.append(" (am_id: ");
        sb.append(Integer.toHexString(type));
        sb.append("): ");
        sb.append(msg);
        if(data != null)
        {
            sb.append(" data: ");
            sb.append(Utility.toHexStringWithSpaces(data, data.length));
        }
        return sb.toString();
    }

	/**
	 * The write order must match the parcel constructor: src, dst, group, type, data.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(src);
		dest.writeInt(dst);
		dest.writeInt(group);
		dest.writeInt(type);
		dest.writeByteArray(data);
	}

}
