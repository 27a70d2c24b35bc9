package com.belrelia.dtefmobile.provider.sitef;

import com.belrelia.dtefmobile.CDTEFMobile;
import com.belrelia.dtefmobile.CDTEFMobilePromptX;
import com.belrelia.dtefmobile.CRetorno;
import com.belrelia.dtefmobile.model.ParameterType;
import com.belrelia.mobile.logger.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import br.com.softwareexpress.sitef.android.CliSiTef;

/**
 * Uma sessão com a biblioteca cliente do SiTef: configurada uma vez com servidor, loja e terminal,
 * executa as transações pelos passos iterativos do cliente, com os prompts da {@link CDTEFMobile}
 * e os campos de resultado guardados como parâmetros.
 */
public class CSitefMobile {

    private static final String TAG = "CSitefMobile";

    /** Returned while the client wants another step. */
    private static final int CONTINUA = CliSiTef.CONTINUE;

    private final CDTEFMobile cdtefMobile;
    private final CliSiTef cliSiTef;
    /** The client's answer to its configuration; 0 = configured. */
    private final int resultadoConfiguracao;

    /**
     * @param pinpad        the stored Bluetooth pinpad choice, used when usaPinpad is set.
     * @param parametros    more configuration for the client, as "key=value;".
     */
    public CSitefMobile(CDTEFMobile cdtefMobile, String host, int porta, String loja, String terminal,
                        Boolean usaPinpad, String pinpad, boolean ssl, String parametros, String cnpjSH) {
        this.cdtefMobile = cdtefMobile;
        this.cliSiTef = new CliSiTef(cdtefMobile.getContext());

        StringBuilder configuracao = new StringBuilder("[");
        if (Boolean.TRUE.equals(usaPinpad) && pinpad != null && pinpad.length() > 0) {
            configuracao.append("PinPad=").append(pinpad).append(';');
        }
        if (ssl) {
            configuracao.append("SSL=1;");
        }
        if (cnpjSH != null && cnpjSH.length() > 0) {
            configuracao.append("CNPJSH=").append(cnpjSH).append(';');
        }
        configuracao.append(parametros == null ? "" : parametros).append(']');

        String servidor = host + ":" + porta;
        resultadoConfiguracao = cliSiTef.configure(servidor, loja, terminal, configuracao.toString());
        Log.d(TAG, "configure [" + servidor + "][" + loja + "][" + terminal + "] = " + resultadoConfiguracao);
    }

    /**
     * Runs a transaction to its end.
     *
     * @param dadosEntrada a sale's amount in cents, or the function's input.
     * @return 0, or the client's error code (-2 when the operator cancelled).
     */
    public int ExecutaTransacao(int funcao, String dadosEntrada, String cupomFiscal) {
        if (resultadoConfiguracao != 0) {
            return falha(-1, "SiTef nao configurado (" + resultadoConfiguracao + ")");
        }
        String agora = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date());
        int retorno = cliSiTef.startTransaction(funcao, dadosEntrada, cupomFiscal,
                cdtefMobile.getParameter(ParameterType.DATA_FISCAL, agora.substring(0, 8)),
                cdtefMobile.getParameter(ParameterType.HORA_FISCAL, agora.substring(8)),
                cdtefMobile.getParameter("ParametrosAdicionaisAutomacao"));
        while (retorno == CONTINUA) {
            retorno = ExecutaProcessoIterativo();
        }
        Log.d(TAG, "ExecutaTransacao [" + funcao + "] = " + retorno);
        if (retorno == 0) {
            cdtefMobile.setParameter(ParameterType.CODIGO_RESPOSTA, "00");
            return 0;
        }
        return falha(retorno, cliSiTef.getBuffer());
    }

    /**
     * Answers the client's current step (message, question, data request or result field) and
     * asks for the next one.
     *
     * @return CONTINUA while the client wants more, else its final code.
     */
    public int ExecutaProcessoIterativo() {
        if (cdtefMobile.operacaoCancelada() == 1) {
            return cliSiTef.abortTransaction();
        }
        String texto = cliSiTef.getBuffer();
        String resposta = "";
        switch (cliSiTef.getCommand()) {
            case CliSiTef.CMD_MESSAGE:
                cdtefMobile.mensagem(texto);
                break;
            case CliSiTef.CMD_CONFIRM:
                resposta = cdtefMobile.solicitaConfirmacao(texto) == 1 ? "0" : "1";
                break;
            case CliSiTef.CMD_GET_DATA:
                int tipo = cliSiTef.getFieldId() == CliSiTef.FIELD_AMOUNT
                        ? CDTEFMobilePromptX.DADO_VALOR : CDTEFMobilePromptX.DADO_TEXTO;
                CRetorno dado = cdtefMobile.solicitaDado(texto, tipo, 1, 12, "");
                if (dado.getResultado() != 0) {
                    return cliSiTef.abortTransaction();
                }
                resposta = dado.getStrRetorno();
                break;
            case CliSiTef.CMD_RESULT:
                guardaResultado(cliSiTef.getFieldId(), texto);
                break;
            default:
                break;
        }
        return cliSiTef.continueTransaction(resposta);
    }

    /** Confirms the pending transaction with this NSU. */
    public int ConfirmaTransacao(String nsu) {
        return termina(true, nsu);
    }

    /** Undoes the pending transaction with this NSU. */
    public int DesfazTransacao(String nsu) {
        return termina(false, nsu);
    }

    /** Ends the sale: a transaction still pending is confirmed. */
    public int FinalizaTransacao() {
        return termina(true, null);
    }

    private int termina(boolean confirma, String nsu) {
        int retorno = cliSiTef.finishTransaction(confirma, nsu);
        Log.d(TAG, (confirma ? "confirma" : "desfaz") + " [" + nsu + "] = " + retorno
                + " " + cliSiTef.getBuffer());
        // Finishing with nothing pending leaves nothing to do.
        return nsu == null && retorno == -13 ? 0 : retorno;
    }

    private void guardaResultado(int campo, String valor) {
        switch (campo) {
            case CliSiTef.FIELD_DATE_TIME:
                if (valor.length() >= 14) {
                    cdtefMobile.setParameter(ParameterType.DATA_FISCAL, valor.substring(0, 8));
                    cdtefMobile.setParameter(ParameterType.HORA_FISCAL, valor.substring(8, 14));
                }
                break;
            case CliSiTef.FIELD_NSU:
                cdtefMobile.setParameter(ParameterType.NSU, valor);
                break;
            case CliSiTef.FIELD_AUTHORIZATION:
                cdtefMobile.setParameter(ParameterType.CODIGO_AUTORIZACAO, valor);
                break;
            case CliSiTef.FIELD_CARD_TYPE:
                cdtefMobile.setParameter(ParameterType.TIPO_OPERACAO, valor);
                break;
            case CliSiTef.FIELD_RECEIPT_CUSTOMER:
                cdtefMobile.setParameter(ParameterType.COMPROVANTE_CLIENTE, valor);
                break;
            case CliSiTef.FIELD_RECEIPT_MERCHANT:
                cdtefMobile.setParameter(ParameterType.COMPROVANTE_ESTABELECIMENTO, valor);
                break;
            case CliSiTef.FIELD_PINPAD_INFO:
                cdtefMobile.setParameter(ParameterType.DADOS_SAIDA, valor);
                break;
            default:
                break;
        }
    }

    private int falha(int retorno, String mensagem) {
        cdtefMobile.setParameter(ParameterType.CODIGO_RESPOSTA, String.format(Locale.ROOT, "%02d", retorno));
        cdtefMobile.setParameter(ParameterType.MENSAGEM_ERRO, mensagem);
        return retorno;
    }
}
