/*
 * Immutable bundle of the four settings a provider starts from, built by ConfigurationLoader.load
 * from stored CConfig values and also used as the default before any load. CDTEFMobile compares
 * getProviderType with its current provider's type to decide whether to build a new provider.
 */
package com.belrelia.dtefmobile.config;

import com.belrelia.dtefmobile.provider.TransactionProviderType;

/**
 * Settings a provider starts from: the server, the terminal, whether a Bluetooth pinpad is
 * configured, and which provider runs.
 */
public class Configuration {

    private final String serverHost;
    private final String terminalNumber;
    private final boolean pinpadEnabled;
    /**
     * DTEF unless the stored Provedor setting equals SITEF, ignoring case.
     */
    private final TransactionProviderType providerType;

    public Configuration(String serverHost, String terminalNumber, boolean pinpadEnabled,
                         TransactionProviderType providerType) {
        this.serverHost = serverHost;
        this.terminalNumber = terminalNumber;
        this.pinpadEnabled = pinpadEnabled;
        this.providerType = providerType;
    }

    public String getServerHost() {
        return serverHost;
    }

    public String getTerminalNumber() {
        return terminalNumber;
    }

    public boolean isPinpadEnabled() {
        return pinpadEnabled;
    }

    public TransactionProviderType getProviderType() {
        return providerType;
    }
}
