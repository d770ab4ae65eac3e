/*
 * Stand-in for com.hoho.android.usbserial.driver.UsbSerialProber (usb-serial-for-android is not
 * on a served registry), written from its callers: find drivers for the attached USB devices.
 * It looks at what UsbManager reports; with no device attached it finds none.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    /** A driver for each attached device that presents a serial (CDC ACM) interface. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        final List<UsbSerialDriver> result = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (CdcAcmSerialDriver.probe(device)) {
                result.add(new CdcAcmSerialDriver(device));
            }
        }
        return result;
    }
}
