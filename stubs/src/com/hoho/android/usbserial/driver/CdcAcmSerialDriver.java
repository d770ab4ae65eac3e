/*
 * Stand-in for the CDC ACM driver of usb-serial-for-android (not on a served registry), written
 * from what UsbSerialProber, UsbSerialDriver and UsbSerialPort's callers need. A port is a CDC
 * data interface with a bulk IN and a bulk OUT endpoint; it reads and writes with
 * UsbDeviceConnection.bulkTransfer, and sets its line with the CDC SET_LINE_CODING request on the
 * communication interface in front of it.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds each CDC data interface of the device that has both a bulk IN and a bulk OUT endpoint and
 * makes one port for it; probe uses the same test, so it is true exactly when getPorts would not
 * be empty. A port must be opened with a connection before any other call: open claims the data
 * interface and the nearest communication interface before it, and close releases both and closes
 * the connection. setParameters sends SET_LINE_CODING only when such a communication interface was
 * found. read and write use bulk transfers, and write splits data into chunks of the endpoint's
 * max packet size.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01; // class, interface
    private static final int SET_LINE_CODING = 0x20;
    private static final int CONTROL_TIMEOUT_MILLIS = 5000;

    private final UsbDevice mDevice;
    private final List<UsbSerialPort> mPorts = new ArrayList<>();

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (isDataInterface(device.getInterface(i))) {
                mPorts.add(new CdcAcmSerialPort(i));
            }
        }
    }

    /** True when the device has at least one port. */
    static boolean probe(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (isDataInterface(device.getInterface(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDataInterface(UsbInterface intf) {
        return intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA
                && bulkEndpoint(intf, UsbConstants.USB_DIR_IN) != null
                && bulkEndpoint(intf, UsbConstants.USB_DIR_OUT) != null;
    }

    private static UsbEndpoint bulkEndpoint(UsbInterface intf, int direction) {
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            final UsbEndpoint ep = intf.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && ep.getDirection() == direction) {
                return ep;
            }
        }
        return null;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return mPorts;
    }

    private class CdcAcmSerialPort implements UsbSerialPort {
        private final int mDataIndex;
        private UsbDeviceConnection mConnection;
        private UsbInterface mControlInterface;
        private UsbInterface mDataInterface;
        private UsbEndpoint mReadEndpoint;
        private UsbEndpoint mWriteEndpoint;

        CdcAcmSerialPort(int dataIndex) {
            mDataIndex = dataIndex;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (mConnection != null) {
                throw new IOException("Already open");
            }
            if (connection == null) {
                throw new IllegalArgumentException("Connection is null");
            }
            final UsbInterface data = mDevice.getInterface(mDataIndex);
            // The communication interface, when there is one, comes just before its data one.
            UsbInterface control = null;
            for (int i = mDataIndex - 1; i >= 0 && control == null; i--) {
                final UsbInterface intf = mDevice.getInterface(i);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                    control = intf;
                }
            }
            if (control != null && !connection.claimInterface(control, true)) {
                throw new IOException("Could not claim control interface");
            }
            if (!connection.claimInterface(data, true)) {
                if (control != null) {
                    connection.releaseInterface(control);
                }
                throw new IOException("Could not claim data interface");
            }
            mControlInterface = control;
            mDataInterface = data;
            mReadEndpoint = bulkEndpoint(data, UsbConstants.USB_DIR_IN);
            mWriteEndpoint = bulkEndpoint(data, UsbConstants.USB_DIR_OUT);
            mConnection = connection;
        }

        @Override
        public void close() throws IOException {
            final UsbDeviceConnection connection = mConnection;
            if (connection == null) {
                throw new IOException("Already closed");
            }
            mConnection = null;
            connection.releaseInterface(mDataInterface);
            if (mControlInterface != null) {
                connection.releaseInterface(mControlInterface);
            }
            connection.close();
        }

        @Override
        public boolean isOpen() {
            return mConnection != null;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity)
                throws IOException {
            final UsbDeviceConnection connection = checkOpen();
            if (baudRate <= 0) {
                throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
            }
            if (dataBits < 5 || dataBits > 8) {
                throw new IllegalArgumentException("Invalid data bits: " + dataBits);
            }
            // CDC bCharFormat: 0 is 1 stop bit, 1 is 1.5 (given as 3), 2 is 2.
            final byte charFormat;
            switch (stopBits) {
                case 1: charFormat = 0; break;
                case 3: charFormat = 1; break;
                case 2: charFormat = 2; break;
                default: throw new IllegalArgumentException("Invalid stop bits: " + stopBits);
            }
            if (parity < 0 || parity > 4) {
                throw new IllegalArgumentException("Invalid parity: " + parity);
            }
            if (mControlInterface == null) {
                return; // no communication interface: the device keeps its own line settings
            }
            final byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), charFormat, (byte) parity, (byte) dataBits};
            final int result = connection.controlTransfer(USB_RT_ACM, SET_LINE_CODING, 0,
                    mControlInterface.getId(), lineCoding, lineCoding.length,
                    CONTROL_TIMEOUT_MILLIS);
            if (result < 0) {
                throw new IOException("SET_LINE_CODING failed: " + result);
            }
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            final UsbDeviceConnection connection = checkOpen();
            final long start = SystemClock.elapsedRealtime();
            final int n = connection.bulkTransfer(mReadEndpoint, dest, dest.length, timeout);
            if (n >= 0) {
                return n;
            }
            // bulkTransfer gives -1 for a time-out and for an error; an early -1 is an error.
            if (timeout > 0 && SystemClock.elapsedRealtime() - start >= timeout) {
                return 0;
            }
            throw new IOException("Connection lost");
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            final UsbDeviceConnection connection = checkOpen();
            final long deadline = SystemClock.elapsedRealtime() + timeout;
            final int packetSize = Math.max(1, mWriteEndpoint.getMaxPacketSize());
            final byte[] chunk = new byte[packetSize];
            int offset = 0;
            while (offset < src.length) {
                int wait = 0;
                if (timeout > 0) {
                    wait = (int) (deadline - SystemClock.elapsedRealtime());
                    if (wait <= 0) {
                        // In this stub a write that runs past its deadline throws a plain
                        // IOException, while usb-serial-for-android throws its
                        // SerialTimeoutException there.
                        throw new IOException("Write timed out after " + offset + " of "
                                + src.length + " bytes");
                    }
                }
                final int length = Math.min(src.length - offset, packetSize);
                System.arraycopy(src, offset, chunk, 0, length);
                final int written = connection.bulkTransfer(mWriteEndpoint, chunk, length, wait);
                if (written <= 0) {
                    throw new IOException("Error writing " + length + " bytes at offset " + offset
                            + " of " + src.length);
                }
                offset += written;
            }
        }

        private UsbDeviceConnection checkOpen() throws IOException {
            final UsbDeviceConnection connection = mConnection;
            if (connection == null) {
                throw new IOException("Port not open");
            }
            return connection;
        }
    }
}
