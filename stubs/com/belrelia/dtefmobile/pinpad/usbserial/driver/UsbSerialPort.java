package com.belrelia.dtefmobile.pinpad.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * Stand-in for a USB-serial driver library (not served): one serial port of a device.
 */
public interface UsbSerialPort {

    /** Claims the port's interface on the opened connection and starts receiving. */
    void open(UsbDeviceConnection connection) throws IOException;

    /** stopBits: 1, 2 or 3 (1.5); parity: 0 none, 1 odd, 2 even, 3 mark, 4 space. */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Copies what was received into dest, waiting up to timeoutMillis for the first byte; 0 when none came. */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    /** Sends all of src (timeoutMillis 0 waits without limit); answers the count sent. */
    int write(byte[] src, int timeoutMillis) throws IOException;

    void close() throws IOException;

    boolean isOpen();
}
