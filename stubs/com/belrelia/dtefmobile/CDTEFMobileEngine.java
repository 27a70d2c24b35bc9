package com.belrelia.dtefmobile;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native DTEF Mobile engine library and the DTEF server it talks to.
 */
class CDTEFMobileEngine {

    private final Context context;
    private final CDTEFMobile cdtefMobile;
    private final Map<Integer, String> parameters = new HashMap<>();

    CDTEFMobileEngine(Context context, CDTEFMobile cdtefMobile) {
        this.context = context;
        this.cdtefMobile = cdtefMobile;
    }

    int setParameter(int parameter, String value, int length) {
        parameters.put(parameter, value.substring(0, Math.min(length, value.length())));
        return 0;
    }

    String getParameter(int parameter) {
        String value = parameters.get(parameter);
        return value != null ? value : "";
    }

    int executaTransacao(int type, String data, String cupom, String control) {
        return 10;
    }

    int executaTransacaoEspecial(int type, String data) {
        return 10;
    }

    int confirmaCartao(String control) {
        return 10;
    }

    int desfazCartao(String control) {
        return 10;
    }

    int finalizaTransacao(int action) {
        return 10;
    }
}
