package com.belrelia.dtefmobile;

import android.content.Context;

import com.belrelia.dtefmobile.config.CConfig;
import com.belrelia.dtefmobile.config.Configuration;
import com.belrelia.dtefmobile.provider.TransactionProviderType;

/**
 * Builds the Configuration from the stored settings (CConfig) and keeps the last one loaded.
 */
public final class ConfigurationLoader {

    /** CConfig key of the transaction server's address (a host containing "https" selects HTTPS). */
    public static final String SERVIDOR = "EnderecoServidor";
    /** CConfig key naming the provider that runs: "DTEF" (default) or "SITEF". */
    public static final String PROVEDOR = "Provedor";

    private static Configuration configuration =
            new Configuration("", "", false, TransactionProviderType.DTEF);

    private ConfigurationLoader() {
    }

    public static synchronized Configuration load(Context context) {
        CConfig cConfig = new CConfig(context);
        TransactionProviderType type = "SITEF".equalsIgnoreCase(cConfig.getString(PROVEDOR, ""))
                ? TransactionProviderType.SITEF : TransactionProviderType.DTEF;
        configuration = new Configuration(cConfig.getString(SERVIDOR, ""),
                cConfig.getString("NUMPDV", ""),
                cConfig.getBoolean("PinPadAtivoConfig", false),
                type);
        return configuration;
    }

    public static synchronized Configuration get() {
        return configuration;
    }
}
