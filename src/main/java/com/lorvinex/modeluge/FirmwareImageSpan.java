/*
 * Holds one contiguous block of firmware bytes with its start address, as built by the parser, and
 * lets it travel in a Parcel. writeToParcel writes addr and then data, and the private Parcel
 * constructor reads them back in that same order, which must be kept if fields are added.
 */
package com.lorvinex.modeluge;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.util.Utility;

public class FirmwareImageSpan implements Parcelable {
    public int addr;
    public byte[] data;

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(addr);
        out.writeByteArray(data);
    }

    public static final Parcelable.Creator<FirmwareImageSpan> CREATOR =
        new Parcelable.Creator<FirmwareImageSpan>() {
            @Override
            public FirmwareImageSpan createFromParcel(Parcel in) {
                return new FirmwareImageSpan(in);
            }
            @Override
            public FirmwareImageSpan[] newArray(int size) {
                return new FirmwareImageSpan[size];
            }
        };

    private FirmwareImageSpan(Parcel in) {
        addr = in.readInt();
        // createByteArray reads the length-prefixed array that writeByteArray wrote.
        data = in.createByteArray();
    }

    FirmwareImageSpan(int addr, byte[] data) {
        this.addr = addr;
        this.data = data;
    }

    @Override
    public String toString() {
        return "addr: " + addr + " data:\n" + Utility.toHexString(data);
    }
}
