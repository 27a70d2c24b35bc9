/*
 * Adapts the provider contract to a CSitefMobile client. initialize builds that client once, from
 * configuration and CDTEFMobile parameters. The execute methods map a TransactionType to a numeric
 * operation code and run it. Confirm, undo and finalize keep driving the client while it returns
 * 10000. Results and error text go back through CDTEFMobile parameters such as CODIGO_RESPOSTA,
 * MENSAGEM_ERRO and DADOS_SAIDA. initialize must run before either execute method, because
 * objSitefMobile is only created there; confirm, undo and finalize instead return 0 while it is
 * null.
 */
package com.belrelia.dtefmobile.provider.sitef;

import com.belrelia.dtefmobile.CDTEFMobile;
import com.belrelia.dtefmobile.CDTEFMobilePromptX;
import com.belrelia.dtefmobile.config.CConfig;
import com.belrelia.dtefmobile.config.Configuration;
import com.belrelia.dtefmobile.model.ParameterType;
import com.belrelia.dtefmobile.model.TransactionType;
import com.belrelia.dtefmobile.pinpad.PinpadBluetoothService;
import com.belrelia.dtefmobile.provider.BaseTransactionProvider;
import com.belrelia.dtefmobile.provider.TransactionProviderType;

import java.util.Locale;

public class SitefProvider extends BaseTransactionProvider<String> {

    /**
     * Created by inicializaSiTef on the first successful initialize and kept for the provider's
     * lifetime; null before that.
     */
    private CSitefMobile objSitefMobile = null;


    public SitefProvider(CDTEFMobile cdtefMobile) {
        super(cdtefMobile);
    }

    @Override
    public void resumeTransaction(String argument) {
        // não implementado
    }

    /**
     * When the stored pinpad value equals "Cancelada", this returns 11 without building the
     * client, after storing response code "11" and the cancel message. Otherwise it reads the port
     * from CConfig (default "4096") and returns inicializaSiTef's result.
     */
    @Override
    public int initialize(CDTEFMobilePromptX promptX, Configuration configuration) {
        //Verificando se a transação foi cancelada
        CConfig cConfig = new CConfig(getCdtefMobile().getContext());
        String pinpad = PinpadBluetoothService.getPinpad(cConfig);
        if (pinpad != null && pinpad.equals("Cancelada")) {
            // %02d pads to two digits, so 11 stays "11" while a single digit such as 5 would
            // become "05".
            getCdtefMobile().setParameter(ParameterType.CODIGO_RESPOSTA, String.format(Locale.getDefault(), "%02d", 11));
            getCdtefMobile().setParameter(ParameterType.MENSAGEM_ERRO, "Operacao Cancelada");
            return 11;
        }

        // The port is kept as text here; inicializaSiTef converts it with Integer.parseInt.
        String portaServidorSitef = cConfig.getString("PortaServidorSiTef", "4096");
        return inicializaSiTef(
                configuration.getServerHost(),
                portaServidorSitef,
                configuration.getTerminalNumber(),
                configuration.isPinpadEnabled(),
                pinpad);
    }

    @Override
    public TransactionProviderType getType() {
        return TransactionProviderType.SITEF;
    }

    /**
     * Runs one operation with the caller's dadosEntrada and the CUPOM_FISCAL parameter, which
     * defaults to "000000". objSitefMobile must already exist, so initialize has to be called
     * first.
     */
    @Override
    public int executeTransactionX(CConfig cConfig, TransactionType transactionType, String dadosEntrada) {
        int retorno;
        // Looking up the code for GERENCIAL can also write ParametrosAdicionaisAutomacao, and that
        // write happens before ExecutaTransacao reads parameters.
        int codigoOperacao = obtemCodigoTransacaoSitef(transactionType);

        if (codigoOperacao >= 0) {
            retorno = objSitefMobile.ExecutaTransacao(codigoOperacao,
                    dadosEntrada,
                    getCdtefMobile().getParameter(ParameterType.CUPOM_FISCAL, "000000"));
        } else {
            retorno = 10000;
        }

        // Only result -43 touches CConfig: the stored PinPadMAC is blanked, and the code is still
        // returned unchanged.
        if (retorno == -43) {
            cConfig.putString("PinPadMAC", "");
        }

        // Here %02d gives "-2", because the sign already fills the width of two. The message is
        // the same cancel text that initialize stores for 11.
        if (retorno == -2) {
            getCdtefMobile().setParameter(ParameterType.CODIGO_RESPOSTA, String.format(Locale.getDefault(), "%02d", retorno));
            getCdtefMobile().setParameter(ParameterType.MENSAGEM_ERRO, "Operacao Cancelada");
        }

        return retorno;
    }

    /**
     * Differs from executeTransactionX in two ways. The input comes from the DADOS_ENTRADA
     * parameter instead of an argument, and for ESPECIAL_COLETA_INFORMACAO_PINPAD the input is put
     * in front of the output.
     */
    @Override
    public int executeTransactionEspecial(CConfig cConfig, TransactionType transactionType) {
        int retorno;
        int codigoOperacao = obtemCodigoTransacaoSitef(transactionType);
        String dadosEntrada = getCdtefMobile().getParameter(ParameterType.DADOS_ENTRADA);

        if (codigoOperacao >= 0) {
            retorno = objSitefMobile.ExecutaTransacao(codigoOperacao,
                    dadosEntrada,
                    getCdtefMobile().getParameter(ParameterType.CUPOM_FISCAL, "000000"));

            // Na coleta de informação do pinpad, os dados de entrada são prefixados aos dados de saída
            if (retorno == 0 && transactionType == TransactionType.ESPECIAL_COLETA_INFORMACAO_PINPAD) {
                String dadosSaida = getCdtefMobile().getParameter(ParameterType.DADOS_SAIDA);
                // A null or empty output is left untouched, so nothing is prefixed when no data
                // came back.
                if (dadosSaida != null && dadosSaida.length() > 0) {
                    // Example: input "AB" and output "123" leave DADOS_SAIDA as "AB123".
                    getCdtefMobile().setParameter(ParameterType.DADOS_SAIDA, String.format("%s%s", dadosEntrada, dadosSaida));
                }
            }
        } else {
            retorno = 10000;
        }

        if (retorno == -43) {
            cConfig.putString("PinPadMAC", "");
        }

        if (retorno == -2) {
            getCdtefMobile().setParameter(ParameterType.CODIGO_RESPOSTA, String.format(Locale.getDefault(), "%02d", retorno));
            getCdtefMobile().setParameter(ParameterType.MENSAGEM_ERRO, "Operacao Cancelada");
        }

        return retorno;
    }

    /**
     * Sends the NSU as its decimal text, so 42 becomes "42". Returns the first code other than
     * 10000, or 0 without any call when no client exists.
     */
    @Override
    public int confirmTransaction(int nsuTransacao) {
        int retorno = 0;
        if (objSitefMobile != null) {
            retorno = 10000;
            // Each round starts again with ConfirmaTransacao only if ExecutaProcessoIterativo also
            // returned 10000. Any other code from either call ends the loop and is returned.
            while (retorno == 10000) {
                retorno = objSitefMobile.ConfirmaTransacao(Integer.toString(nsuTransacao));

                if (retorno == 10000) {
                    retorno = objSitefMobile.ExecutaProcessoIterativo();
                }
            }
        }
        return retorno;
    }

    /**
     * Uses the same loop as confirmTransaction, with DesfazTransacao as the first call of each
     * round.
     */
    @Override
    public int undoTransaction(int nsuTransacao) {
        int retorno = 0;
        if (objSitefMobile != null) {
            retorno = 10000;
            while (retorno == 10000) {
                retorno = objSitefMobile.DesfazTransacao(Integer.toString(nsuTransacao));

                if (retorno == 10000) {
                    retorno = objSitefMobile.ExecutaProcessoIterativo();
                }
            }
        }
        return retorno;
    }

    /**
     * Uses the same loop with FinalizaTransacao, which takes no NSU.
     */
    @Override
    public int finalizeTransaction() {
        int retorno = 0;
        if (objSitefMobile != null) {
            retorno = 10000;
            while (retorno == 10000) {
                retorno = objSitefMobile.FinalizaTransacao();

                if (retorno == 10000) {
                    retorno = objSitefMobile.ExecutaProcessoIterativo();
                }
            }
        }
        return retorno;
    }

    /**
     * Each setting prefers a CDTEFMobile parameter and falls back to the caller's value or a fixed
     * default. The client is built only on the first call, so later calls ignore new settings and
     * still return 0.
     */
    private int inicializaSiTef(String ip_Host_Default,
                                String porta,
                                String numeroTerminal,
                                Boolean usaPinpad_Default,
                                String pinpad) {
        String ipHost = getCdtefMobile().getParameter("IPServidorSiTef");
        if (ipHost == null || ipHost.length() <= 0) {
            ipHost = ip_Host_Default;
        }

        String codigoLoja = getCdtefMobile().getParameter("CodigoEmpresaSiTef");
        if (codigoLoja == null || codigoLoja.length() == 0) {
            codigoLoja = "00000000";
        }

        String numeroTerminalSiTef = getCdtefMobile().getParameter("NumeroTerminalSiTef");
        if (numeroTerminalSiTef == null || numeroTerminalSiTef.length() == 0) {
            if (numeroTerminal != null && numeroTerminal.length() > 0) {
                // Example: terminal "42" becomes "LX000042". The value must parse as an int, and
                // longer numbers are not cut, so "1234567" gives "LX1234567".
                numeroTerminalSiTef = String.format(Locale.getDefault(), "LX%06d", Integer.valueOf(numeroTerminal));
            } else {
                numeroTerminalSiTef = "LX000000";
            }
        }

        String comunicacaoSsl = getCdtefMobile().getParameter(ParameterType.COMUNICACAO_SSL);
        if (comunicacaoSsl == null || comunicacaoSsl.length() == 0) {
            comunicacaoSsl = "0";
        }
        // Only the exact text "1" turns SSL on; "0", "true" or anything else leaves it off.
        boolean usaSsl = comunicacaoSsl.equals("1");

        int portaServidor = Integer.parseInt(porta);

        // Passed on as read, with no fallback value.
        String cnpjSH = getCdtefMobile().getParameter(ParameterType.CNPJ_SOFTWARE_HOUSE);

        if (objSitefMobile == null) {
            objSitefMobile = new CSitefMobile(getCdtefMobile(), ipHost, portaServidor, codigoLoja, numeroTerminalSiTef, usaPinpad_Default, pinpad, usaSsl, "", cnpjSH);
        }
        return 0;
    }

    /**
     * Maps each TransactionType to a fixed operation code. Types in the no-op group, and any not
     * listed, fall through to 0, the same code as CONSULTA_LOJA_DTEF and CONFIRMA_PRE_AUT, so
     * every result is 0 or more.
     */
    private int obtemCodigoTransacaoSitef(TransactionType tipoTransacao) {
        int codigoTransacaoSitef = 0;

        switch (tipoTransacao) {
            case CONSULTA_LOJA_DTEF:
                codigoTransacaoSitef = 0;
                break;
            case CARTAO_CREDITO:
            // Credit and credit redemption share code 3.
            case RESGATE_CREDITO:
                codigoTransacaoSitef = 3;
                break;
            case CARTAO_DEBITO:
                codigoTransacaoSitef = 2;
                break;
            case VOUCHER:
                codigoTransacaoSitef = 5;
                break;
            case CARTAO_FROTA:
                codigoTransacaoSitef = 7;
                break;
            case CANCELAMENTO:
                codigoTransacaoSitef = 200;
                break;
            case REIMPRESSAO:
                codigoTransacaoSitef = 112;
                break;
            case PRE_AUTORIZACAO:
                codigoTransacaoSitef = 115;
                break;
            case CONFIRMA_PRE_AUT:
                codigoTransacaoSitef = 0;
                break;
            case PAGAMENTO_CONTAS:
                codigoTransacaoSitef = 310;
                break;
            case RECARGA_CELULAR:
                codigoTransacaoSitef = 300;
                break;
            case SAQUE:
                codigoTransacaoSitef = 315;
                break;
            case CONSULTA_SALDO:
                codigoTransacaoSitef = 110;
                break;
            case QR_CODE:
                codigoTransacaoSitef = 122;
                break;
            case CONSULTA_PRIVATE_LABEL:
            case CONSULTA_PARCELAS:
                codigoTransacaoSitef = 740;
                break;
            // GERENCIAL reuses 110, the code of CONSULTA_SALDO. The lookup also has a side effect:
            // it writes the parameter below on CDTEFMobile.
            case GERENCIAL:
                codigoTransacaoSitef = 110;
                String paramAdicionais = getCdtefMobile().getParameter("ParametrosAdicionaisAutomacao");
                if (paramAdicionais == null || paramAdicionais.equals("")) {
                    //Sem parâmetros adicionais informados, usa o valor padrão "[];"
                    getCdtefMobile().setParameter("ParametrosAdicionaisAutomacao", "[];");
                }
                break;
            case PARAM_RECARGA_CELULAR:
            case PRIMEIRA_COMPRA:
            case PRIVATE_LABEL:
            case CREDIARIO:
            case SOLICITACAO_CARTAO:
            case RESGATE_PREMIO:
            case PROMOCAO_CADASTRO:
            // A default placed among the cases does not change matching: FECHAMENTO and
            // ESPECIAL_COLETA_INFORMACAO_PINPAD below still reach their own labels.
            default:
                break;
            case FECHAMENTO:
                codigoTransacaoSitef = 999;
                break;
            case ESPECIAL_COLETA_INFORMACAO_PINPAD:
                codigoTransacaoSitef = 789;
                break;
        }
        return codigoTransacaoSitef;
    }
}
