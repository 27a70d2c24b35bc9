/*
 * Adapts the engine's prompt interface to the app's UICallback. Messages, confirmations, option
 * lists, data requests and the PIN keypad are forwarded there, and the app's answers are turned
 * back into the integer codes and CRetorno values the engine expects. A cancelled selection or
 * input becomes result -1.
 */
package com.belrelia.dtefmobile.sdk;

import com.belrelia.dtefmobile.CDTEFMobilePromptX;
import com.belrelia.dtefmobile.CKeyMapButtons;
import com.belrelia.dtefmobile.CRetorno;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the engine's and pinpads' prompts into UICallback calls.
 */
public class PromptXToUICallback implements CDTEFMobilePromptX {

    /**
     * Matches one option such as (2,"Debito"): group 1 is the option number and group 2 the text,
     * which is greedy and may contain quotes.
     */
    private static final Pattern OPCAO = Pattern.compile("\\((\\d+),\"(.*)\"\\)");

    private final UICallback uiCallback;
    private final boolean viewMensagemErro;

    /**
     * @param viewMensagemErro whether the app shows a failed transaction's message itself (from
     *                         the result), so the engine need not hold it on screen.
     */
    public PromptXToUICallback(UICallback uiCallback, boolean viewMensagemErro) {
        this.uiCallback = uiCallback;
        this.viewMensagemErro = viewMensagemErro;
    }

    public boolean isViewMensagemErro() {
        return viewMensagemErro;
    }

    @Override
    public void mensagem(String mensagem) {
        uiCallback.onMessage(mensagem);
    }

    @Override
    public int solicitaConfirmacao(String mensagem) {
        // A true answer maps to 1 and a false answer to 0.
        return uiCallback.onConfirmation(mensagem) ? 1 : 0;
    }

    @Override
    public CRetorno selecionaOpcao(String titulo, String opcoes, int opcaoPadrao) {
        List<Integer> numeros = new ArrayList<>();
        List<String> textos = new ArrayList<>();
        // Options are split on '#' and any piece that does not match is dropped. For example,
        // (1,"Credito")#(2,"Debito") gives numbers [1,2] and texts [Credito, Debito].
        for (String opcao : opcoes.split("#")) {
            Matcher matcher = OPCAO.matcher(opcao.trim());
            if (matcher.matches()) {
                numeros.add(Integer.parseInt(matcher.group(1)));
                textos.add(matcher.group(2));
            }
        }
        int escolha = uiCallback.onSelectOption(titulo, textos);
        // The app answers with an index into the shown texts, not an option number, so any index
        // outside the list, including negative ones, counts as cancel.
        if (escolha < 0 || escolha >= numeros.size()) {
            return new CRetorno(-1, 0, "");
        }
        // Continuing the example, index 1 returns CRetorno(0, 2, "Debito"): the engine gets back
        // the option's own number.
        return new CRetorno(0, numeros.get(escolha), textos.get(escolha));
    }

    @Override
    public CRetorno solicitaDado(String titulo, int tipo, int tamanhoMinimo, int tamanhoMaximo, String valorPadrao) {
        InputModel<String> input = new InputModel<>(tipoEntrada(tipo), titulo, valorPadrao,
                tamanhoMinimo, tamanhoMaximo);
        String valor = uiCallback.onInput(input);
        // A null answer from the app means the input was cancelled.
        return valor == null ? new CRetorno(-1, 0, "") : new CRetorno(0, 0, valor);
    }

    private static InputModel.Type tipoEntrada(int tipo) {
        // Any type other than amount, number or date falls back to free text.
        switch (tipo) {
            case DADO_VALOR:
                return InputModel.Type.AMOUNT;
            case DADO_NUMERO:
                return InputModel.Type.NUMBER;
            case DADO_DATA:
                return InputModel.Type.DATE;
            default:
                return InputModel.Type.TEXT;
        }
    }

    @Override
    public CKeyMapButtons solicitaPinCartao() {
        return uiCallback.onPinKeypad();
    }

    @Override
    public void closePinCartao() {
        uiCallback.onPinKeypadClose();
    }
}
