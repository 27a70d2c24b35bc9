/*
 * Lists the transactions the providers run, each carrying the fixed integer code that is passed to
 * the engine's transaction calls.
 */
package com.belrelia.dtefmobile.model;

/**
 * Transactions the providers run; the value is the transaction code passed to the engine's
 * ExecutaTransacao and ExecutaTransacaoEspecial.
 */
public enum TransactionType {
    /**
     * Codes are explicit and run from 0 to 29 in declaration order, so reordering or inserting
     * constants changes ordinal() but not getValue(); new entries need their own unused code.
     */
    CONSULTA_LOJA_DTEF(0),
    CONFIGURA_CADASTRO(1),
    CARTAO_CREDITO(2),
    CARTAO_DEBITO(3),
    VOUCHER(4),
    PRIVATE_LABEL(5),
    PRE_AUTORIZACAO(6),
    CONFIRMA_PRE_AUT(7),
    CANCELAMENTO(8),
    REIMPRESSAO(9),
    CARTAO_FROTA(10),
    RESGATE_CREDITO(11),
    PAGAMENTO_CONTAS(12),
    PAGAMENTO_FATURA(13),
    RECARGA_CELULAR(14),
    PARAM_RECARGA_CELULAR(15),
    SAQUE(16),
    CONSULTA_SALDO(17),
    QR_CODE(18),
    CONSULTA_PRIVATE_LABEL(19),
    CONSULTA_PARCELAS(20),
    GERENCIAL(21),
    PRIMEIRA_COMPRA(22),
    CREDIARIO(23),
    SOLICITACAO_CARTAO(24),
    RESGATE_PREMIO(25),
    PROMOCAO_CADASTRO(26),
    FECHAMENTO(27),
    ESPECIAL_COLETA_INFORMACAO_PINPAD(28),
    RESET_CARGA_TABELAS(29);

    private final int value;

    TransactionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
