package com.belrelia.dtefmobile.pinpad.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

/**
 * Stand-in for a USB-serial driver library (not served): a Silicon Labs CP210x bridge, enabled with
 * IFC_ENABLE and set with SET_BAUDRATE and SET_LINE_CTL vendor requests.
 */
public class Cp21xxSerialDriver extends CommonSerialDriver {

    private static final int VENDOR_OUT = 0x41;

    public Cp21xxSerialDriver(UsbDevice device) {
        super(device);
    }

    @Override
    protected void onOpen() throws IOException {
        controlOut(VENDOR_OUT, 0x00, 1, null);
    }

    @Override
    protected void onClose() throws IOException {
        controlOut(VENDOR_OUT, 0x00, 0, null);
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        controlOut(VENDOR_OUT, 0x1E, 0, littleEndian(baudRate));
        int stopCode = stopBits == 1 ? 0 : stopBits == 2 ? 2 : 1;
        controlOut(VENDOR_OUT, 0x03, (dataBits << 8) | (parity << 4) | stopCode, null);
    }
}
