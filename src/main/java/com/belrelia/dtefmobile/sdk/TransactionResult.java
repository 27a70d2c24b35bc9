/*
 * Holds what the engine returned for one transaction: the result code, the transaction type and a
 * read-only map of result parameters keyed by ParameterType values.
 */
package com.belrelia.dtefmobile.sdk;

import com.belrelia.dtefmobile.model.ParameterType;
import com.belrelia.dtefmobile.model.TransactionType;

import java.util.Collections;
import java.util.Map;

/**
 * A transaction's outcome: the engine's result code and the parameters it left (NSU,
 * authorization, receipts, CODIGO_RESPOSTA, MENSAGEM_ERRO...).
 */
public final class TransactionResult {

    private final Map<String, String> parameters;
    private final int resultCode;
    private final TransactionType type;

    public TransactionResult(Map<String, String> parameters, int resultCode, TransactionType type) {
        // This is a read-only view of the caller's map, so it cannot be changed through this
        // object, but it reflects any later changes made to the map passed in.
        this.parameters = Collections.unmodifiableMap(parameters);
        this.resultCode = resultCode;
        this.type = type;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    /**
     * Returns null when the engine left no entry for that parameter.
     */
    public String getParameter(ParameterType parameterType) {
        return parameters.get(parameterType.getValue());
    }

    public int getResultCode() {
        return resultCode;
    }

    public TransactionType getType() {
        return type;
    }
}
