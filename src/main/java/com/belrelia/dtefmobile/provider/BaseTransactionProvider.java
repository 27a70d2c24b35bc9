/*
 * Defines the contract that each transaction provider implements on top of the CDTEFMobile it is
 * built with. A provider is initialized with prompts and configuration and then runs normal or
 * special transactions. It later confirms, undoes or finalizes them, and can resume with data of
 * its own type T.
 */
package com.belrelia.dtefmobile.provider;

import com.belrelia.dtefmobile.CDTEFMobile;
import com.belrelia.dtefmobile.CDTEFMobilePromptX;
import com.belrelia.dtefmobile.config.CConfig;
import com.belrelia.dtefmobile.config.Configuration;
import com.belrelia.dtefmobile.model.TransactionType;

/**
 * A transaction provider run by CDTEFMobile. T is the provider's kind of transaction data.
 */
public abstract class BaseTransactionProvider<T> {

    private final CDTEFMobile cdtefMobile;

    public BaseTransactionProvider(CDTEFMobile cdtefMobile) {
        this.cdtefMobile = cdtefMobile;
    }

    public CDTEFMobile getCdtefMobile() {
        return cdtefMobile;
    }

    public abstract int initialize(CDTEFMobilePromptX promptX, Configuration configuration);

    public abstract TransactionProviderType getType();

    /**
     * Only the normal path takes provider data T; the special path runs from the configuration and
     * transaction type alone.
     */
    public abstract int executeTransactionX(CConfig configuration, TransactionType type, T data);

    public abstract int executeTransactionEspecial(CConfig configuration, TransactionType type);

    /**
     * Confirm and undo pick the pending transaction by an integer control number.
     */
    public abstract int confirmTransaction(int controlNumber);

    public abstract int undoTransaction(int controlNumber);

    public abstract int finalizeTransaction();

    public abstract void resumeTransaction(T data);
}
