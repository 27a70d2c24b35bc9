package br.com.softwareexpress.sitef.android;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the SiTef client library (CliSiTef) and the SiTef server it talks to (neither is
 * served). A transaction is started, then run step by step: each {@link #continueTransaction}
 * answers {@link #CONTINUE} with one step (a message, a yes/no question, a data request or a result
 * field) or ends with 0 or an error code. Card sales (functions 2, 3, 5, 7) take their amount in
 * cents, and the server side numbers them from one NSU sequence; the last one stays pending until
 * {@link #finishTransaction} confirms or undoes it. Function 789 answers the pinpad's information.
 */
public class CliSiTef {

    public static final int CONTINUE = 10000;

    /** Step commands. */
    public static final int CMD_RESULT = 0;
    public static final int CMD_MESSAGE = 1;
    /** Answer "0" for yes, anything else for no. */
    public static final int CMD_CONFIRM = 20;
    /** Answer with the data the step's text asks for. */
    public static final int CMD_GET_DATA = 30;

    /** Field ids of result and data steps. */
    public static final int FIELD_DATE_TIME = 105;
    public static final int FIELD_RECEIPT_CUSTOMER = 121;
    public static final int FIELD_RECEIPT_MERCHANT = 122;
    public static final int FIELD_CARD_TYPE = 132;
    public static final int FIELD_NSU = 133;
    public static final int FIELD_AUTHORIZATION = 135;
    public static final int FIELD_AMOUNT = 146;
    public static final int FIELD_PINPAD_INFO = 2999;

    private static final Object SERVER = new Object();
    private static int lastNsu;

    /** Internal steps: check the amount, authorize on the server. */
    private static final int CHECK_AMOUNT = -100;
    private static final int AUTHORIZE = -101;

    private String store;
    private String terminal;
    private String pinpad = "";
    private boolean configured;

    private final Deque<Object[]> steps = new ArrayDeque<>();
    private boolean running;
    private int command = -1;
    private int fieldId;
    private String buffer = "";

    private int function;
    private String amount;
    private BigDecimal value;
    private String invoice;
    private String date;
    private String time;
    private String pending;

    public CliSiTef(Context context) {
    }

    /**
     * @param host   "address:port" of the SiTef server.
     * @param params "[key=value;...]", PinPad=id of the pinpad to use.
     * @return 0, 1 bad address, 2 bad store (8 digits), 3 bad terminal (8 letters or digits).
     */
    public int configure(String host, String store, String terminal, String params) {
        configured = false;
        if (host == null || !host.matches(".+:\\d+")) {
            return 1;
        }
        if (store == null || !store.matches("\\d{8}")) {
            return 2;
        }
        if (terminal == null || !terminal.matches("[A-Za-z0-9]{8}")) {
            return 3;
        }
        this.store = store;
        this.terminal = terminal;
        for (String param : params.replaceAll("^\\[|]$", "").split(";")) {
            if (param.startsWith("PinPad=")) {
                pinpad = param.substring("PinPad=".length());
            }
        }
        configured = true;
        return 0;
    }

    /**
     * @param data a sale's amount in cents (empty asks for it); unused by function 789.
     * @return CONTINUE, -1 not configured, -3 unknown function.
     */
    public int startTransaction(int function, String data, String invoice, String date, String time,
                                String params) {
        steps.clear();
        running = false;
        if (!configured) {
            return fail(-1, "Modulo nao configurado");
        }
        this.function = function;
        this.amount = data == null ? "" : data;
        this.invoice = invoice;
        this.date = date;
        this.time = time;
        if (function == 789) {
            step(CMD_MESSAGE, 0, "Consultando pinpad");
            step(CMD_RESULT, FIELD_PINPAD_INFO, "PINPAD " + (pinpad.isEmpty() ? "INTERNO" : pinpad));
        } else if (cardType() != null) {
            step(CMD_MESSAGE, 0, "Insira ou passe o cartao");
            if (this.amount.isEmpty()) {
                step(CMD_GET_DATA, FIELD_AMOUNT, "Forneca o valor");
            }
            step(CHECK_AMOUNT, 0, null);
        } else {
            return fail(-3, "Modalidade invalida");
        }
        running = true;
        return CONTINUE;
    }

    /**
     * @param data the answer to the step just given (ignored after messages and results).
     * @return CONTINUE with the next step, 0 at the end, -2 when the operator said no, -20 bad
     * amount, -12 when no transaction runs.
     */
    public int continueTransaction(String data) {
        if (!running) {
            return fail(-12, "Nenhuma transacao em andamento");
        }
        if (command == CMD_GET_DATA && fieldId == FIELD_AMOUNT) {
            amount = data == null ? "" : data;
        }
        if (command == CMD_CONFIRM && !"0".equals(data)) {
            return abortTransaction();
        }
        while (!steps.isEmpty()) {
            Object[] next = steps.poll();
            command = (Integer) next[0];
            fieldId = (Integer) next[1];
            buffer = (String) next[2];
            if (command == CHECK_AMOUNT) {
                if (!checkAmount()) {
                    return fail(-20, "Valor invalido: " + amount);
                }
            } else if (command == AUTHORIZE) {
                authorize();
            } else {
                return CONTINUE;
            }
        }
        running = false;
        command = -1;
        return 0;
    }

    /** Ends the running transaction as the operator asked: -2. */
    public int abortTransaction() {
        return fail(-2, "Operacao cancelada pelo operador");
    }

    /**
     * Confirms (confirm true) or undoes the pending sale with this NSU (null: the pending one).
     *
     * @return 0, -13 when no such sale is pending.
     */
    public int finishTransaction(boolean confirm, String nsu) {
        synchronized (SERVER) {
            if (pending == null || nsu != null && !number(nsu).equals(number(pending))) {
                return fail(-13, "Transacao " + nsu + " nao pendente");
            }
            buffer = "Transacao " + pending + (confirm ? " confirmada" : " desfeita");
            pending = null;
            return 0;
        }
    }

    public int getCommand() {
        return command;
    }

    public int getFieldId() {
        return fieldId;
    }

    /** The text of the step, or the reason of the last error. */
    public String getBuffer() {
        return buffer;
    }

    /** The amount (cents) must be above zero; then the operator confirms it, the server authorizes. */
    private boolean checkAmount() {
        if (!amount.matches("\\d{1,12}") || Long.parseLong(amount) == 0) {
            return false;
        }
        value = new BigDecimal(amount).movePointLeft(2);
        step(CMD_CONFIRM, 0, "Confirma o valor R$ " + reais() + "?");
        if (function == 2) {
            step(CMD_MESSAGE, 0, "Digite a senha no pinpad");
        }
        step(AUTHORIZE, 0, null);
        return true;
    }

    /** The server: numbers the sale, keeps it pending and sends its result fields. */
    private void authorize() {
        String nsu;
        synchronized (SERVER) {
            nsu = String.format("%06d", ++lastNsu);
            pending = nsu;
        }
        String authorization = String.format("%06d",
                (Integer.parseInt(nsu) * 7919L + value.movePointRight(2).longValue()) % 1000000);
        String receipt = cardType() + "\nLOJA " + store + " TERMINAL " + terminal
                + "\n" + date + " " + time + " CUPOM " + invoice
                + "\nVALOR R$ " + reais() + "\nNSU " + nsu + " AUT " + authorization + "\n";
        step(CMD_RESULT, FIELD_DATE_TIME, date + time);
        step(CMD_RESULT, FIELD_NSU, nsu);
        step(CMD_RESULT, FIELD_AUTHORIZATION, authorization);
        step(CMD_RESULT, FIELD_CARD_TYPE, cardType());
        step(CMD_RESULT, FIELD_RECEIPT_CUSTOMER, "VIA CLIENTE\n" + receipt);
        step(CMD_RESULT, FIELD_RECEIPT_MERCHANT, "VIA ESTABELECIMENTO\n" + receipt);
    }

    private static String number(String nsu) {
        return nsu.replaceFirst("^0+(?=.)", "");
    }

    private String reais() {
        return value.toPlainString().replace('.', ',');
    }

    private String cardType() {
        switch (function) {
            case 2:
                return "DEBITO";
            case 3:
                return "CREDITO";
            case 5:
                return "VOUCHER";
            case 7:
                return "FROTA";
            default:
                return null;
        }
    }

    private void step(int command, int fieldId, String text) {
        steps.add(new Object[]{command, fieldId, text});
    }

    private int fail(int code, String reason) {
        steps.clear();
        running = false;
        command = -1;
        buffer = reason;
        return code;
    }
}
