package com.belrelia.dtefmobile;

/**
 * Answer of a prompt: resultado 0 = answered, -1 = cancelled; the chosen option's number or the
 * typed text.
 */
public class CRetorno {

    private final int resultado;
    private final int intRetorno;
    private final String strRetorno;

    public CRetorno(int resultado, int intRetorno, String strRetorno) {
        this.resultado = resultado;
        this.intRetorno = intRetorno;
        this.strRetorno = strRetorno;
    }

    public int getResultado() {
        return resultado;
    }

    public int getIntRetorno() {
        return intRetorno;
    }

    public String getStrRetorno() {
        return strRetorno;
    }
}
