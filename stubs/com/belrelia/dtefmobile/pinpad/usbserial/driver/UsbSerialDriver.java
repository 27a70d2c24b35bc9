package com.belrelia.dtefmobile.pinpad.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * Stand-in for a USB-serial driver library (not served): a driver bound to one plugged device.
 */
public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
