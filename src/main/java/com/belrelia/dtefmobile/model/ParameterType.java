/*
 * Maps each transaction parameter to the text key stored in CDTEFMobile's parameter map; callers
 * go through getValue, so the map holds the key text, not the constant name. The constants fall
 * into three groups: input the app sets, store query and registration data, and output read back
 * after a transaction. When a provider fails to initialize and no code is set yet, startProvider
 * writes the failure code under CodigoResposta as two digits, so 7 becomes "07".
 */
package com.belrelia.dtefmobile.model;

/**
 * Keys of the transaction parameters kept by CDTEFMobile (getParameter/setParameter), sent to
 * and read back from the provider.
 */
public enum ParameterType {
    // Input
    VALOR_TRANSACAO("ValorTransacao"),
    CUPOM_FISCAL("CupomFiscal"),
    NUMERO_CONTROLE("NumeroControle"),
    DATA_TRANS_ORIGEM("DataTransacaoOrigem"),
    DADOS_ENTRADA("DadosEntrada"),
    DELAY_MENSAGEM_ERRO("DelayMensagemErro"),
    /**
     * startProvider sets this to the transaction type's number once a provider initializes for a
     * sale or special transaction.
     */
    TRANSACAO_EM_ANDAMENTO("TransacaoEmAndamento"),
    TIPO_FINANCIAMENTO("TipoFinanciamento"),
    NUMERO_PARCELAS("NumeroParcelas"),
    TRATAR_DESFAZIMENTO("TratarDesfazimento"),
    ATUALIZA_TABELAS_NA_TROCA_PINPAD("AtualizaTabelasNaTrocaPinpad"),
    PERMITE_SALDO_VOUCHER("PermiteSaldoVoucher"),
    CPF_CLIENTE("CPFCliente"),
    PAGAMENTO_POR_CPF("PagamentoPorCPF"),
    CPF_TITULAR_DEPENDENTE("CPFTitularDependente"),
    NOME_APLICACAO("NomeAplicacao"),
    VERSAO_APLICACAO("VersaoAplicacao"),
    PERMITE_DIGITACAO_NUMERO_CARTAO("PermiteDigitacaoNumeroCartao"),
    NSU_CONTAGEM_BOBINA("NSUContagemBobina"),
    LINHS_UTILIZADAS_BOBINA("LinhasUtilizadasBobina"),
    COMUNICACAO_SSL("ComunicacaoSSL"),
    CNPJ_SOFTWARE_HOUSE("CNPJSoftwareHouse"),
    // Store query and registration
    CNPJ_AUTOMACAO("CNPJAutomacao"),
    ESTABELECIMENTO("Estabelecimento"),
    LOJA("Loja"),
    PDV("PDV"),
    OPERACAO_SERIAL_PDV("OperacaoSerialPDV"),
    SERIAL_DISPOSITIVO("SerialDispositivo"),
    NUMERO_EMPRESA("NumeroEmpresa"),
    NUMERO_LOJA("NumeroLoja"),
    NUMERO_PDV("NumeroPDV"),
    // Output
    CODIGO_RESPOSTA("CodigoResposta"),
    MENSAGEM_ERRO("MensagemErro"),
    NSU("NSU"),
    NSU_REDE("NSURede"),
    CODIGO_REDE("CodigoRede"),
    NOME_REDE("NomeRede"),
    CODIGO_BANDEIRA("CodigoBandeira"),
    NOME_BANDEIRA("NomeBandeira"),
    CODIGO_AUTORIZACAO("CodigoAutorizacao"),
    INDICE_CODIGO_REDE("IndiceCodigoRede"),
    INDICE_CODIGO_BANDEIRA("IndiceCodigoBandeira"),
    NUMERO_CARTAO("NumeroCartao"),
    VALIDADE_CARTAO("ValidadeCartao"),
    NOME_PORTADOR_CARTAO("NomePortadorCartao"),
    CODIGO_PRODUTO_CIELO("CodigoProdutoCielo"),
    COMPROVANTE("Comprovante"),
    COMPROVANTE_REDUZIDO("ComprovanteReduzido"),
    COMPROVANTE_CLIENTE("ComprovanteCliente"),
    COMPROVANTE_ESTABELECIMENTO("ComprovanteEstabelecimento"),
    DATA_FISCAL("DataFiscal"),
    HORA_FISCAL("HoraFiscal"),
    CNPJ_REDE("CNPJRede"),
    VALOR_DESCONTO("ValorDesconto"),
    CODIGO_BANDEIRA_SEFAZ("CodigoBandeiraSefaz"),
    CODIGO_OPERADORA("CodigoOperadora"),
    NOME_OPERADORA("NomeOperadora"),
    TIPO_OPERACAO("TipoOperacao"),
    DADOS_SAIDA("DadosSaida");

    /**
     * The map key; two constants with equal text would share one entry.
     */
    private final String value;

    ParameterType(String value) {
        this.value = value;
    }

    /**
     * setParameter(ParameterType, ...) and getParameter(ParameterType) both route through this, so
     * a String lookup with the same text reaches the same entry.
     */
    public String getValue() {
        return value;
    }
}
