package com.belrelia.dtefmobile.provider.dtef;

import com.belrelia.dtefmobile.CDTEFMobile;
import com.belrelia.dtefmobile.CDTEFMobilePromptX;
import com.belrelia.dtefmobile.ConfigurationLoader;
import com.belrelia.dtefmobile.config.CConfig;
import com.belrelia.dtefmobile.config.Configuration;
import com.belrelia.dtefmobile.model.ConnectionType;
import com.belrelia.dtefmobile.model.OperationType;
import com.belrelia.dtefmobile.model.ParameterType;
import com.belrelia.dtefmobile.model.TransactionType;
import com.belrelia.dtefmobile.pinpad.PinpadBluetoothService;
import com.belrelia.dtefmobile.provider.BaseTransactionProvider;
import com.belrelia.dtefmobile.provider.TransactionProviderType;
import com.belrelia.dtefmobile.smartpos.SmartUtil;
import com.belrelia.mobile.logger.Log;
import com.belrelia.mobile.logger.Logger;

import java.util.Locale;

/**
 * Implementação da biblioteca para o provider DTEF do Provedor de Transações no padrão da
 * {@link BaseTransactionProvider} com adicional de conversão do dados enviados no formato
 * String que desejar executar.
 */
public class DTefProvider extends BaseTransactionProvider<String> {

    private static final String TAG = DTefProvider.class.getSimpleName();
    private static final Logger LOGGER = Log.getLogger(DTefProvider.class);

    /**
     * Set only in initialize and read by defineServerHostC, which calls length() on it, so
     * initialize must run before any use.
     */
    private String serverHost;

    /**
     * Inicialização do Provider recebendo a intância da {@link CDTEFMobile}.
     *
     * @param cdtefMobile {@link CDTEFMobile}.
     */
    public DTefProvider(CDTEFMobile cdtefMobile) {
        super(cdtefMobile);
    }

    /**
     * @return Tipo do {@link TransactionProviderType} do Provider.
     */
    @Override
    public TransactionProviderType getType() {
        return TransactionProviderType.DTEF;
    }

    /**
     * Método para inicialização (configuração inicial) do Provider para realizar qualquer operação
     * de transação recebendo os listener da de prompt do {@link CDTEFMobilePromptX} e as
     * configurações iniciais da {@link Configuration}.
     *
     * @param cdtefMobilePromptX Listener de prompt da biblioteca.
     * @param configuration             {@link Configuration} com configurações necessárias.
     * @return Resultado do processo de inicialização do Provider.
     */
    @Override
    public int initialize(CDTEFMobilePromptX cdtefMobilePromptX, Configuration configuration) {
        Log.d("InitDTEFMobile", "context=[" + getCdtefMobile().getContext() + "]");
        Log.d("InitDTEFMobile", "promptX=[" + cdtefMobilePromptX + "]");

        // The host is stored before defineServerHostC runs because that method reads the field
        // rather than the configuration.
        this.serverHost = configuration.getServerHost();

        // The library is initialized before any parameter is set, because defineServerHostC writes
        // into it.
        getCdtefMobile().InitDTEFMobile(getCdtefMobile().getContext(), getCdtefMobile());
        // On a negative result the library is released, and so are the pinpad functions on debug
        // or smart POS, before 11 is returned.
        if (defineServerHostC() < 0) {
            getCdtefMobile().ReleaseDTEFMobile();
            if (getCdtefMobile().POSDebug() || SmartUtil.isSmartPOS()){
                getCdtefMobile().ReleaseFuncoesPinpad();
            }
            return 11;
        }
        return 0;
    }

    /**
     * Executa a transação formatando os dados String dado recebido segundo especificação do DTefProvider.
     * Podendo ser dados para qualquer tipo de solicitação, como cupom, identificado de associado,
     * informação para discagem, dados PPC, etc.
     *
     * @param configuration {@link CConfig} para acesso às configurações anteriores ao acesso com o servidor.
     * @param dtefCode      Operações de transação {@link TransactionType}.
     * @param data          Dados extras preenchidos conforme dtefCode pode ser de acordo com o tópico principal
     *                      podendo ser: dados PPC, cupom fiscal, identificador de associado, informações
     *                      de pagamento e dados gerais de operação.
     * @return Código de resposta.
     */
    @Override
    public int executeTransactionX(CConfig configuration, TransactionType dtefCode, String data) {
        // Both values default to six zeros. The control number is forwarded only for cancellation
        // and reprint; every other transaction sends "000000".
        String cupomFiscal = getCdtefMobile().getParameter(ParameterType.CUPOM_FISCAL, "000000");
        String controlNumber;
        if (dtefCode == TransactionType.CANCELAMENTO
                || dtefCode == TransactionType.REIMPRESSAO) {
            controlNumber = getCdtefMobile().getParameter(ParameterType.NUMERO_CONTROLE, "000000");
        } else {
            controlNumber = "000000";
        }

        int iResPP = 0;

        // Pinpad selection is checked in this order: debug, smart POS, USB, and Bluetooth last.
        // Only the Bluetooth branch marks the pinpad as not internal and tries to connect.
        if (getCdtefMobile().POSDebug()) {
            configuration.putString("PinPadAtivo", "1");
            configuration.putString("PinPadMAC", "00:00:00:00");
            getCdtefMobile().setParameterC(DTefParameter.P_PINPAD_INTERNO_POS, "1", 0x01);
        } else if (SmartUtil.isSmartPOS()) {
            configuration.putString("PinPadAtivo", "1");
            getCdtefMobile().setParameterC(DTefParameter.P_PINPAD_INTERNO_POS, "1", 0x01);
        } else if (getCdtefMobile().shouldUsePinpadUsb()) {
            configuration.putString("PinPadAtivo", "1");
            getCdtefMobile().setParameterC(DTefParameter.P_PINPAD_INTERNO_POS, "1", 0x01);
        } else {
            getCdtefMobile().setParameterC(DTefParameter.P_PINPAD_INTERNO_POS, "0", 0x01);

            String pinpad = PinpadBluetoothService.getPinpad(configuration);

            // "Cancelada" from getPinpad means the pinpad choice was cancelled. The response is
            // set to 11 with a message, and the library is released before returning.
            if (pinpad.equals("Cancelada")) {
                getCdtefMobile().setParameter(ParameterType.CODIGO_RESPOSTA, "11");
                getCdtefMobile().setParameter(ParameterType.MENSAGEM_ERRO, "Operacao Cancelada");
                getCdtefMobile().ReleaseDTEFMobile();
                return 11;
            }

            // A connection is tried only when PinPadAtivoConfig is true and a pinpad was returned.
            // An empty result skips Bluetooth entirely.
            if (configuration.getBoolean("PinPadAtivoConfig", false)
                    && pinpad.length() > 0) {

                PinpadBluetoothService.init(getCdtefMobile());
                iResPP = PinpadBluetoothService.get().connect(pinpad);
                Log.d(TAG, "[executeTransactionX] iResPP=[" + iResPP + "]");

                // On any failure the stored active flag and MAC are cleared. Only -4 aborts with
                // 0x001F (31); other codes let the transaction continue.
                if (iResPP != 0) {
                    configuration.putString("PinPadAtivo", "0");
                    configuration.putString("PinPadMAC", "");
                    if (iResPP == -4) {
                        getCdtefMobile().setParameter(ParameterType.MENSAGEM_ERRO,
                                "FALHA NA CONEXAO COM PINPAD BLUETOOTH");
                        getCdtefMobile().setParameter(ParameterType.TRANSACAO_EM_ANDAMENTO, "");
                        getCdtefMobile().ReleaseDTEFMobile();
                        return 0x001F;
                    }
                }
            }
        }

        int responseCode;
        // This is the store query and registration path. The CNPJ is limited to 14 characters
        // (0x0E). Registration also sends company, store and terminal numbers of up to 4
        // characters each, and a serial of up to 127 characters (0x7F).
        if (dtefCode == TransactionType.CONSULTA_LOJA_DTEF
                || dtefCode == TransactionType.CONFIGURA_CADASTRO) {
            defineParameterC(ParameterType.CNPJ_AUTOMACAO, DTefParameter.P_CNPJ_AUTOMACAO, 0x0E);
            if (dtefCode == TransactionType.CONFIGURA_CADASTRO) {
                defineParameterC(ParameterType.ESTABELECIMENTO, DTefParameter.P_NUM_EMPRESA, 0x04);
                defineParameterC(ParameterType.LOJA, DTefParameter.P_NUM_LOJA, 0x04);
                defineParameterC(ParameterType.PDV, DTefParameter.P_NUM_TERMINAL, 0x04);
                defineParameterC(ParameterType.OPERACAO_SERIAL_PDV, DTefParameter.P_OPERACAO_SERIAL_PDV, 0x01);
                defineParameterC(ParameterType.SERIAL_DISPOSITIVO, DTefParameter.P_INFO_SERLNO, 0x7F);
            }else if (dtefCode == TransactionType.CONSULTA_LOJA_DTEF){
                // The store query sends the serial saved by an earlier successful registration, if
                // there is one.
                String serialEstabelecimento = configuration.getString(ParameterType.SERIAL_DISPOSITIVO.getValue(),"");
                if (serialEstabelecimento != null && !"".equals(serialEstabelecimento)){
                    getCdtefMobile().setParameterC(DTefParameter.P_INFO_SERLNO, serialEstabelecimento, serialEstabelecimento.length());
                }
            }
            responseCode = getCdtefMobile().ExecutaTransacao(dtefCode.getValue() , data, cupomFiscal, controlNumber);
            // On success the response is "00". The terminal, store and company numbers come from
            // configuration, and each is "0" when absent.
            if (responseCode == 0) {
                getCdtefMobile().setParameter(ParameterType.CODIGO_RESPOSTA, "00");
                defineResponseParameters(ParameterType.NSU, DTefParameter.P_NSU);
                getCdtefMobile().setParameter(ParameterType.NUMERO_PDV, configuration.getString("NUMPDV", "0"));
                getCdtefMobile().setParameter(ParameterType.NUMERO_LOJA, configuration.getString("NUMLOJA", "0"));
                getCdtefMobile().setParameter(ParameterType.NUMERO_EMPRESA, configuration.getString("NUMESTAB", "0"));

                // The serial returned by registration is persisted so that later transactions can
                // send it as P_INFO_SERLNO.
                if (dtefCode == TransactionType.CONFIGURA_CADASTRO){
                    configuration.putString(ParameterType.SERIAL_DISPOSITIVO.getValue(),
                            getCdtefMobile().getParameter(ParameterType.SERIAL_DISPOSITIVO, ""));
                }
            } else {
                // On failure the numeric result becomes a two-digit code; for example, 5 becomes
                // "05".
                getCdtefMobile().setParameter(ParameterType.CODIGO_RESPOSTA,
                        String.format(Locale.getDefault(), "%02d", responseCode));
                defineResponseParameters(ParameterType.MENSAGEM_ERRO, DTefParameter.P_MENSAGEM_ERRO);
            }
        } else {
            // On Cielo LIO the paper roll NSU is sent as zeros, together with the printed line
            // count kept in COUNT_PRINT_LINES.
            if (SmartUtil.isPOSCieloLio()){
                getCdtefMobile().setParameter(ParameterType.NSU_CONTAGEM_BOBINA, "000000");
                getCdtefMobile().setParameter(ParameterType.LINHS_UTILIZADAS_BOBINA, configuration.getString("COUNT_PRINT_LINES", "0"));
            }

            String serialEstabelecimento = configuration.getString(ParameterType.SERIAL_DISPOSITIVO.getValue(),"");
            if (serialEstabelecimento != null && !"".equals(serialEstabelecimento)){
                getCdtefMobile().setParameterC(DTefParameter.P_INFO_SERLNO, serialEstabelecimento, serialEstabelecimento.length());
            }

            // The parameters must be pushed into the library before ExecutaTransacao, because they
            // are read during execution.
            defineParameters(dtefCode);
            responseCode = getCdtefMobile().ExecutaTransacao(dtefCode.getValue(), data, cupomFiscal, controlNumber);
            String originalResponseCode;
            if (responseCode == 0) {
                // "00" is written first, but defineParametrosRespostaDTEF may overwrite it with
                // the library's own P_CODIGO_RESPOSTA on non-reprint transactions.
                // originalResponseCode is read afterwards.
                getCdtefMobile().setParameter(ParameterType.CODIGO_RESPOSTA, "00");
                defineParametrosRespostaDTEF(dtefCode);
                defineOperationType(dtefCode);
                originalResponseCode = getCdtefMobile().getParameter(ParameterType.CODIGO_RESPOSTA, "");
            } else {
                // The library's response code is preferred. If it comes back empty, the numeric
                // result is used as a two-digit code.
                defineParametrosRespostaDTEF(dtefCode);
                defineResponseParameters(ParameterType.MENSAGEM_ERRO, DTefParameter.P_MENSAGEM_ERRO);
                originalResponseCode = getCdtefMobile().getParameter(ParameterType.CODIGO_RESPOSTA, "");
                if ("".equals(originalResponseCode)) {
                    getCdtefMobile().setParameter(ParameterType.CODIGO_RESPOSTA,
                            String.format(Locale.getDefault(), "%02d", responseCode));
                }
            }

            // The printed line counter is reset only when the transaction succeeded or a response
            // code came back, so the count is not lost when no response arrived.
            if (SmartUtil.isPOSCieloLio() && (responseCode == 0 || !"".equals(originalResponseCode))){
                configuration.putString("COUNT_PRINT_LINES", "0");
            }
        }

        // The in-progress flag is cleared on both paths before cleanup.
        getCdtefMobile().setParameter(ParameterType.TRANSACAO_EM_ANDAMENTO, "");

        // Cleanup order is pinpad functions, then Bluetooth, then the library last. A zero iResPP
        // also covers the case where no connection was tried, so the null check guards against a
        // service that was never started.
        if (getCdtefMobile().POSDebug() || SmartUtil.isSmartPOS()){
            getCdtefMobile().ReleaseFuncoesPinpad();
        }

        if (!getCdtefMobile().POSDebug() && !SmartUtil.isSmartPOS() && iResPP == 0 && PinpadBluetoothService.get() != null) {
            PinpadBluetoothService.get().disconnect();
        }

        getCdtefMobile().ReleaseDTEFMobile();

        return responseCode;
    }

    /**
     * Executa a transação formatando os dados String dado recebido segundo a especificação para uma
     * transação especial do Provider.
     *
     * @param configuration {@link CConfig} para acesso às configurações anteriores ao acesso com o servidor.
     * @param type   Operações de transação especial {@link TransactionType},
     *                      especificamente para {@link TransactionType#RESET_CARGA_TABELAS} e
     *                      {@link TransactionType#ESPECIAL_COLETA_INFORMACAO_PINPAD}.
     * @return Código de resposta.
     */
    @Override
    public int executeTransactionEspecial(CConfig configuration, TransactionType type) {
        String pinpad = PinpadBluetoothService.getPinpad(configuration);
        int iResPP = 0;

        if (pinpad.equals("Cancelada")) {
            getCdtefMobile().setParameter(ParameterType.CODIGO_RESPOSTA, "11");
            getCdtefMobile().setParameter(ParameterType.MENSAGEM_ERRO, "Operacao Cancelada");
            getCdtefMobile().ReleaseDTEFMobile();
            return 11;
        }

        // This method checks isPinpadEnabled from ConfigurationLoader rather than
        // PinPadAtivoConfig. connectPPBluetooth drops any earlier connection first.
        if (ConfigurationLoader.get().isPinpadEnabled()
                && pinpad != null && pinpad.length() > 0) {
            iResPP = connectPPBluetooth(pinpad);
            LOGGER.debug("[executeTransactionSpecial] iResPP=[" + iResPP + "]");

            if (iResPP != 0) {
                configuration.putString("PinPadAtivo", "0");
                configuration.putString("PinPadMAC", "");
            }
        }

        // The response stays -1 when the type matches neither special transaction.
        int responseCode = -1;
        if (type == TransactionType.ESPECIAL_COLETA_INFORMACAO_PINPAD) {
            // The input is left-aligned, padded or cut to exactly 38 characters; for example,
            // "ABC" becomes "ABC" followed by 35 spaces. A null input is formatted as "null" and
            // padded.
            String data = String.format("%-38.38s",
                    getCdtefMobile().getParameter(ParameterType.DADOS_ENTRADA));
            responseCode = getCdtefMobile().ExecutaTransacaoEspecial(type.getValue(), data);
            if (responseCode == 0) {
                String resultData = getCdtefMobile().getParameterC(DTefParameter.P_DADOS_TRANSACAO_ESPECIAL);
                getCdtefMobile().setParameter(ParameterType.DADOS_SAIDA, resultData);
            }
        } else if (type == TransactionType.RESET_CARGA_TABELAS) {
            // For a table reset the result is always stored as a two-digit code, whether or not it
            // succeeded.
            responseCode = getCdtefMobile().ExecutaTransacaoEspecial(type.getValue(), "");
            getCdtefMobile().setParameter(ParameterType.CODIGO_RESPOSTA,
                    String.format(Locale.getDefault(), "%02d", responseCode));

        } else {
            getCdtefMobile().setParameter(ParameterType.CODIGO_RESPOSTA,
                    String.format(Locale.getDefault(), "%02d", responseCode));
            getCdtefMobile().setParameter(ParameterType.MENSAGEM_ERRO, "Transacao invalida");
        }

        if (getCdtefMobile().POSDebug() || SmartUtil.isSmartPOS()) {
            getCdtefMobile().ReleaseFuncoesPinpad();
        }

        // The Bluetooth pinpad is disconnected only when the connection succeeded or none was
        // attempted.
        if (!getCdtefMobile().POSDebug() && !SmartUtil.isSmartPOS() && iResPP == 0) {
            disconnectPPBluetooth();
        }
        getCdtefMobile().ReleaseDTEFMobile();

        return responseCode;
    }

    /**
     * Realiza a confirmação da última transação do Provider.
     *
     * @param controlNumber Número de controle da última transação.
     * @return Resultado da confirmação da última transação.
     */
    @Override
    public int confirmTransaction(int controlNumber) {
        // The control number is zero-padded to six digits, matching the "000000" default; for
        // example, 42 becomes "000042". Larger values keep all their digits.
        String controlNumberStr = String.format(Locale.getDefault(), "%06d", controlNumber);
        int responseCode = getCdtefMobile().ConfirmaCartao(controlNumberStr);
        // Unlike executeTransactionX, this releases the library before the pinpad functions.
        getCdtefMobile().ReleaseDTEFMobile();

        if (getCdtefMobile().POSDebug() || SmartUtil.isSmartPOS()){
            getCdtefMobile().ReleaseFuncoesPinpad();
        }

        return responseCode;
    }

    /**
     * Realiza o desfazimento da última transação do Provider.
     *
     * @param controlNumber Número de controle da última transação.
     * @return Resultado do desfazimento da última transação.
     */
    @Override
    public int undoTransaction(int controlNumber) {
        String controlNumberStr = String.format(Locale.getDefault(), "%06d", controlNumber);
        int responseCode = getCdtefMobile().DesfazCartao(controlNumberStr);
        getCdtefMobile().ReleaseDTEFMobile();

        if (getCdtefMobile().POSDebug() || SmartUtil.isSmartPOS()) {
            getCdtefMobile().ReleaseFuncoesPinpad();
        }

        return responseCode;
    }

    /**
     * Finaliza a operação em andamento do Provider de Transações.
     *
     * @return Resultado da finalização da operação.
     */
    @Override
    public int finalizeTransaction() {
        // The transaction is always finalized with argument 0, and the library is released right
        // after.
        int responseCode = getCdtefMobile().FinalizaTransacao(0);
        getCdtefMobile().ReleaseDTEFMobile();

        if (getCdtefMobile().POSDebug() || SmartUtil.isSmartPOS()) {
            getCdtefMobile().ReleaseFuncoesPinpad();
        }

        return responseCode;
    }

    /**
     * Libera o listener da atual operação em andamento para que não mantenha referências de
     * contextos no momento fechamento de uma Activity, por exemplo.
     *
     * @param transactionType Operação atual em andamento.
     */
    @Override
    public void resumeTransaction(String transactionType) {
        // The argument is not used. The method only releases the library so that no context
        // reference is held.
        getCdtefMobile().ReleaseDTEFMobile();
    }

    /**
     * Define o conjunto de parâmetros enviados para a transação conforme {@link TransactionType}
     * praticada.
     * @param dtefCode  {@link TransactionType} da transação atual.
     */
    private void defineParameters(TransactionType dtefCode){
        // For invoice payment the CPF is set here, and it is set again below for every
        // transaction.
        if (dtefCode == TransactionType.PAGAMENTO_FATURA){
            defineParameterC(ParameterType.CPF_CLIENTE, DTefParameter.P_CPF_CLIENTE, 0x0b);
        }
        // Each size is the maximum length sent. A parameter with no value (null) is not sent at
        // all.
        defineParameterC(ParameterType.TIPO_FINANCIAMENTO, DTefParameter.P_TIPO_PARCELAMENTO, 0x01);
        defineParameterC(ParameterType.NUMERO_PARCELAS, DTefParameter.P_NUMERO_PARCELAS, 0x02);
        defineParameterC(ParameterType.TRATAR_DESFAZIMENTO, DTefParameter.P_TRATAR_DESFAZIMENTO, 0x03);
        defineParameterC(ParameterType.ATUALIZA_TABELAS_NA_TROCA_PINPAD, DTefParameter.P_ATUALIZA_TABELAS_NA_TROCA_PINPAD, 0x01);
        defineParameterC(ParameterType.PERMITE_SALDO_VOUCHER, DTefParameter.P_PERMITE_SALDO_VOUCHER, 0x01);
        defineParameterC(ParameterType.CODIGO_REDE, DTefParameter.P_CODIGO_REDE, 0x04);
        defineParameterC(ParameterType.CPF_CLIENTE, DTefParameter.P_CPF_CLIENTE, 0x0B);
        defineParameterC(ParameterType.PAGAMENTO_POR_CPF, DTefParameter.P_PAGAMENTO_POR_CPF, 0x01);
        defineParameterC(ParameterType.CPF_TITULAR_DEPENDENTE, DTefParameter.P_DOC_TITULAR_OU_DEPENDENTE, 0x01);
        defineParameterC(ParameterType.NOME_APLICACAO, DTefParameter.P_NOME_EXECUTAVEL_AUTOMACAO, 0x20);
        defineParameterC(ParameterType.VERSAO_APLICACAO, DTefParameter.P_VERSAO_AUTOMACAO, 0x0C);
        defineParameterC(ParameterType.PERMITE_DIGITACAO_NUMERO_CARTAO, DTefParameter.P_PERMITE_ENTRADA_DIGITADA, 0x01);
        defineParameterC(ParameterType.NSU_CONTAGEM_BOBINA, DTefParameter.P_NSU_DADOS_ADM, 0x06);
        defineParameterC(ParameterType.LINHS_UTILIZADAS_BOBINA, DTefParameter.P_BOBINOMETRO, 0x06);
        defineParameterC(ParameterType.DATA_TRANS_ORIGEM, DTefParameter.P_DATA_TRANS_ORIGEM, 0x08);
    }

    /**
     * Adiciona um parâmetro acrescentado ao Provider a enviar para a operação conforme o tipo
     * {@link TransactionType}  ({@link ParameterType}).
     * @param enumParameterType {@link ParameterType} desejado.
     * @param parameterNumber   Número do parâmetro do do Provider.
     * @param size              Tamanho do campo.
     */
    private void defineParameterC(ParameterType enumParameterType, int parameterNumber, int size) {
        defineParameterC(enumParameterType.getValue(), parameterNumber, size);
    }

    /**
     * Define para o parâmetro acrescentado ao Provider em para a operação conforme o tipo
     * {@link String}.
     * @param parameterType Tipo do Parâmetro em {@link String}.
     * @param parameterNumber   Número do parâmetro do do Provider.
     * @param size              Tamanho do campo.
     *
     * @see #defineParameterC(ParameterType, int, int)
     */
    private void defineParameterC(String parameterType, int parameterNumber, int size) {
        // Values longer than size are passed with size as their length; shorter ones are passed
        // with their own length and are not padded. For example, with size 4, "12345" goes with
        // length 4 and "12" with length 2. An empty string goes with length 0.
        String parameter =  getCdtefMobile().getParameter(parameterType);
        if (parameter != null){
            if (parameter.length() > size) {
                getCdtefMobile().setParameterC(parameterNumber, parameter, size);
            } else {
                getCdtefMobile().setParameterC(parameterNumber, parameter, parameter.length());
            }
        }
    }

    /**
     * Define o tipo de comunicação com o servidor conforme o host configurado.
     * @return  Resultado do processamento.
     */
    private int defineServerHostC() {
        // With an empty host the communication type is left unset. A host containing "https" in
        // any letter case selects HTTPS, and anything else selects TCP/IP. The result is always 0.
        if (serverHost.length() > 0) {
            if (serverHost.toUpperCase().contains("HTTPS")) {
                getCdtefMobile().setParameterC(DTefParameter.P_TIPO_COMUNICACAO_SERVIDOR,
                        ConnectionType.HTTPS.getValue(), 0x01);
            } else {
                getCdtefMobile().setParameterC(DTefParameter.P_TIPO_COMUNICACAO_SERVIDOR,
                        ConnectionType.TCP_IP.getValue(), 0x01);
            }
        }

        return 0;
    }

    /**
     * Define o parâmetro de resposta do Provider em {@link ParameterType}.
     * @param type      Tipo do parâmetro {@link ParameterType} desejado.
     * @param parameterNumber Número do parâmetro do Provider.
     */
    private void defineResponseParameters(ParameterType type, int parameterNumber) {
        defineResponseParameters(type.getValue(), parameterNumber);
    }

    /**
     * Define o parâmetro de resposta do Provider recebido em {@link String}.
     * @param type      Tipo do parâmetro {@link String} desejado.
     * @param parameterNumber Número do parâmetro do Provider.
     *
     * @see #defineResponseParameters(ParameterType, int)
     */
    private void defineResponseParameters(String type, int parameterNumber) {
        String result = getCdtefMobile().getParameterC(parameterNumber);
        // Only the default branch trims the value; installment type and date values are stored as
        // mapped or cut.
        switch(parameterNumber) {
            case DTefParameter.P_TIPO_PARCELAMENTO:
                result = getFinancialType(result);
                break;
            case DTefParameter.P_DATA_TRANSACAO:
                // The key is matched by substring, and the value is cut only when it is long
                // enough. For example, a 14-character value gives characters 0 to 7 for the date
                // and 8 to 13 for the time. Shorter values are stored unchanged.
                if (type.contains(ParameterType.DATA_FISCAL.getValue()) && result.length() >= 0x08) {
                    result = result.substring(0x0000, 0x0008);
                } else if (type.contains(ParameterType.HORA_FISCAL.getValue()) && result.length() >= 0x0E) {
                    result = result.substring(0x0008, 0x000E);
                }
                break;
            default:
                if (result != null) { result = result.trim(); }
                break;
        }
        getCdtefMobile().setParameter(type, result);
    }

    /**
     * Define o conjunto de parâmetros de saída da transação segundo a {@link TransactionType}.
     * @param dtefCode  {@link TransactionType} da transação atual.
     */
    private void defineParametrosRespostaDTEF(TransactionType dtefCode){
        // A reprint reads back only the receipts and the NSU.
        if (dtefCode == TransactionType.REIMPRESSAO) {
            defineResponseParameters(ParameterType.COMPROVANTE, DTefParameter.P_CUPOM_TEF);
            defineResponseParameters(ParameterType.NSU, DTefParameter.P_NSU);
            defineResponseParameters(ParameterType.COMPROVANTE_REDUZIDO, DTefParameter.P_CUPOM_REDUZIDO);
            defineResponseParameters(ParameterType.COMPROVANTE_CLIENTE, DTefParameter.P_CUPOM_VIA1);
            defineResponseParameters(ParameterType.COMPROVANTE_ESTABELECIMENTO, DTefParameter.P_CUPOM_VIA2);

        } else {
            defineResponseParameters(ParameterType.COMPROVANTE, DTefParameter.P_CUPOM_TEF);
            defineResponseParameters(ParameterType.NSU, DTefParameter.P_NSU);
            defineResponseParameters(ParameterType.NSU_REDE, DTefParameter.P_NUMERO_DOC_REDE_AUTORIZADORA);
            defineResponseParameters(ParameterType.CODIGO_REDE, DTefParameter.P_NUMERO_REDE_AUTORIZADORA);
            defineResponseParameters(ParameterType.NOME_REDE, DTefParameter.P_NOME_REDE);
            defineResponseParameters(ParameterType.CODIGO_BANDEIRA, DTefParameter.P_CODIGO_BANDEIRA);
            defineResponseParameters(ParameterType.NOME_BANDEIRA, DTefParameter.P_NOME_BANDEIRA);
            defineResponseParameters(ParameterType.CODIGO_AUTORIZACAO, DTefParameter.P_NUMERO_AUTORIZACAO);
            defineResponseParameters(ParameterType.INDICE_CODIGO_REDE, DTefParameter.P_CODIGO_REDE_TERCEIRO);
            defineResponseParameters(ParameterType.INDICE_CODIGO_BANDEIRA, DTefParameter.P_CODIGO_BANDEIRA_TERCEIRO);
            defineResponseParameters(ParameterType.NUMERO_CARTAO, DTefParameter.P_NUMERO_CARTAO);
            defineResponseParameters(ParameterType.TIPO_FINANCIAMENTO, DTefParameter.P_TIPO_PARCELAMENTO);
            defineResponseParameters(ParameterType.NUMERO_PARCELAS, DTefParameter.P_NUMERO_PARCELAS);
            defineResponseParameters(ParameterType.CODIGO_PRODUTO_CIELO, DTefParameter.P_CODIGO_PRODUTO);
            defineResponseParameters(ParameterType.COMPROVANTE_REDUZIDO, DTefParameter.P_CUPOM_REDUZIDO);
            defineResponseParameters(ParameterType.COMPROVANTE_CLIENTE, DTefParameter.P_CUPOM_VIA1);
            defineResponseParameters(ParameterType.COMPROVANTE_ESTABELECIMENTO, DTefParameter.P_CUPOM_VIA2);
            // The same source parameter is read twice and split into date and time in
            // defineResponseParameters.
            defineResponseParameters(ParameterType.DATA_FISCAL, DTefParameter.P_DATA_TRANSACAO);
            defineResponseParameters(ParameterType.HORA_FISCAL, DTefParameter.P_DATA_TRANSACAO);
            defineResponseParameters(ParameterType.CNPJ_REDE, DTefParameter.P_CNPJ_REDE);
            defineResponseParameters(ParameterType.VALOR_DESCONTO, DTefParameter.P_VALOR_DESCONTO);
            defineResponseParameters(ParameterType.CODIGO_BANDEIRA_SEFAZ, DTefParameter.P_CODIGO_BANDEIRA_SEFAZ);
            defineResponseParameters(ParameterType.NOME_PORTADOR_CARTAO, DTefParameter.P_NOME_PORTADOR);
            defineResponseParameters(ParameterType.VALIDADE_CARTAO, DTefParameter.P_VALIDADE_CARTAO);
            // This overwrites the "00" set before the call on success.
            defineResponseParameters(ParameterType.CODIGO_RESPOSTA, DTefParameter.P_CODIGO_RESPOSTA);
            defineResponseParameters(ParameterType.CODIGO_OPERADORA, DTefParameter.P_CODIGO_OPERADORA);
            defineResponseParameters(ParameterType.NOME_OPERADORA, DTefParameter.P_NOME_OPERADORA);
        }
    }

    /**
     * Mapeia o tipo de parcelamento da operação.
     * @param originalType  Tipo de parcelamento retornado pelo Provider.
     * @return  Novo tipo de retorno para o formato de parcelas.
     */
    private String getFinancialType(String originalType) {
        // Matching is by substring and the first match wins, so a value containing both "AV" and
        // "PC" maps to "0". Unknown values also map to "0".
        if (originalType.contains("AV")){
            return "0";
        } else if (originalType.contains("PC") || originalType.contains("FA")){
            return "1";
        } else if (originalType.contains("PS") || originalType.contains("FL")){
            return "2";
        } else if (originalType.contains("PD")){
            return "3";
        } else {
            return "0";
        }
    }

    /**
     * Define o tipo de operação conforme o {@link TransactionType} executado.
     * @param dtefCode  Tipo de {@link TransactionType} de entrada.
     */
    private void defineOperationType(TransactionType dtefCode){
        switch (dtefCode) {
            // Pre-authorization is reported as credit; every type not listed becomes OTHER.
            case CARTAO_CREDITO:
            case PRE_AUTORIZACAO:
                getCdtefMobile().setParameter(ParameterType.TIPO_OPERACAO, OperationType.CREDIT.getValue());
                break;
            case CARTAO_DEBITO:
                getCdtefMobile().setParameter(ParameterType.TIPO_OPERACAO, OperationType.DEBIT.getValue());
                break;
            case VOUCHER:
                getCdtefMobile().setParameter(ParameterType.TIPO_OPERACAO, OperationType.VOUCHER.getValue());
                break;
            case PRIVATE_LABEL:
                getCdtefMobile().setParameter(ParameterType.TIPO_OPERACAO, OperationType.PRIVATE_LABEL.getValue());
                break;
            default:
                getCdtefMobile().setParameter(ParameterType.TIPO_OPERACAO, OperationType.OTHER.getValue());
                break;
        }
    }

    /**
     * Realiza conexão do equipamento PPC através da tecnologia de comunicação Bluetooth.
     * @return  Resultado da conexão.
     */
    private int connectPPBluetooth(String pinPad){
        // Any existing connection is closed before a new instance is initialized, so a stale
        // connection is not kept.
        if (PinpadBluetoothService.get() != null) { PinpadBluetoothService.get().disconnect(); }
        PinpadBluetoothService.init(getCdtefMobile());
        return PinpadBluetoothService.get().connect(pinPad);
    }

    /**
     * Desconecta o equipamento PPC através da tecnologia de comunicação conectada.
     */
    private void disconnectPPBluetooth(){
        if (PinpadBluetoothService.get() != null) { PinpadBluetoothService.get().disconnect(); }
    }

}
