package com.belrelia.dtefmobile;

import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_CNPJ_AUTOMACAO;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_CODIGO_BANDEIRA;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_CODIGO_BANDEIRA_SEFAZ;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_CODIGO_RESPOSTA;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_CUPOM_REDUZIDO;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_CUPOM_TEF;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_CUPOM_VIA1;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_CUPOM_VIA2;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_DADOS_TRANSACAO_ESPECIAL;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_DATA_TRANSACAO;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_DATA_TRANS_ORIGEM;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_INFO_SERLNO;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_MENSAGEM_ERRO;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_NOME_BANDEIRA;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_NOME_PORTADOR;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_NOME_REDE;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_NSU;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_NUMERO_AUTORIZACAO;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_NUMERO_CARTAO;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_NUMERO_DOC_REDE_AUTORIZADORA;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_NUMERO_PARCELAS;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_NUMERO_REDE_AUTORIZADORA;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_NUM_EMPRESA;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_NUM_LOJA;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_NUM_TERMINAL;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_TIPO_PARCELAMENTO;
import static com.belrelia.dtefmobile.provider.dtef.DTefParameter.P_VALIDADE_CARTAO;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrelia.dtefmobile.config.CConfig;
import com.belrelia.dtefmobile.model.ParameterType;
import com.belrelia.dtefmobile.model.TransactionType;
import com.belrelia.dtefmobile.smartpos.PinpadProtocol;
import com.belrelia.mobile.logger.Log;
import com.belrelia.mobile.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the native DTEF Mobile engine library and the DTEF server it talks to (a shipped
 * product calls them through CDTEFMobile's engine methods). It keeps the numbered parameters
 * (DTefParameter), drives the pinpad with ABECS commands through CDTEFMobile's pinpad, and plays
 * the server: store registration (kept in CConfig), approvals with an NSU sequence, pending sales
 * for confirm/undo/finalize, cancel and reprint of earlier ones (kept in the app's preferences
 * "DTEFServidor"), and the EMV tables a pinpad loads. Failures return a code and leave
 * P_MENSAGEM_ERRO (and P_CODIGO_RESPOSTA when the server answered).
 */
class CDTEFMobileEngine {

    private static final Logger LOGGER = Log.getLogger(CDTEFMobileEngine.class);

    // Engine return codes
    static final int OK = 0;
    static final int NEGADA = 5;
    static final int TRANSACAO_INVALIDA = 10;
    static final int CANCELADA = 11;
    static final int VALOR_INVALIDO = 12;
    static final int NAO_CADASTRADO = 20;
    static final int DADOS_INVALIDOS = 21;
    static final int NAO_ENCONTRADA = 22;
    static final int ERRO_PINPAD = 30;

    /** How long an error message stays on screen when DELAY_MENSAGEM_ERRO is "1". */
    static final int DELAY_MENSAGEM_ERRO_MS = 1500;

    // ABECS return codes the engine tells apart
    private static final int PP_CANCEL = 13;
    private static final int PP_TABEXP = 20;

    // ABECS GCR card types
    private static final String CARTAO_CHIP = "03";

    private static final String PENDENTE = "PENDENTE";
    private static final String CONFIRMADA = "CONFIRMADA";
    private static final String DESFEITA = "DESFEITA";
    private static final String CANCELADO = "CANCELADA";

    /** The server's EMV application (AID) table: AID, application type (01 credit, 02 debit), label. */
    private static final String[][] AIDS = {
            {"A0000000031010", "01", "VISA CREDITO"},
            {"A0000000032010", "02", "VISA ELECTRON"},
            {"A0000000041010", "01", "MASTERCARD"},
            {"A0000000043060", "02", "MAESTRO"},
            {"A0000004941010", "01", "ELO CREDITO"},
            {"A0000004942010", "02", "ELO DEBITO"},
    };

    private final Context context;
    private final CDTEFMobile cdtefMobile;
    private final Map<Integer, String> parameters = new HashMap<>();
    private final SharedPreferences servidor;

    CDTEFMobileEngine(Context context, CDTEFMobile cdtefMobile) {
        this.context = context;
        this.cdtefMobile = cdtefMobile;
        this.servidor = context.getSharedPreferences("DTEFServidor", Context.MODE_PRIVATE);
    }

    // ---- numbered parameters ----

    int setParameter(int parameter, String value, int length) {
        parameters.put(parameter, value == null ? "" : value.substring(0, Math.min(length, value.length())));
        return 0;
    }

    String getParameter(int parameter) {
        String value = parameters.get(parameter);
        return value != null ? value : "";
    }

    // ---- transactions ----

    int executaTransacao(int type, String data, String cupom, String control) {
        TransactionType tipo = tipo(type);
        if (tipo == null) {
            return falha(TRANSACAO_INVALIDA, "", "TRANSACAO INVALIDA");
        }
        switch (tipo) {
            case CONSULTA_LOJA_DTEF:
                return consultaLoja();
            case CONFIGURA_CADASTRO:
                return cadastro();
            case CARTAO_CREDITO:
            case CARTAO_DEBITO:
            case VOUCHER:
            case PRIVATE_LABEL:
            case PRE_AUTORIZACAO:
            case CARTAO_FROTA:
                return venda(tipo, data, cupom);
            case CANCELAMENTO:
                return cancelamento(data, control);
            case REIMPRESSAO:
                return reimpressao(control);
            default:
                return falha(TRANSACAO_INVALIDA, "", "TRANSACAO NAO SUPORTADA");
        }
    }

    int executaTransacaoEspecial(int type, String data) {
        TransactionType tipo = tipo(type);
        if (tipo != TransactionType.ESPECIAL_COLETA_INFORMACAO_PINPAD && tipo != TransactionType.RESET_CARGA_TABELAS) {
            return falha(TRANSACAO_INVALIDA, "", "TRANSACAO INVALIDA");
        }
        PinpadProtocol pinpad = pinpad();
        if (pinpad == null) {
            return falha(ERRO_PINPAD, "", "PINPAD NAO ENCONTRADO");
        }
        int res = comando("OPN", pinpad.open());
        if (res == OK) {
            if (tipo == TransactionType.ESPECIAL_COLETA_INFORMACAO_PINPAD) {
                // GIN: the acquirer index the input starts with; "00" (the pinpad's own) when it names none.
                String indice = data != null && data.matches("\\d\\d.*") ? data.substring(0, 2) : "00";
                byte[] saida = new byte[4096];
                cdtefMobile.setPinpadCommand("GIN");
                res = comando("GIN", pinpad.getInfo(indice, saida));
                if (res == OK) {
                    parameters.put(P_DADOS_TRANSACAO_ESPECIAL, texto(saida));
                }
            } else {
                res = carregaTabelas(pinpad, true);
            }
            cdtefMobile.setPinpadCommand("CLO");
            pinpad.close(res == OK ? "OK" : "ERRO");
        }
        return res == OK ? OK : falhaPinpad(res);
    }

    int confirmaCartao(String control) {
        return encerra(control, CONFIRMADA);
    }

    int desfazCartao(String control) {
        return encerra(control, DESFEITA);
    }

    /** Ends the pending transaction: action 0 confirms it, any other undoes it. */
    int finalizaTransacao(int action) {
        String pendente = servidor.getString("pendente", "");
        if (pendente.isEmpty()) {
            return falha(NAO_ENCONTRADA, "", "NAO HA TRANSACAO PENDENTE");
        }
        return encerra(pendente, action == 0 ? CONFIRMADA : DESFEITA);
    }

    // ---- store ----

    private int consultaLoja() {
        CConfig config = new CConfig(context);
        if (config.getString("NUMPDV", "").isEmpty()) {
            return falha(NAO_CADASTRADO, "", "TERMINAL NAO CADASTRADO");
        }
        String cnpj = getParameter(P_CNPJ_AUTOMACAO);
        if (!cnpj.isEmpty() && !cnpj.equals(config.getString("CNPJESTAB", ""))) {
            return falha(DADOS_INVALIDOS, "", "CNPJ NAO CONFERE");
        }
        String serial = getParameter(P_INFO_SERLNO);
        if (!serial.isEmpty() && !serial.equals(servidor.getString("serial", ""))) {
            return falha(DADOS_INVALIDOS, "", "SERIAL NAO CONFERE");
        }
        parameters.put(P_NSU, proximoNsu());
        return OK;
    }

    private int cadastro() {
        String cnpj = getParameter(P_CNPJ_AUTOMACAO);
        String empresa = getParameter(P_NUM_EMPRESA);
        String loja = getParameter(P_NUM_LOJA);
        String pdv = getParameter(P_NUM_TERMINAL);
        if (!cnpj.matches("\\d{14}")) {
            return falha(DADOS_INVALIDOS, "", "CNPJ INVALIDO");
        }
        if (!empresa.matches("\\d{1,4}") || !loja.matches("\\d{1,4}") || !pdv.matches("\\d{1,4}")) {
            return falha(DADOS_INVALIDOS, "", "DADOS DE CADASTRO INVALIDOS");
        }
        // The device serial is bound to the terminal; without one the server issues it.
        String serial = getParameter(P_INFO_SERLNO);
        if (serial.isEmpty()) {
            serial = String.format(Locale.ROOT, "%s%04d%04d%04d", cnpj, Integer.parseInt(empresa),
                    Integer.parseInt(loja), Integer.parseInt(pdv));
        }
        CConfig config = new CConfig(context);
        config.putString("CNPJESTAB", cnpj);
        config.putString("NUMESTAB", empresa);
        config.putString("NUMLOJA", loja);
        config.putString("NUMPDV", pdv);
        servidor.edit().putString("serial", serial).commit();
        cdtefMobile.setParameter(ParameterType.SERIAL_DISPOSITIVO, serial);
        parameters.put(P_NSU, proximoNsu());
        return OK;
    }

    // ---- card sale ----

    private int venda(TransactionType tipo, String valor, String cupom) {
        if (valor == null || valor.isEmpty()) {
            CRetorno ret = cdtefMobile.solicitaDado("VALOR DA TRANSACAO", CDTEFMobilePromptX.DADO_VALOR, 1, 12, "");
            if (ret.getResultado() != 0) {
                return falha(CANCELADA, "", "OPERACAO CANCELADA");
            }
            valor = ret.getStrRetorno();
        }
        if (valor == null || !valor.matches("\\d{1,12}") || Long.parseLong(valor) == 0) {
            return falha(VALOR_INVALIDO, "", "VALOR INVALIDO");
        }
        long centavos = Long.parseLong(valor);

        String tipoParcelamento = getParameter(P_TIPO_PARCELAMENTO);
        String parcelas = getParameter(P_NUMERO_PARCELAS);
        if (tipo == TransactionType.CARTAO_CREDITO && tipoParcelamento.isEmpty()) {
            // A credit sale without its payment form asks for it (and for the installments).
            CRetorno forma = cdtefMobile.selecionaOpcao("FORMA DE PAGAMENTO",
                    "(1,\"A VISTA\")#(2,\"PARCELADO LOJA\")#(3,\"PARCELADO ADMINISTRADORA\")", 1);
            if (forma.getResultado() != 0) {
                return falha(CANCELADA, "", "OPERACAO CANCELADA");
            }
            tipoParcelamento = forma.getIntRetorno() == 2 ? "2" : forma.getIntRetorno() == 3 ? "1" : "0";
            if (!tipoParcelamento.equals("0") && parcelas.isEmpty()) {
                CRetorno numero = cdtefMobile.solicitaDado("NUMERO DE PARCELAS", CDTEFMobilePromptX.DADO_NUMERO, 1, 2, "");
                if (numero.getResultado() != 0) {
                    return falha(CANCELADA, "", "OPERACAO CANCELADA");
                }
                parcelas = numero.getStrRetorno();
            }
        }
        int numParcelas = parcelas != null && parcelas.matches("\\d+") ? Math.max(1, Integer.parseInt(parcelas)) : 1;
        String financiamento = financiamento(tipoParcelamento);
        if (numParcelas > 1 && (tipo != TransactionType.CARTAO_CREDITO || financiamento.equals("AV"))) {
            return falha(DADOS_INVALIDOS, "", "PARCELAMENTO INVALIDO");
        }

        PinpadProtocol pinpad = pinpad();
        if (pinpad == null) {
            return falha(ERRO_PINPAD, "", "PINPAD NAO ENCONTRADO");
        }
        desfazPendente();

        int res = comando("OPN", pinpad.open());
        if (res != OK) {
            return falhaPinpad(res);
        }
        Cartao cartao = new Cartao();
        res = leCartao(pinpad, tipo, centavos, cartao);
        if (res != OK) {
            fechaPinpad(pinpad, false, res == PP_CANCEL ? "OPERACAO CANCELADA" : "ERRO NO PINPAD");
            return falhaPinpad(res);
        }

        // The server's decision, from the card read and the amount.
        String codigo;
        String mensagem;
        if (!luhn(cartao.pan)) {
            codigo = "14";
            mensagem = "CARTAO INVALIDO";
        } else if (cartao.vencido()) {
            codigo = "54";
            mensagem = "CARTAO VENCIDO";
        } else if (cartao.negadaPeloCartao) {
            codigo = "";
            mensagem = "NEGADA PELO CARTAO";
        } else if (tipo == TransactionType.CARTAO_DEBITO && !cartao.pinBlock.matches("[0-9A-Fa-f]{16}")) {
            codigo = "55";
            mensagem = "SENHA INVALIDA";
        } else {
            codigo = "00";
            mensagem = "";
        }
        if (!codigo.equals("00")) {
            fechaPinpad(pinpad, cartao.chip, "NEGADA");
            return falha(NEGADA, codigo, mensagem);
        }
        if (cartao.chip) {
            // FNC: the host answered (0) and approved (issuer type 0, response "00", no issuer data or scripts).
            byte[] saida = new byte[4096];
            cdtefMobile.setPinpadCommand("FNC");
            res = comando("FNC", pinpad.finishChip("0000" + "000" + "000", "0049F269F27", saida));
            if (res != OK || saida[0] != '0') {
                fechaPinpad(pinpad, true, "NEGADA");
                return res != OK ? falhaPinpad(res) : falha(NEGADA, "", "NEGADA PELO CARTAO");
            }
        }
        fechaPinpad(pinpad, cartao.chip, "APROVADA");

        JSONObject tx = new JSONObject();
        try {
            String nsu = proximoNsu();
            String data = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date());
            Bandeira bandeira = Bandeira.de(cartao.pan);
            tx.put("tipo", tipo.name())
                    .put("nsu", nsu)
                    .put("valor", centavos)
                    .put("cartao", mascara(cartao.pan))
                    .put("validade", cartao.validade.length() >= 4 ? cartao.validade.substring(2, 4) + cartao.validade.substring(0, 2) : "")
                    .put("portador", cartao.nome)
                    .put("bandeira", bandeira.name())
                    .put("codigoBandeira", bandeira.codigo)
                    .put("sefaz", bandeira.sefaz)
                    .put("autorizacao", autorizacao(nsu, cartao.pan, centavos))
                    .put("data", data)
                    .put("parcelas", numParcelas)
                    .put("financiamento", financiamento)
                    .put("cupom", cupom)
                    .put("comSenha", !cartao.pinBlock.isEmpty());
        } catch (JSONException e) {
            return falha(TRANSACAO_INVALIDA, "", e.getMessage());
        }
        return aprova(tx);
    }

    /** OPN was done: GCR (loading the tables when the pinpad has others), GOC for a chip card, GPN for debit. */
    private int leCartao(PinpadProtocol pinpad, TransactionType tipo, long centavos, Cartao cartao) {
        Date agora = new Date();
        // The server's working key for this sale's PIN (sent enciphered in a shipped product).
        byte[] chave = new byte[16];
        new SecureRandom().nextBytes(chave);
        String chaveTrabalho = hex(chave);
        String tipoAplicacao = tipo == TransactionType.CARTAO_DEBITO ? "02" : tipo == TransactionType.CARTAO_CREDITO ? "01" : "99";
        // GCR input: acquirer (00 = all), application type, amount, date, time, table version, no AID list, contactless on.
        String entrada = "00" + tipoAplicacao + String.format(Locale.ROOT, "%012d", centavos)
                + new SimpleDateFormat("yyMMddHHmmss", Locale.ROOT).format(agora) + versaoTabelas() + "00" + "1";
        byte[] saida = new byte[4096];
        cdtefMobile.setPinpadCommand("GCR");
        int res = comando("GCR", pinpad.getCard(entrada, saida));
        if (res == PP_TABEXP) {
            res = carregaTabelas(pinpad, false);
            if (res != OK) {
                return res;
            }
            saida = new byte[4096];
            cdtefMobile.setPinpadCommand("GCR");
            res = comando("GCR", pinpad.getCard(entrada, saida));
        }
        if (res == OK && cdtefMobile.operacaoCancelada() == 1) {
            // A pinpad whose card reading was cancelled (its application menu) may answer 0 without a card.
            res = PP_CANCEL;
        }
        if (res != OK) {
            return res;
        }
        cartao.le(texto(saida));
        if (cartao.chip) {
            // GOC input: amount, cashback, not on the exception list, online required, reserved,
            // PIN under the working key (method 1: master/working key 3DES, key 01), risk management
            // off, floor limit 0, no target or threshold, no acquirer data. Tags asked: 9F26 9F27
            // 9F10 9F37 (8 bytes).
            String goc = String.format(Locale.ROOT, "%012d", centavos) + "000000000000" + "0" + "1" + "0" + "1" + "01"
                    + chaveTrabalho + "0" + "00000000" + "00" + "00000000" + "00" + "000";
            saida = new byte[4096];
            cdtefMobile.setPinpadCommand("GOC");
            res = comando("GOC", pinpad.goOnChip(goc, "0089F269F279F109F37", "000", saida));
            if (res != OK) {
                return res;
            }
            String resposta = texto(saida);
            // GOC output: decision (0 offline approved, 1 offline declined, 2 online), signature,
            // offline PIN, offline PIN errors, offline PIN blocked, online PIN captured, PIN block
            // H16, KSN H20, EMV data...
            cartao.negadaPeloCartao = resposta.startsWith("1");
            if (resposta.length() >= 22 && resposta.charAt(5) == '1') {
                cartao.pinBlock = resposta.substring(6, 22);
            }
        }
        if (tipo == TransactionType.CARTAO_DEBITO && cartao.pinBlock.isEmpty()) {
            // GPN input: method 1 (master/working key 3DES, key 01), the PAN, one entry of 4 to 12 digits, message.
            String gpn = "1" + "01" + chaveTrabalho + String.format(Locale.ROOT, "%02d%-19s", cartao.pan.length(), cartao.pan)
                    + "1" + "04" + "12" + String.format("%-32s", "SENHA:");
            saida = new byte[4096];
            cdtefMobile.setPinpadCommand("GPN");
            res = comando("GPN", pinpad.getPin(gpn, saida, new byte[20]));
            if (res != OK) {
                return res;
            }
            String resposta = texto(saida);
            cartao.pinBlock = resposta.length() >= 16 ? resposta.substring(0, 16) : resposta;
        }
        return OK;
    }

    private void fechaPinpad(PinpadProtocol pinpad, boolean chip, String mensagem) {
        cdtefMobile.setPinpadCommand("RMC");
        pinpad.removeCard(String.format("%-32s", mensagem + (chip ? " RETIRE O CARTAO" : "")));
        cdtefMobile.setPinpadCommand("CLO");
        pinpad.close(String.format("%-32s", mensagem));
    }

    // ---- cancel and reprint ----

    private int cancelamento(String valor, String control) {
        JSONObject original = transacao(control);
        if (original == null || original.has("origem")) {
            return falha(NAO_ENCONTRADA, "", "TRANSACAO NAO ENCONTRADA");
        }
        if (!original.optString("estado").equals(CONFIRMADA)) {
            return falha(DADOS_INVALIDOS, "", original.optString("estado").equals(CANCELADO)
                    ? "TRANSACAO JA CANCELADA" : "TRANSACAO NAO CONFIRMADA");
        }
        if (valor != null && !valor.isEmpty() && !valor.equals(String.valueOf(original.optLong("valor")))) {
            return falha(DADOS_INVALIDOS, "", "VALOR NAO CONFERE");
        }
        String dataOrigem = getParameter(P_DATA_TRANS_ORIGEM);
        if (!dataOrigem.isEmpty() && !original.optString("data").startsWith(dataOrigem)) {
            return falha(DADOS_INVALIDOS, "", "DATA NAO CONFERE");
        }
        if (cdtefMobile.solicitaConfirmacao("CONFIRMA CANCELAMENTO NSU " + original.optString("nsu") + "?") != 1) {
            return falha(CANCELADA, "", "OPERACAO CANCELADA");
        }
        desfazPendente();
        try {
            String nsu = proximoNsu();
            JSONObject tx = new JSONObject(original.toString())
                    .put("nsu", nsu)
                    .put("origem", original.optString("nsu"))
                    .put("autorizacao", autorizacao(nsu, original.optString("cartao"), original.optLong("valor")))
                    .put("data", new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date()))
                    .put("comSenha", false);
            return aprova(tx);
        } catch (JSONException e) {
            return falha(TRANSACAO_INVALIDA, "", e.getMessage());
        }
    }

    /** Reprints the transaction with the control number's NSU ("000000" = the last one). */
    private int reimpressao(String control) {
        JSONObject tx = control == null || control.matches("0*") ? transacao(servidor.getString("ultima", "")) : transacao(control);
        if (tx == null) {
            return falha(NAO_ENCONTRADA, "", "TRANSACAO NAO ENCONTRADA");
        }
        comprovantes(tx, "REIMPRESSAO");
        parameters.put(P_NSU, tx.optString("nsu"));
        return OK;
    }

    // ---- server records ----

    /** Stores the approved transaction as pending and answers it under the P_ numbers. */
    private int aprova(JSONObject tx) {
        String nsu = tx.optString("nsu");
        try {
            tx.put("estado", PENDENTE);
        } catch (JSONException e) {
            return falha(TRANSACAO_INVALIDA, "", e.getMessage());
        }
        servidor.edit().putString("tx." + nsu, tx.toString()).putString("pendente", nsu)
                .putString("ultima", nsu).commit();

        parameters.put(P_CODIGO_RESPOSTA, "00");
        parameters.put(P_NSU, nsu);
        parameters.put(P_NUMERO_AUTORIZACAO, tx.optString("autorizacao"));
        parameters.put(P_NUMERO_DOC_REDE_AUTORIZADORA, tx.optString("data").substring(2, 8) + nsu);
        parameters.put(P_NUMERO_REDE_AUTORIZADORA, "001");
        parameters.put(P_NOME_REDE, "REDE DTEF");
        parameters.put(P_CODIGO_BANDEIRA, tx.optString("codigoBandeira"));
        parameters.put(P_NOME_BANDEIRA, tx.optString("bandeira"));
        parameters.put(P_CODIGO_BANDEIRA_SEFAZ, tx.optString("sefaz"));
        parameters.put(P_NUMERO_CARTAO, tx.optString("cartao"));
        parameters.put(P_VALIDADE_CARTAO, tx.optString("validade"));
        parameters.put(P_NOME_PORTADOR, tx.optString("portador"));
        parameters.put(P_TIPO_PARCELAMENTO, tx.optString("financiamento"));
        parameters.put(P_NUMERO_PARCELAS, tx.optString("parcelas"));
        parameters.put(P_DATA_TRANSACAO, tx.optString("data"));
        comprovantes(tx, "");
        return OK;
    }

    private JSONObject transacao(String nsu) {
        if (nsu == null || !nsu.matches("\\d+")) {
            return null;
        }
        String json = servidor.getString("tx." + String.format(Locale.ROOT, "%06d", Integer.parseInt(nsu)), null);
        try {
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Confirms or undoes the pending transaction with that NSU. */
    private int encerra(String nsu, String estado) {
        JSONObject tx = transacao(nsu);
        if (tx == null || !tx.optString("estado").equals(PENDENTE)) {
            return falha(NAO_ENCONTRADA, "", "TRANSACAO PENDENTE NAO ENCONTRADA");
        }
        try {
            tx.put("estado", estado);
            SharedPreferences.Editor editor = servidor.edit().putString("tx." + tx.optString("nsu"), tx.toString());
            if (tx.optString("nsu").equals(servidor.getString("pendente", ""))) {
                editor.putString("pendente", "");
            }
            JSONObject original = transacao(tx.optString("origem", ""));
            if (original != null && estado.equals(CONFIRMADA)) {
                editor.putString("tx." + original.optString("nsu"), original.put("estado", CANCELADO).toString());
            }
            editor.commit();
        } catch (JSONException e) {
            return falha(TRANSACAO_INVALIDA, "", e.getMessage());
        }
        return OK;
    }

    /** A new transaction undoes the one left pending (neither confirmed nor undone). */
    private void desfazPendente() {
        String pendente = servidor.getString("pendente", "");
        if (!pendente.isEmpty()) {
            encerra(pendente, DESFEITA);
        }
    }

    private String proximoNsu() {
        int nsu = servidor.getInt("nsu", 0) % 999999 + 1;
        servidor.edit().putInt("nsu", nsu).commit();
        return String.format(Locale.ROOT, "%06d", nsu);
    }

    /**
     * The authorization code is worked out here from a hash of the NSU, PAN and amount, whereas in
     * a real card network the issuer sends it back with its approval. The same three inputs
     * therefore always give the same six-digit code.
     */
    private static String autorizacao(String nsu, String pan, long centavos) {
        return String.format(Locale.ROOT, "%06d", Math.abs((nsu + pan + centavos).hashCode()) % 1000000);
    }

    // ---- receipts ----

    private void comprovantes(JSONObject tx, String cabecalho) {
        CConfig config = new CConfig(context);
        String data = tx.optString("data");
        // A cancellation keeps the sale's data and type, and names it as its origin.
        boolean cancelamento = tx.has("origem");
        String topo = cabecalho.isEmpty() ? "" : cabecalho + "\n";
        StringBuilder corpo = new StringBuilder("REDE DTEF\n");
        corpo
                .append(cancelamento ? "CANCELAMENTO " : "").append(nomeTipo(tx.optString("tipo"))).append(' ')
                .append(tx.optString("bandeira")).append('\n')
                .append("CARTAO: ").append(tx.optString("cartao")).append('\n')
                .append("EST: ").append(config.getString("NUMESTAB", "")).append(" LOJA: ").append(config.getString("NUMLOJA", ""))
                .append(" PDV: ").append(config.getString("NUMPDV", "")).append('\n')
                .append("DATA: ").append(data, 6, 8).append('/').append(data, 4, 6).append('/').append(data, 0, 4)
                .append(" HORA: ").append(data, 8, 10).append(':').append(data, 10, 12).append(':').append(data, 12, 14).append('\n')
                .append("NSU: ").append(tx.optString("nsu")).append(" AUT: ").append(tx.optString("autorizacao")).append('\n');
        if (cancelamento) {
            corpo.append("NSU ORIGINAL: ").append(tx.optString("origem")).append('\n');
        }
        if (tx.optInt("parcelas", 1) > 1) {
            corpo.append("PARCELAS: ").append(tx.optInt("parcelas")).append('\n');
        }
        corpo.append("VALOR: ").append(valor(tx.optLong("valor"))).append('\n');

        String cliente = topo + "VIA CLIENTE\n" + corpo;
        String estabelecimento = topo + "VIA ESTABELECIMENTO\n" + corpo + (tx.optBoolean("comSenha")
                ? "TRANSACAO AUTORIZADA COM SENHA\n" : tx.optString("portador") + "\n");
        parameters.put(P_CUPOM_VIA1, cliente);
        parameters.put(P_CUPOM_VIA2, estabelecimento);
        parameters.put(P_CUPOM_TEF, estabelecimento + "\n" + cliente);
        parameters.put(P_CUPOM_REDUZIDO, (cancelamento ? "CANC " : "") + tx.optString("bandeira") + " " + tx.optString("cartao")
                + " NSU:" + tx.optString("nsu") + " AUT:" + tx.optString("autorizacao") + " " + valor(tx.optLong("valor")));
    }

    private static String nomeTipo(String tipo) {
        switch (tipo) {
            case "CARTAO_DEBITO":
                return "DEBITO";
            case "CARTAO_CREDITO":
                return "CREDITO";
            case "PRE_AUTORIZACAO":
                return "PRE-AUTORIZACAO";
            case "CARTAO_FROTA":
                return "FROTA";
            default:
                return tipo.replace('_', ' ');
        }
    }

    private static String valor(long centavos) {
        return String.format(Locale.ROOT, "R$ %d,%02d", centavos / 100, centavos % 100);
    }

    // ---- pinpad ----

    /**
     * The one place the engine picks its pinpad: the smart POS's own (CDTEFMobile.getSmartPinpad),
     * else a serial one over USB or Bluetooth (CDTEFMobileSerialPinpad).
     */
    private PinpadProtocol pinpad() {
        PinpadProtocol smart = cdtefMobile.getSmartPinpad();
        return smart != null ? smart : CDTEFMobileSerialPinpad.of(cdtefMobile);
    }

    private int comando(String comando, int res) {
        LOGGER.debug(comando + " -> " + res);
        return res;
    }

    /**
     * TLI/TLR/TLE of the server's tables: on a reset always, else when the pinpad's timestamp (GTS)
     * differs from theirs.
     */
    private int carregaTabelas(PinpadProtocol pinpad, boolean reset) {
        byte[] saida = new byte[64];
        cdtefMobile.setPinpadCommand("GTS");
        int res = comando("GTS", pinpad.getTimeStamp("00", saida));
        if (!reset && res == OK && texto(saida).trim().equals(versaoTabelas())) {
            return OK;
        }
        cdtefMobile.mensagem("ATUALIZANDO TABELAS");
        cdtefMobile.setPinpadCommand("TLI");
        res = comando("TLI", pinpad.tableLoadInit("00" + versaoTabelas()));
        for (int i = 0; res == OK && i < AIDS.length; i++) {
            String registro = registroAid(i);
            cdtefMobile.setPinpadCommand("TLR");
            res = comando("TLR", pinpad.tableLoadRec("01" + String.format(Locale.ROOT, "%03d", registro.length() + 3) + registro));
        }
        if (res == OK) {
            cdtefMobile.setPinpadCommand("TLE");
            res = comando("TLE", pinpad.tableLoadEnd());
        }
        return res;
    }

    /**
     * ABECS AID record (type 1): acquirer, record index, AID length and AID, application type, label,
     * then the terminal's parameters for it: ICC standard, application versions, country 076,
     * currency 986 (2 decimals), merchant, MCC, terminal id, capabilities, additional capabilities,
     * terminal type, action codes (denial, online, default), floor limit 0, TCC, contactless (zero
     * amount, mode, limits, version), reserved, default TDOL and DDOL, response codes.
     */
    private static String registroAid(int i) {
        String aid = AIDS[i][0];
        return "1" + "01" + String.format(Locale.ROOT, "%02d", i + 1) + String.format(Locale.ROOT, "%02d", aid.length() / 2)
                + String.format("%-32s", aid).replace(' ', '0') + AIDS[i][1] + String.format("%-16s", AIDS[i][2])
                + "03" + "008C008C008C" + "076" + "986" + "2" + String.format("%-15s", "DTEF") + "5999" + "DTEF0001"
                + "E0F0C8" + "F000F0A001" + "22" + "0000000000" + "FC50BCF800" + "FC50BCA000" + "00000000" + "R" + "0" + "1"
                + "00000000" + "00000000" + "00000000" + "008C" + " " + "0".repeat(80) + "Y1Z1Y3Z3";
    }

    /** The tables' version: changes whenever the server's tables do. */
    private static String versaoTabelas() {
        StringBuilder tabelas = new StringBuilder();
        for (int i = 0; i < AIDS.length; i++) {
            tabelas.append(registroAid(i));
        }
        return String.format(Locale.ROOT, "%010d", Math.abs((long) tabelas.toString().hashCode()) % 10000000000L);
    }

    private int falhaPinpad(int res) {
        if (res == PP_CANCEL) {
            return falha(CANCELADA, "", "OPERACAO CANCELADA");
        }
        return falha(ERRO_PINPAD, "", String.format(Locale.ROOT, "ERRO NO PINPAD (%d)", res));
    }

    // ---- common ----

    /**
     * A failure: its message in P_MENSAGEM_ERRO (and the server's code in P_CODIGO_RESPOSTA when
     * it answered), shown and held a moment when DELAY_MENSAGEM_ERRO is "1".
     */
    private int falha(int res, String codigo, String mensagem) {
        parameters.put(P_CODIGO_RESPOSTA, codigo);
        parameters.put(P_MENSAGEM_ERRO, mensagem);
        if ("1".equals(cdtefMobile.getParameter(ParameterType.DELAY_MENSAGEM_ERRO))) {
            cdtefMobile.mensagem(mensagem);
            cdtefMobile.Sleep(DELAY_MENSAGEM_ERRO_MS);
        }
        return res;
    }

    private static TransactionType tipo(int value) {
        for (TransactionType type : TransactionType.values()) {
            if (type.getValue() == value) {
                return type;
            }
        }
        return null;
    }

    private static String texto(byte[] saida) {
        int fim = 0;
        while (fim < saida.length && saida[fim] != 0) {
            fim++;
        }
        return new String(saida, 0, fim);
    }

    private static String hex(byte[] dados) {
        StringBuilder hex = new StringBuilder();
        for (byte b : dados) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static String mascara(String pan) {
        if (pan.length() < 10) {
            return pan;
        }
        StringBuilder mascarado = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) {
            mascarado.append('*');
        }
        return mascarado.append(pan.substring(pan.length() - 4)).toString();
    }

    private static boolean luhn(String pan) {
        if (!pan.matches("\\d{12,19}")) {
            return false;
        }
        int soma = 0;
        for (int i = 0; i < pan.length(); i++) {
            int digito = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digito = digito * 2 > 9 ? digito * 2 - 9 : digito * 2;
            }
            soma += digito;
        }
        return soma % 10 == 0;
    }

    /** 0 (or none) = à vista, 1 = by the card issuer, 2 = by the store, 3 = post-dated. */
    private static String financiamento(String tipo) {
        switch (tipo) {
            case "1":
                return "PC";
            case "2":
                return "PS";
            case "3":
                return "PD";
            default:
                return "AV";
        }
    }

    /** What GCR read (ABECS output layout). */
    private static final class Cartao {
        String tipo = "";
        boolean chip;
        String pan = "";
        String validade = "";
        String nome = "";
        String pinBlock = "";
        boolean negadaPeloCartao;

        /**
         * GCR output: card type (2), chip status (1), application type (2), acquirer (2), record (2),
         * track 1 (2+76), track 2 (2+37), track 3 (3+104), PAN (2+19), PAN sequence (2), label (16),
         * service code (3), cardholder name (26), expiry YYMMDD (6).
         */
        void le(String gcr) {
            tipo = campo(gcr, 0, 2);
            chip = CARTAO_CHIP.equals(tipo);
            String trilha2 = campo(gcr, 89, 89 + numero(campo(gcr, 87, 89)));
            int tamanhoPan = numero(campo(gcr, 233, 235));
            pan = campo(gcr, 235, 235 + tamanhoPan);
            nome = campo(gcr, 275, 301).trim();
            validade = campo(gcr, 301, 305);
            int separador = trilha2.indexOf('=');
            if (pan.isEmpty() && separador > 0) {
                pan = trilha2.substring(0, separador);
            }
            if (validade.trim().isEmpty() && separador > 0 && trilha2.length() >= separador + 5) {
                validade = trilha2.substring(separador + 1, separador + 5);
            }
        }

        boolean vencido() {
            if (!validade.matches("\\d{4}")) {
                return true;
            }
            return validade.compareTo(new SimpleDateFormat("yyMM", Locale.ROOT).format(new Date())) < 0;
        }

        private static String campo(String texto, int inicio, int fim) {
            if (inicio >= texto.length()) {
                return "";
            }
            return texto.substring(inicio, Math.min(fim, texto.length()));
        }

        private static int numero(String texto) {
            return texto.trim().matches("\\d+") ? Integer.parseInt(texto.trim()) : 0;
        }
    }

    /** Card brand from the PAN's prefix: its code and its code in the fiscal (SEFAZ) tables. */
    private enum Bandeira {
        VISA("00001", "01"), MASTERCARD("00002", "02"), AMEX("00003", "03"), ELO("00004", "06"),
        HIPERCARD("00005", "07"), DINERS("00006", "05"), OUTROS("00099", "99");

        final String codigo;
        final String sefaz;

        Bandeira(String codigo, String sefaz) {
            this.codigo = codigo;
            this.sefaz = sefaz;
        }

        static Bandeira de(String pan) {
            if (pan.matches("(4011|4312|4389|4514|4576|5041|5066|5067|509|6277|6362|6363|650|6516|6550).*")) {
                return ELO;
            }
            if (pan.matches("(606282|3841).*")) {
                return HIPERCARD;
            }
            if (pan.startsWith("4")) {
                return VISA;
            }
            if (pan.matches("(5[1-5]|2[2-7]).*")) {
                return MASTERCARD;
            }
            if (pan.matches("3[47].*")) {
                return AMEX;
            }
            if (pan.matches("3(0[0-5]|[68]).*")) {
                return DINERS;
            }
            return OUTROS;
        }
    }
}
