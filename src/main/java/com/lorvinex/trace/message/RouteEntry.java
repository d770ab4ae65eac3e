/*
 * Holds one decoded route-table entry of a trace-complete message.
 */
package com.lorvinex.trace.message;

public class RouteEntry {

    public int deviceType;
    public int sourceAddr;
    public int rssi;
    public int lqi;

}
