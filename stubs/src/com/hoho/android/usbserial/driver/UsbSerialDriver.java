/*
 * Stand-in for com.hoho.android.usbserial.driver.UsbSerialDriver (usb-serial-for-android is not
 * on a served registry), written from its callers: the device a driver was found for and its ports.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {

    /** The USB device this driver serves. */
    UsbDevice getDevice();

    /** The serial ports of the device, in interface order. */
    List<UsbSerialPort> getPorts();
}
