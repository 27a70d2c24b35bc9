/*
 * Holds a terminal's identity and capability fields as an Info implementation that is filled in
 * through setters. Every text field starts as an empty string and both flags start false, so
 * reading a value that was never set gives "" or false rather than null.
 */
package com.belrelia.dtefmobile.model;

/**
 * Plain Info: store fields are empty until set.
 */
public class SimpleInfo implements Info {
    /**
     * Each setter stores its argument as given, with no check, so passing null makes the matching
     * getter return null instead of the empty default.
     */
    private String identifier = "";
    private String companyCode = "";
    private String storeCode = "";
    private String pointOfSale = "";
    private String sdkVersion = "";
    private String sdkExternalVersion = "";
    private String hardwareManufacturer = "";
    private String hardwareModel = "";
    /**
     * The two flags are plain booleans, so they read false until setSmartPOS or setPrintSupported
     * is called with true.
     */
    private boolean smartPOS;
    private boolean printSupported;
    /**
     * Build type and profile follow the same rule as the other text fields: empty until set, then
     * exactly what the last setter call stored.
     */
    private String buildType = "";
    private String profile = "";

    @Override
    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    @Override
    public String getStoreCode() {
        return storeCode;
    }

    public void setStoreCode(String storeCode) {
        this.storeCode = storeCode;
    }

    @Override
    public String getPointOfSale() {
        return pointOfSale;
    }

    public void setPointOfSale(String pointOfSale) {
        this.pointOfSale = pointOfSale;
    }

    @Override
    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    @Override
    public String getSdkExternalVersion() {
        return sdkExternalVersion;
    }

    public void setSdkExternalVersion(String sdkExternalVersion) {
        this.sdkExternalVersion = sdkExternalVersion;
    }

    @Override
    public String getHardwareManufacturer() {
        return hardwareManufacturer;
    }

    public void setHardwareManufacturer(String hardwareManufacturer) {
        this.hardwareManufacturer = hardwareManufacturer;
    }

    @Override
    public String getHardwareModel() {
        return hardwareModel;
    }

    public void setHardwareModel(String hardwareModel) {
        this.hardwareModel = hardwareModel;
    }

    @Override
    public boolean isSmartPOS() {
        return smartPOS;
    }

    public void setSmartPOS(boolean smartPOS) {
        this.smartPOS = smartPOS;
    }

    @Override
    public boolean isPrintSupported() {
        return printSupported;
    }

    public void setPrintSupported(boolean printSupported) {
        this.printSupported = printSupported;
    }

    @Override
    public String getBuildType() {
        return buildType;
    }

    public void setBuildType(String buildType) {
        this.buildType = buildType;
    }

    @Override
    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }
}
