package com.belrelia.dtefmobile.pinpad.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a USB-serial driver library (not served): finds the plugged devices its table lists.
 */
public class UsbSerialProber {

    private final ProbeTable probeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        this.probeTable = probeTable;
    }

    /** A table with the drivers' own chips: Silicon Labs CP210x (10C4:EA60). */
    public static ProbeTable getDefaultProbeTable() {
        // This table covers only this one CP210x product, while the imitated library's default
        // table also lists other chip families and more CP210x product IDs.
        return new ProbeTable().addProduct(0x10C4, 0xEA60, Cp21xxSerialDriver.class);
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            Class<? extends UsbSerialDriver> driverClass = probeTable.findDriver(device.getVendorId(), device.getProductId());
            if (driverClass == null) {
                continue;
            }
            try {
                drivers.add(driverClass.getConstructor(UsbDevice.class).newInstance(device));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Driver " + driverClass.getName() + " cannot serve " + device.getDeviceName(), e);
            }
        }
        return drivers;
    }
}
