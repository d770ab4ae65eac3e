/*
 * Builds and checks a one-byte request, sent as an encrypted active message, whose payload is only
 * the header byte 0x0E. The src/dest constructor and the parcel constructor both call packData to
 * write that byte. The byte-array constructor hands the received payload to the base class, and
 * unpackData then checks only that it is exactly one byte long, throwing ClassNotFoundException
 * otherwise.
 */
package com.lorvinex.image.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.message.ActiveMessage;
import com.lorvinex.smartexp.CommonConst;
import com.lorvinex.util.ByteBufferAccess;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReqCameraPicMessage extends ActiveMessage {

	public static final int correctDataLength = 1;
	
	public static final int header = 0x0E;

    public ReqCameraPicMessage(int src, int dest) {
        super();
        type = CommonConst.AMID_ENCRYPTED;
        this.src = src;
        this.dst = dest;
        packData();
    }

	public ReqCameraPicMessage() {
        super();
        type = CommonConst.AMID_ENCRYPTED;
	}

	public ReqCameraPicMessage(int src, int dest, int group, byte[] data) throws ClassNotFoundException {
		super(src, dest, group, CommonConst.AMID_ENCRYPTED, data);
		unpackData();
	}

	/**
	 * The class keeps no fields of its own, so only the base fields come from the parcel; the
	 * header is then written back into the restored data array.
	 */
	private ReqCameraPicMessage(Parcel source) {
        super(source);
        packData();
	}
	
	public static final Parcelable.Creator<ReqCameraPicMessage> CREATOR = new Parcelable.Creator<ReqCameraPicMessage>() {
		public ReqCameraPicMessage createFromParcel(Parcel in) {
			return new ReqCameraPicMessage(in);
		}

		public ReqCameraPicMessage[] newArray(int size) {
			return new ReqCameraPicMessage[size];
		}
	};

	@Override
	public void unpackData() throws ClassNotFoundException {
		// Only the length is checked, so a one-byte payload holding any value other than 0x0E
		// still passes.
		if (data == null || data.length != correctDataLength) {
			throw new ClassNotFoundException();
		}
	}

	@Override
	public void packData() {
		// An existing array is reused and its first byte overwritten; a null one is sized to hold
		// just the header byte.
		if (data == null)
			data = new byte[correctDataLength];
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN); 
        ByteBufferAccess access =  new ByteBufferAccess(buffer);
        access.putUnsignedByte(header);
	}

	@Override
	public int describeContents() {
		return 0;
	}

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("request camera to make pic ");
        sb.append(super.toString());
        return sb.toString();
    }
}
