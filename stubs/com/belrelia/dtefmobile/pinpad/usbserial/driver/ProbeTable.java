package com.belrelia.dtefmobile.pinpad.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a USB-serial driver library (not served): which driver serves which vendor/product.
 */
public class ProbeTable {

    private final Map<String, Class<? extends UsbSerialDriver>> products = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        products.put(vendorId + ":" + productId, driverClass);
        return this;
    }

    Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return products.get(vendorId + ":" + productId);
    }
}
