package com.belrelia.dtefmobile.model;

/**
 * Kind of a finished transaction, reported under ParameterType.TIPO_OPERACAO.
 */
public enum OperationType {
    CREDIT("CREDITO"),
    DEBIT("DEBITO"),
    VOUCHER("VOUCHER"),
    PRIVATE_LABEL("PRIVATE_LABEL"),
    OTHER("OUTROS");

    private final String value;

    OperationType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
