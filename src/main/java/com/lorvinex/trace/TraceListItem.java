/*
 * Holds one row of the trace list. Its kind is one of the four TRC_ITEM constants: a device, an
 * existing link, a missing link or an error message. Its optional address, link-quality and result
 * values stay null when a kind does not use them.
 */
package com.lorvinex.trace;

import java.util.Objects;

public class TraceListItem {
    static final int TRC_ITEM_DEVICE = 0;
    static final int TRC_ITEM_EXISTING_LINK = 1;
    static final int TRC_ITEM_MISSING_LINK = 2;
    static final int TRC_ITEM_ERROR_MSG = 3;

    /**
     * Together with traceListItemType this identifies the row, and these two alone feed hashCode.
     */
    private int id;

    int traceListItemType;
    public int deviceType;
    public Integer addr;    // trace device address
    Integer fromRssi;   // quality "from" device
    Integer fromLqi;
    Integer toRssi;     // quality "to" device
    Integer toLqi;
    Integer traceResult;

    TraceListItem(int traceListItemType, int id) {
        this.traceListItemType = traceListItemType;
        this.id = id;
    }

    public int getAddr() {
        // Unboxes the address, returning 0 when none is set.
        return addr == null ? 0 : addr;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TraceListItem)) return false;
        TraceListItem that = (TraceListItem) o;
        // Compares every field while hashCode uses only id and type, so equal items always share a
        // hash, and a row whose values changed under the same id and type is unequal.
        return id == that.id && traceListItemType == that.traceListItemType && deviceType == that.deviceType && Objects.equals(traceResult, that.traceResult) && Objects.equals(addr, that.addr) && Objects.equals(fromRssi, that.fromRssi) && Objects.equals(fromLqi, that.fromLqi) && Objects.equals(toRssi, that.toRssi) && Objects.equals(toLqi, that.toLqi);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, traceListItemType);
    }

    @Override
    public String toString() {
        return "TraceListItem{" +
                "id=" + id +
                ", traceListItemType=" + traceListItemType +
                ", traceResult=" + traceResult +
                ", deviceType=" + deviceType +
                ", addr=" + addr +
                ", fromRssi=" + fromRssi +
                ", fromLqi=" + fromLqi +
                ", toRssi=" + toRssi +
                ", toLqi=" + toLqi +
                '}';
    }

}
