/*
 * Stand-in for com.hoho.android.usbserial.driver.UsbSerialPort (usb-serial-for-android is not on
 * a served registry), written from its callers: open a port on a connection, set its line, read
 * and write with time-outs, close it.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    int DATABITS_8 = 8;
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    /** Claims the port's interfaces on connection; throws if already open or refused. */
    void open(UsbDeviceConnection connection) throws IOException;

    /** Releases the interfaces and closes the connection; throws if not open. */
    void close() throws IOException;

    boolean isOpen();

    /** Sets baud rate, data bits, stop bits (1, 2, or 3 for 1.5) and parity (0 none to 4 space). */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /**
     * Reads what arrives within timeout ms into dest; returns the byte count, 0 when nothing came
     * in time. Throws when the connection is lost.
     */
    int read(byte[] dest, int timeout) throws IOException;

    /** Writes all of src within timeout ms (0: no limit); throws when it cannot. */
    void write(byte[] src, int timeout) throws IOException;
}
