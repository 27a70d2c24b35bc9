package com.belrelia.dtefmobile.pinpad.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import java.io.IOException;

/**
 * Stand-in for a USB-serial driver library (not served): a CDC ACM device (USB communications class).
 * The line is set with SET_LINE_CODING on the communications interface.
 */
public class CdcAcmSerialDriver extends CommonSerialDriver {

    public CdcAcmSerialDriver(UsbDevice device) {
        super(device);
    }

    @Override
    protected int controlIndex() {
        for (int i = 0; i < getDevice().getInterfaceCount(); i++) {
            if (getDevice().getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                return getDevice().getInterface(i).getId();
            }
        }
        return super.controlIndex();
    }

    @Override
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        byte[] lineCoding = new byte[7];
        System.arraycopy(littleEndian(baudRate), 0, lineCoding, 0, 4);
        lineCoding[4] = (byte) (stopBits == 1 ? 0 : stopBits == 2 ? 2 : 1);
        lineCoding[5] = (byte) parity;
        lineCoding[6] = (byte) dataBits;
        controlOut(0x21, 0x20, 0, lineCoding);
    }
}
