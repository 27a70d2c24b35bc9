/*
 * Collects a transaction type and parameters and produces Transaction objects from them.
 */
package com.belrelia.dtefmobile.sdk;

import com.belrelia.dtefmobile.model.ParameterType;
import com.belrelia.dtefmobile.model.TransactionType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a Transaction: new TransactionBuilder(TransactionType.CARTAO_CREDITO)
 * .setParameter(ParameterType.VALOR_TRANSACAO, "1000").build() (amounts in cents).
 */
public class TransactionBuilder {

    private final TransactionType type;
    /**
     * Insertion order is kept, and setting the same key twice keeps only the last value.
     */
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public TransactionBuilder(TransactionType type) {
        this.type = type;
    }

    public TransactionBuilder setParameter(ParameterType parameterType, String value) {
        // The typed overload stores under parameterType.getValue(), so both overloads share one
        // key space.
        return setParameter(parameterType.getValue(), value);
    }

    public TransactionBuilder setParameter(String key, String value) {
        parameters.put(key, value);
        return this;
    }

    /**
     * build can be called again after more changes, since each Transaction takes its own copy of
     * the map.
     */
    public Transaction build() {
        return new Transaction(type, parameters);
    }
}
