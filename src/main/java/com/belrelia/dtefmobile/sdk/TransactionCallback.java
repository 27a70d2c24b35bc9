package com.belrelia.dtefmobile.sdk;

/**
 * Receives a transaction's outcome, on the SDK's worker thread.
 */
public interface TransactionCallback {
    void onResult(boolean success, TransactionResult result);
}
