package com.belrelia.dtefmobile.provider;

/**
 * The transaction providers CDTEFMobile can run.
 */
public enum TransactionProviderType {
    DTEF,
    SITEF
}
