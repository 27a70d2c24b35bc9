/*
 * Holds an immutable transaction request, meaning its type plus string parameters keyed by
 * ParameterType values, as produced by TransactionBuilder.
 */
package com.belrelia.dtefmobile.sdk;

import com.belrelia.dtefmobile.model.ParameterType;
import com.belrelia.dtefmobile.model.TransactionType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A transaction to run: its type and parameters. Built by TransactionBuilder.
 */
public final class Transaction {

    private final TransactionType type;
    private final Map<String, String> parameters;

    Transaction(TransactionType type, Map<String, String> parameters) {
        this.type = type;
        // The map is copied, which keeps insertion order, and then wrapped read-only, so later
        // builder changes do not reach this transaction.
        this.parameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
    }

    public TransactionType getType() {
        return type;
    }

    /**
     * Returns null when the parameter was never set.
     */
    public String getParameter(ParameterType parameterType) {
        return parameters.get(parameterType.getValue());
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
