package com.belrelia.dtefmobile.model;

/**
 * How the engine reaches the server, sent as one character.
 */
public enum ConnectionType {
    TCP_IP("T"),
    HTTPS("H");

    private final String value;

    ConnectionType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
