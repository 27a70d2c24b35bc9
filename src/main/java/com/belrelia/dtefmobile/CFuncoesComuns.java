package com.belrelia.dtefmobile;

/**
 * Helpers shared by the pinpads.
 */
public final class CFuncoesComuns {

    private static final int COLUNAS = 16;

    private CFuncoesComuns() {
    }

    /**
     * Breaks a message into 16-column display lines at spaces (a longer word is cut), every line
     * but the last padded to 16 columns, so "APROVADA" + " " + "RETIRE O CARTAO" shows as two
     * lines on a 2x16 display.
     */
    public static String quebrar16(String mensagem) {
        StringBuilder saida = new StringBuilder();
        StringBuilder linha = new StringBuilder();
        for (String palavra : mensagem.trim().split("\\s+")) {
            while (palavra.length() > COLUNAS) {
                fecharLinha(saida, linha);
                saida.append(palavra, 0, COLUNAS);
                palavra = palavra.substring(COLUNAS);
            }
            if (linha.length() > 0 && linha.length() + 1 + palavra.length() > COLUNAS) {
                fecharLinha(saida, linha);
            }
            if (linha.length() > 0) {
                linha.append(' ');
            }
            linha.append(palavra);
        }
        return saida.append(linha).toString();
    }

    private static void fecharLinha(StringBuilder saida, StringBuilder linha) {
        if (linha.length() > 0) {
            saida.append(String.format("%-16s", linha));
            linha.setLength(0);
        }
    }
}
