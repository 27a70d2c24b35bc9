/*
 * Holds the numeric parameter identifiers exchanged with CDTEFMobile through setParameterC and
 * getParameterC. DTefProvider writes input fields under these numbers before ExecutaTransacao and
 * reads result fields back under them afterwards. The maximum length sent for each input is chosen
 * in the provider, not here.
 */
package com.belrelia.dtefmobile.provider.dtef;

/**
 * Enumera a lista de parâmetros que podem ser enviados e recebidos nas execuções dadas através do método
 * CDTEFMobile.ExecutaTransacao na {@link DTefProvider}
 */
public interface DTefParameter {

    int P_CODIGO_PRODUTO = 0x0014;
    int P_NUMERO_CARTAO = 0x0002;
    int P_VALIDADE_CARTAO = 0x0003;
    /**
     * Read back after a transaction, this text is mapped to a digit: AV gives 0, PC or FA gives 1,
     * PS or FL gives 2, PD gives 3, and anything else gives 0.
     */
    int P_TIPO_PARCELAMENTO = 0x0005;
    int P_NUMERO_PARCELAS = 0x0006;
    int P_CODIGO_OPERADORA = 0x007A;

    //Parametros Discagem
    int P_INFO_SERLNO = 0x0052;
    int P_CODIGO_REDE = 0x00A1;
    int P_NUMERO_DOC_REDE_AUTORIZADORA = 0x00A0;
    int P_NUMERO_REDE_AUTORIZADORA = 0x009F;
    int P_NUMERO_AUTORIZACAO = 0x0033;
    int P_CODIGO_TEF_TERCEIRO = 0x0130;
    int P_CUPOM_TEF = 0x00A2;
    int P_CUPOM_REDUZIDO = 0x012E;
    int P_NSU = 0x00AA;
    int P_NSU_DADOS_ADM = 0x0141;
    int P_CODIGO_REDE_TERCEIRO = 0x012C;
    int P_CODIGO_BANDEIRA_TERCEIRO = 0x012D;
    int P_CODIGO_BANDEIRA_REDE = 0x012F;
    int P_CNPJ_REDE = 0x0131;
    int P_CODIGO_BANDEIRA = 0x008E;
    int P_CUPOM_VIA1 = 0x0132;
    int P_CUPOM_VIA2 = 0x0133;
    /**
     * One field feeds two outputs: characters 0 to 8 become the fiscal date and characters 8 to 14
     * the fiscal time, each only when the value is long enough.
     */
    int P_DATA_TRANSACAO = 0x00AC;
    int P_VALOR_DESCONTO = 0x0389;
    int P_CODIGO_BANDEIRA_SEFAZ = 0x038B;
    int P_NOME_PORTADOR = 0x038C;
    int P_CODIGO_BARRAS = 0x00B5;
    int P_BOBINOMETRO = 0x0140;

    int P_NOME_BANDEIRA = 0x00D0;
    int P_NOME_OPERADORA = 0x00D1;
    int P_NOME_REDE = 0x00D3;

    //Parametros extras aplicacao cliente
    int P_DOC_TITULAR_OU_DEPENDENTE = 0x00D5;
    int P_PAGAMENTO_POR_CPF = 0x00D4;
    int P_NOME_EXECUTAVEL_AUTOMACAO = 0x00D6;
    int P_VERSAO_AUTOMACAO = 0x00D7;
    int P_PERMITE_SALDO_VOUCHER = 0x00CF;
    int P_CPF_CLIENTE = 0x0062;

    //Parametros de boleto compartilhamento
    int P_CODIGO_BARRAS_BLOCO1 = 0x00BB;
    int P_CODIGO_BARRAS_BLOCO2 = 0x00BC;
    int P_CODIGO_BARRAS_BLOCO3 = 0x00BD;
    int P_CODIGO_BARRAS_BLOCO4 = 0x00BE;
    int P_VALIDA_DIGITO = 0x00B6;
    int P_VALIDA_TITULO_DIGITADO_1 = 0x00B8;
    int P_VALIDA_TITULO_DIGITADO_2 = 0x00B9;
    int P_VALIDA_TITULO_DIGITADO_3 = 0x00BA;
    int P_INDICADOR_DIGITACAO = 0x00B7;

    //Parametros especiais
    int P_DATA_TRANS_ORIGEM = 0x03EE;
    int P_NUM_EMPRESA = 0x03E5;
    int P_NUM_LOJA = 0x03E6;
    int P_NUM_TERMINAL = 0x03E7;
    int P_MENSAGEM_ERRO = 0x0383;
    int P_TRATAR_DESFAZIMENTO = 0x0382;
    int P_ATUALIZA_TABELAS_NA_TROCA_PINPAD = 0x0381;
    /**
     * Sent as 1 on a debug POS, a smart POS or with a USB pinpad; otherwise sent as 0 and the
     * Bluetooth pinpad path is taken.
     */
    int P_PINPAD_INTERNO_POS = 0x0380;
    /**
     * Set during initialization only when the server host is non-empty: HTTPS if the host contains
     * HTTPS in any letter case, otherwise TCP/IP.
     */
    int P_TIPO_COMUNICACAO_SERVIDOR = 0x037F;
    int P_CODIGO_RESPOSTA = 0x0104;

    int P_OPERACAO_SERIAL_PDV = 0x0143;

    //Parâmetro de validação de digitação do número do cartão.
    int P_PERMITE_ENTRADA_DIGITADA = 0x0377;

    int P_DADOS_TRANSACAO_ESPECIAL = 0x0388;
    int P_CNPJ_AUTOMACAO = 0x0386;
    int P_GETINFO_PINPAD =0x0387;
    int P_NSU_REDE_ADICIONAL = 0x038A;



}
