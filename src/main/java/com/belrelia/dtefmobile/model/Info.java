package com.belrelia.dtefmobile.model;

/**
 * What MobileSDK.getInfo reports: the SDK, the device and the registered store.
 */
public interface Info {
    String getIdentifier();

    String getCompanyCode();

    String getStoreCode();

    String getPointOfSale();

    String getSdkVersion();

    String getSdkExternalVersion();

    String getHardwareManufacturer();

    String getHardwareModel();

    boolean isSmartPOS();

    boolean isPrintSupported();

    String getBuildType();

    String getProfile();
}
