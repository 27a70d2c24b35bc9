package com.belrelia.dtefmobile;

/**
 * What the engine and the pinpads prompt the operator through.
 */
public interface CDTEFMobilePromptX {

    /** Kinds of data solicitaDado asks for. */
    int DADO_VALOR = 1;
    int DADO_NUMERO = 2;
    int DADO_DATA = 3;
    int DADO_TEXTO = 4;

    void mensagem(String mensagem);

    /** @return 1 = yes, 0 = no. */
    int solicitaConfirmacao(String mensagem);

    /**
     * @param opcoes options as (1,"A")#(2,"B")
     * @return resultado 0 with the chosen option's number, or -1 when cancelled.
     */
    CRetorno selecionaOpcao(String titulo, String opcoes, int opcaoPadrao);

    /**
     * @param tipo one of the DADO_ kinds
     * @return resultado 0 with the typed text, or -1 when cancelled.
     */
    CRetorno solicitaDado(String titulo, int tipo, int tamanhoMinimo, int tamanhoMaximo, String valorPadrao);

    CKeyMapButtons solicitaPinCartao();

    void closePinCartao();
}
