/*
 * Decodes and encodes a trace result. The payload is a 6-byte head (header value 2, version,
 * big-endian 16-bit trace ID, error code and entry count) followed by 5-byte route entries. Each
 * entry holds a device type, a big-endian 16-bit source address, a signed RSSI and an LQI. The
 * byte-array constructor decodes with unpackData; the Parcel path restores the fields and
 * re-encodes with packData, so the bytes and routeEntries describe the same route.
 */
package com.lorvinex.trace.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvinex.message.ActiveMessage;
import com.lorvinex.trace.TraceConst;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TraceCompleteMessage extends ActiveMessage {

    public  static final int header = 2;

    public int version;
    public int traceId;
    public int error;
    // записи таблицы маршрута
    public List<RouteEntry> routeEntries;
    
    /**
     * Covers the fixed 6-byte head only; route entries follow it.
     */
    public static final int correctDataLength = 
          1         // header length
            + 1     // version
            + 2     // trace ID
            + 1     // error (if not 0)
            + 1     // entry count
            ;
    /**
     * 1 + 2 + 1 + 1 = 5 bytes per route entry.
     */
    private static final int correctRouteEntryLength =
                1   // deviceType
            +   2   // sourceAddr
            +   1   // rssi
            +   1   // lqi
            ;


    public TraceCompleteMessage(int src, int dst, int group, byte[] data) throws ClassNotFoundException {
        super(src, dst, group, TraceConst.AMID_TRACE, data);

        unpackData();
    }

    public void unpackData() throws ClassNotFoundException {
        // The payload must hold at least the head, and the rest must be whole entries: 16 bytes
        // passes (10 = 2 entries), 14 bytes fails (8 is not a multiple of 5).
        if (this.data == null || this.data.length < correctDataLength || (this.data.length - correctDataLength) % correctRouteEntryLength != 0) {
            throw new ClassNotFoundException();
        }

        this.version = this.data[1] & 0xff;
        this.traceId = ((this.data[2] & 0xff) << 8) |
                        (this.data[3] & 0xff);
        this.error = this.data[4] & 0xff;
        // количество записей в таблице маршрута
        int entryCount = this.data[5] & 0xff;
        // The declared count may not exceed the entries that fit: with 16 bytes a count of 3 is
        // rejected, while a count of 1 passes and the second entry's bytes are ignored.
        if (entryCount > (this.data.length - correctDataLength) / correctRouteEntryLength) {
            throw new ClassNotFoundException();
        }
        this.routeEntries = new ArrayList<>(entryCount);

        // offset in data[] for route entry
        int off = correctDataLength;

        // off starts after the 6-byte head and advances 5 bytes per entry.
        for (int i=0; i<entryCount; i++) {
            RouteEntry routeEntry = new RouteEntry();
            routeEntry.deviceType = this.data[off] & 0xff;
            routeEntry.sourceAddr = ((this.data[off+1] & 0xff) << 8) |
                                    (this.data[off+2] & 0xff);
            // RSSI keeps its sign because it is not masked, so byte 0xC4 reads as -60; LQI is
            // masked to 0..255.
            routeEntry.rssi = this.data[off+3];
            routeEntry.lqi = this.data[off+4] & 0xff;
            routeEntries.add(routeEntry);
            off += correctRouteEntryLength;
        }
    }

    public void packData() {
        // Allocates 6 + 5 * n bytes only when no payload exists; an existing array is reused as
        // is.
        if (this.data == null) {
            this.data = new byte[correctDataLength +
                                (routeEntries == null ? 0 : routeEntries.size() * correctRouteEntryLength)];
        }

        // routeEntries must be set, because writing the count throws NullPointerException when it
        // is null.
        this.data[0] = header;
        this.data[1] = (byte) (this.version & 0xff);
        this.data[2] = (byte) ((this.traceId >> 8) & 0xff);
        this.data[3] = (byte) (this.traceId & 0xff);
        this.data[4] = (byte) (this.error & 0xff);
        // количество записей в таблице маршрута
        this.data[5] = (byte) (Objects.requireNonNull(this.routeEntries).size() & 0xff);

        // offset in data[] for route entry
        int off = correctDataLength;

        for (RouteEntry routeEntry : routeEntries) {
            this.data[off] = (byte) (routeEntry.deviceType & 0xff);
            this.data[off+1] = (byte) ((routeEntry.sourceAddr >> 8) & 0xff);
            this.data[off+2] = (byte) (routeEntry.sourceAddr & 0xff);
            // The cast keeps the low 8 bits, so -60 is stored as 0xC4 and reads back as -60 in
            // unpackData.
            this.data[off+3] = (byte) routeEntry.rssi;
            this.data[off+4] = (byte) (routeEntry.lqi & 0xff);
            off += correctRouteEntryLength;
        }
    }

    @Override
    public String toString() {
        // Expects routeEntries to be set; each source address is shown in hex.
        StringBuilder entries = new StringBuilder();
        for (RouteEntry routeEntry : routeEntries) {
            entries.append(" deviceType: ").append(routeEntry.deviceType)
                    .append(" sourceAddr: ").append(Integer.toHexString(routeEntry.sourceAddr))
                    .append(" rssi: ").append(routeEntry.rssi)
                    .append(" lqi: ").append(routeEntry.lqi);
        }
        return "trace " +
                super.toString("version: " + version +
                        " traceId: " + traceId + " error: " + TraceConst.ecodeStr(error) +
                        " listView:" + entries.toString());
    }
    
    /**
     * Reads the base fields, then version, traceId, error, the entry count and four ints per
     * entry, mirroring writeToParcel, and finally re-encodes data from them.
     */
    private TraceCompleteMessage(Parcel in) {
        super(in);
        this.version = in.readInt();
        this.traceId = in.readInt();
        this.error = in.readInt();
        int entryCount = in.readInt();
        routeEntries = new ArrayList<>(entryCount);
        for (int i=0; i<entryCount; i++) {
            RouteEntry routeEntry = new RouteEntry();
            routeEntry.deviceType = in.readInt();
            routeEntry.sourceAddr = in.readInt();
            routeEntry.rssi = in.readInt();
            routeEntry.lqi = in.readInt();
            this.routeEntries.add(routeEntry);
        }

        packData();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(version);
        out.writeInt(traceId);
        out.writeInt(error);
        // The count comes before the entries, so the Parcel constructor knows how many to read.
        out.writeInt(routeEntries.size());
        for (RouteEntry routeEntry : routeEntries) {
            out.writeInt(routeEntry.deviceType);
            out.writeInt(routeEntry.sourceAddr);
            out.writeInt(routeEntry.rssi);
            out.writeInt(routeEntry.lqi);
        }
    }

    public static final Parcelable.Creator<TraceCompleteMessage> CREATOR = new Parcelable.Creator<TraceCompleteMessage>() {
        @Override
        public TraceCompleteMessage createFromParcel(Parcel in) {
            return new TraceCompleteMessage(in);
        }

        @Override
        public TraceCompleteMessage[] newArray(int size) {
            return new TraceCompleteMessage[size];
        }
    };
}
