package com.belrelia.dtefmobile.model;

/**
 * Build flavors; this build is the "linx" one.
 */
public enum FlavorType {
    LINX("linx"),
    STONE("stone"),
    GETNET("getnet");

    private final String value;

    FlavorType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
