/*
 * Represents a key exchange data message whose payload is four one-byte header fields followed by
 * key exchange bytes. Built from raw data, it unpacks the payload into fields and drops data;
 * built from a Parcel, it reads the fields and rebuilds data with packData. writeToParcel writes
 * the fields in the order the Parcel constructor reads them.
 */
package com.lorvinex.security.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.message.ActiveMessage;
import com.lorvinex.security.ByteBufferAccess;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class KeyExchangeDataMessage extends ActiveMessage {
  public int header;
  public int eid;
  public int max_frag_size;
  public int offset;
  public byte[] ke_data;
  /**
   * Size of the fixed header and the shortest payload accepted.
   */
  public static final int correctDataLength = 4;

  public KeyExchangeDataMessage(int src, int dst, int group, int type, byte[] data)
      throws ClassNotFoundException {
    super(src, dst, group, type, data);
    // A payload shorter than the header makes construction throw ClassNotFoundException, which the
    // factory's callers catch.
    this.unpackData();
  }

  /* 要符合 Parcelable 的序列化定義 */
  public static final Parcelable.Creator<KeyExchangeDataMessage> CREATOR =
      new Parcelable.Creator<KeyExchangeDataMessage>() {
        public KeyExchangeDataMessage createFromParcel(Parcel in) {
          return new KeyExchangeDataMessage(in);
        }

        public KeyExchangeDataMessage[] newArray(int size) {
          return new KeyExchangeDataMessage[size];
        }
      };

  public KeyExchangeDataMessage(Parcel in) {
    super(in);
    this.header = in.readInt();
    this.eid = in.readInt();
    this.max_frag_size = in.readInt();
    this.offset = in.readInt();

    this.ke_data = in.createByteArray();

    // Rebuilds the raw payload from the fields just read.
    this.packData();
  }

  public void unpackData() throws ClassNotFoundException {
    if (data == null || data.length < correctDataLength) {
      throw new ClassNotFoundException();
    }

    ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
    ByteBufferAccess access = new ByteBufferAccess(buffer);

    header = access.getUnsignedByte();
    eid = access.getUnsignedByte();
    max_frag_size = access.getUnsignedByte();
    offset = access.getUnsignedByte();
    // Everything after the header becomes ke_data: a 10-byte payload gives 6 bytes.
    ke_data = access.getBytes(data.length - correctDataLength);
    // After unpacking, the fields are the only copy of the payload.
    data = null;
  }

  public void packData() {
    if (data == null) {
      // Sized to header plus ke_data, for example 4 + 6 = 10 bytes; 4 when ke_data is null.
      data = new byte[ke_data != null ? ke_data.length + correctDataLength : correctDataLength];
    }

    ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
    ByteBufferAccess access = new ByteBufferAccess(buffer);

    access.putUnsignedByte(header);
    access.putUnsignedByte(eid);
    access.putUnsignedByte(max_frag_size);
    access.putUnsignedByte(offset);
    // Null or empty ke_data writes only the four header bytes.
    if (ke_data != null && ke_data.length > 0) {
      access.putBytes(ke_data);
    }
  }

  public String toString() {
    return "kex data "
        + super.toString(
        "type: "
            + header
            + " eid: "
            + eid
            + " max_frag_size: "
            + max_frag_size
            + " offset: "
            + offset
            + " data length: "
            + ke_data.length);
  }

  public int describeContents() {
    return 0;
  }

  /**
   * Field order must match the Parcel constructor exactly.
   */
  public void writeToParcel(Parcel parcel, int flags) {
    super.writeToParcel(parcel, flags);
    parcel.writeInt(this.header);
    parcel.writeInt(this.eid);
    parcel.writeInt(this.max_frag_size);
    parcel.writeInt(this.offset);
    parcel.writeByteArray(this.ke_data);
  }
}
