/*
 * Supplies a TransactionBuilder preset to CARTAO_DEBITO; the private constructor leaves create()
 * as the only way to get one.
 */
package com.belrelia.dtefmobile.sdk;

import com.belrelia.dtefmobile.model.TransactionType;

public final class DebitTransactionBuilder extends TransactionBuilder {

    private DebitTransactionBuilder(TransactionType type) {
        super(type);
    }

    public static DebitTransactionBuilder create() {
        return new DebitTransactionBuilder(TransactionType.CARTAO_DEBITO);
    }
}
