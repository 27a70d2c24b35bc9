/*
 * Exercises MobileSDK under Robolectric, from store query and registration through debit and
 * credit sales on simulated Gertec cards. It then covers confirm, undo, finalize, cancel, reprint,
 * special transactions, delayed error messages and resume. setUp creates the activity, a recording
 * Ui whose PIN keypad is made of plain buttons bound to that activity, and then the SDK. run and
 * special turn the asynchronous callback into a blocking call by waiting up to 30 seconds on a
 * latch. sale also makes the device report as a Gertec GPOS700 and presents a card before running.
 * Ui is where test and SDK meet: queued answers feed input prompts in order, while messages,
 * inputs and confirm let tests watch and steer the dialogue.
 */
package com.belrelia.dtefmobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import br.com.gertec.ppcomp.SimulatedCard;

import com.belrelia.dtefmobile.CKeyMapButtons;
import com.belrelia.dtefmobile.config.CConfig;
import com.belrelia.dtefmobile.model.Info;
import com.belrelia.dtefmobile.model.ParameterType;
import com.belrelia.dtefmobile.model.TransactionType;
import com.belrelia.mobile.logger.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MobileSDKTest {

    /**
     * A 14-digit CNPJ used both to query the store and, with two extra digits, to register it.
     */
    private static final String CNPJ = "12345678000195";

    private Activity activity;
    private Ui ui;
    private MobileSDK sdk;

    /** The app's UICallback: records what it was shown, answers from its settings. */
    static class Ui extends TestUICallback {
        /**
         * Copy-on-write lists let the test thread read what the callbacks recorded without
         * locking.
         */
        final List<String> messages = new CopyOnWriteArrayList<>();
        final List<InputModel<String>> inputs = new CopyOnWriteArrayList<>();
        /**
         * Handed out by onInput in queue order; once empty, poll returns null and the SDK gets no
         * input.
         */
        final Queue<String> answers = new ConcurrentLinkedQueue<>();
        /**
         * Volatile so a change made on the test thread is seen by the thread that calls
         * onConfirmation.
         */
        volatile boolean confirm = true;
        CKeyMapButtons keypad;

        public void onMessage(String message) {
            messages.add(message);
        }

        public boolean onConfirmation(String message) {
            messages.add(message);
            return confirm;
        }

        /**
         * Always picks the last option; for an empty list this is -1, the base class's answer of
         * no choice.
         */
        public int onSelectOption(String title, List<String> options) {
            return options.size() - 1;
        }

        public String onInput(InputModel<String> model) {
            // Each prompt is recorded before it is answered, so inputs keeps the order of the
            // prompts even when no answer is queued.
            inputs.add(model);
            return answers.poll();
        }

        public CKeyMapButtons onPinKeypad() {
            // The plain-button keypad built in setUp, returned for every PIN entry.
            return keypad;
        }
    }

    @Before
    public void setUp() {
        Log.init();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ui = new Ui();
        ui.keypad = TestUICallback.keypad(activity);
        // The keypad is tied to the same activity the SDK is started with.
        ui.keypad.activity = activity;
        sdk = MobileSDK.init(activity, ui);
    }

    private void gertec() {
        // Build reports a Gertec GPOS700; the Bluetooth test skips this and reaches the external
        // pinpad settings instead.
        ShadowBuild.setManufacturer("GERTEC");
        ShadowBuild.setModel("GPOS700");
    }

    private TransactionResult sale(TransactionBuilder builder, SimulatedCard card) throws InterruptedException {
        gertec();
        // The card is presented before the transaction starts, so it is already there when the
        // reader looks for it.
        card.presentTo(activity);
        return run(builder);
    }

    private Transaction nsu(String nsu) {
        return new TransactionBuilder(TransactionType.CARTAO_CREDITO).setParameter(ParameterType.NSU, nsu).build();
    }

    private TransactionResult run(TransactionBuilder builder) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array carries the result out of the lambda.
        TransactionResult[] result = new TransactionResult[1];
        sdk.executeTransaction(builder.build(), (success, r) -> {
            // Runs on the callback's thread and checks that the success flag matches a result code
            // of 0.
            assertEquals(success, r.getResultCode() == 0);
            result[0] = r;
            done.countDown();
        });
        // Fails the test if no callback arrives within 30 seconds.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return result[0];
    }

    private static String p(TransactionResult r, ParameterType type) {
        return r.getParameter(type);
    }

    private TransactionResult register(String cnpj, String company, String store, String pos) throws InterruptedException {
        // All four registration fields are passed as given; the provider trims them as the test
        // below shows.
        return run(new TransactionBuilder(TransactionType.CONFIGURA_CADASTRO)
                .setParameter(ParameterType.CNPJ_AUTOMACAO, cnpj)
                .setParameter(ParameterType.ESTABELECIMENTO, company)
                .setParameter(ParameterType.LOJA, store)
                .setParameter(ParameterType.PDV, pos));
    }

    @Test
    public void storeQueryRegistrationAndInfo() throws Exception {
        TransactionBuilder query = new TransactionBuilder(TransactionType.CONSULTA_LOJA_DTEF)
                .setParameter(ParameterType.CNPJ_AUTOMACAO, CNPJ);
        // The same query is run before and after registration, so only the registration turns the
        // result from 20 into 0.
        TransactionResult before = run(query);
        assertEquals(20, before.getResultCode());
        assertEquals("20", p(before, ParameterType.CODIGO_RESPOSTA));
        assertEquals("TERMINAL NAO CADASTRADO", p(before, ParameterType.MENSAGEM_ERRO));

        // The provider cuts the CNPJ to 14 characters and the numbers to 4.
        TransactionResult registered = register(CNPJ + "99", "12345", "3", "7");
        assertEquals(0, registered.getResultCode());
        assertEquals("00", p(registered, ParameterType.CODIGO_RESPOSTA));
        assertEquals("7", p(registered, ParameterType.NUMERO_PDV));

        TransactionResult after = run(query);
        assertEquals(0, after.getResultCode());
        assertEquals("3", p(after, ParameterType.NUMERO_LOJA));

        // getInfo reads the registration back: CNPJ + "99" (16 characters) is stored as the
        // 14-character CNPJ and company "12345" as "1234", while store "3" and point of sale "7"
        // are unchanged.
        Info info = MobileSDK.getInfo(activity);
        assertEquals(CNPJ, info.getIdentifier());
        assertEquals("1234", info.getCompanyCode());
        assertEquals("3", info.getStoreCode());
        assertEquals("7", info.getPointOfSale());
        assertEquals("release", info.getBuildType());
    }

    @Test
    public void bluetoothConnectionFailureEndsTheSaleWith31() throws Exception {
        // Settings written through a CConfig on the SDK's activity are seen by the next sale.
        CConfig config = new CConfig(activity);
        config.putString("PinPadAtivoConfig", "1");
        config.putString("PinPadMAC", "00:11:22:33:44:55");
        TransactionResult r = run(DebitTransactionBuilder.create().setParameter(ParameterType.VALOR_TRANSACAO, "1000"));
        assertEquals(31, r.getResultCode());
        assertEquals("FALHA NA CONEXAO COM PINPAD BLUETOOTH", p(r, ParameterType.MENSAGEM_ERRO));
        // After the failed Bluetooth connection the stored MAC is an empty string.
        assertEquals("", config.getString("PinPadMAC", null));
    }

    @Test
    public void debitSaleOnGertecReadsCardAndPin() throws Exception {
        gertec();
        // An amount of 1050 prints as R$ 10,50, and the PAN 4111111111111111 comes back masked to
        // its first six and last four digits.
        SimulatedCard.magnetic("4111111111111111", "3012").holder("ANA SOUZA").pin("1234").presentTo(activity);
        TransactionResult r = run(DebitTransactionBuilder.create().setParameter(ParameterType.VALOR_TRANSACAO, "1050"));
        assertEquals(0, r.getResultCode());
        assertEquals("00", p(r, ParameterType.CODIGO_RESPOSTA));
        assertTrue(p(r, ParameterType.NSU).matches("\\d{6}"));
        assertTrue(p(r, ParameterType.CODIGO_AUTORIZACAO).matches("\\d{6}"));
        assertEquals("VISA", p(r, ParameterType.NOME_BANDEIRA));
        assertEquals("411111******1111", p(r, ParameterType.NUMERO_CARTAO));
        assertEquals("DEBITO", p(r, ParameterType.TIPO_OPERACAO));
        // The fiscal date is eight digits starting with 20 and the time six digits.
        assertTrue(p(r, ParameterType.DATA_FISCAL).matches("20\\d{6}"));
        assertTrue(p(r, ParameterType.HORA_FISCAL).matches("\\d{6}"));
        String receipt = p(r, ParameterType.COMPROVANTE_ESTABELECIMENTO);
        assertTrue(receipt, receipt.contains("R$ 10,50") && receipt.contains("NSU: " + p(r, ParameterType.NSU))
                && receipt.contains("TRANSACAO AUTORIZADA COM SENHA"));
        assertTrue(ui.messages.contains("INSIRA OU PASSE O CARTAO"));
        // The sale stays pending until confirmed by its NSU, which returns 0 here.
        assertEquals(0, sdk.confirmTransaction(nsu(p(r, ParameterType.NSU))));
    }

    @Test
    public void creditSaleAsksAmountPaymentFormAndInstallmentsThenChipDebitLoadsTables() throws Exception {
        // Queued in prompt order: the amount 25000 for the AMOUNT input, then 3 for the NUMBER
        // input. Any menu gets Ui's last option.
        ui.answers.add("25000");
        ui.answers.add("3");
        TransactionResult credit = sale(new TransactionBuilder(TransactionType.CARTAO_CREDITO),
                SimulatedCard.magnetic("5555555555554444", "3012"));
        assertEquals(0, credit.getResultCode());
        assertEquals(InputModel.Type.AMOUNT, ui.inputs.get(0).getType());
        assertEquals(InputModel.Type.NUMBER, ui.inputs.get(1).getType());
        // With the answers above the result carries financing type "1" and 3 installments, and the
        // customer receipt shows PARCELAS: 3.
        assertEquals("1", p(credit, ParameterType.TIPO_FINANCIAMENTO));
        assertEquals("3", p(credit, ParameterType.NUMERO_PARCELAS));
        assertEquals("MASTERCARD", p(credit, ParameterType.NOME_BANDEIRA));
        assertTrue(p(credit, ParameterType.COMPROVANTE_CLIENTE).contains("PARCELAS: 3"));

        // The credit sale is left unconfirmed; the chip debit that follows shows ATUALIZANDO
        // TABELAS.
        TransactionResult chip = sale(DebitTransactionBuilder.create().setParameter(ParameterType.VALOR_TRANSACAO, "999"),
                SimulatedCard.chip("5555555555554444", "3012").pin("4321"));
        assertEquals(0, chip.getResultCode());
        assertTrue(ui.messages.contains("ATUALIZANDO TABELAS"));
        // The credit sale left pending was undone by the next one.
        assertTrue(sdk.confirmTransaction(nsu(p(credit, ParameterType.NSU))) != 0);
    }

    @Test
    public void refusedAmountAndCancelledPinpad() throws Exception {
        // An amount of "0" ends the sale with 12 and VALOR INVALIDO.
        TransactionResult zero = sale(DebitTransactionBuilder.create().setParameter(ParameterType.VALOR_TRANSACAO, "0"),
                SimulatedCard.magnetic("4111111111111111", "3012"));
        assertEquals(12, zero.getResultCode());
        // No server answer: the code falls back to the result.
        assertEquals("12", p(zero, ParameterType.CODIGO_RESPOSTA));
        assertEquals("VALOR INVALIDO", p(zero, ParameterType.MENSAGEM_ERRO));

        // A PIN of "X" on the card ends the sale with 11 and OPERACAO CANCELADA.
        TransactionResult cancelled = sale(DebitTransactionBuilder.create().setParameter(ParameterType.VALOR_TRANSACAO, "100"),
                SimulatedCard.magnetic("4111111111111111", "3012").pin("X"));
        assertEquals(11, cancelled.getResultCode());
        assertEquals("OPERACAO CANCELADA", p(cancelled, ParameterType.MENSAGEM_ERRO));
    }

    @Test
    public void confirmUndoFinalizeCancelAndReprint() throws Exception {
        // Amount and financing type are preset, so these sales need no queued answers.
        TransactionBuilder credit = new TransactionBuilder(TransactionType.CARTAO_CREDITO)
                .setParameter(ParameterType.VALOR_TRANSACAO, "700").setParameter(ParameterType.TIPO_FINANCIAMENTO, "0");
        String first = p(sale(credit, SimulatedCard.magnetic("4111111111111111", "3012")), ParameterType.NSU);
        assertEquals(0, sdk.confirmTransaction(nsu(first)));
        // A second confirm of the same NSU, or an undo of an NSU no sale returned, gives a
        // non-zero code.
        assertTrue(sdk.confirmTransaction(nsu(first)) != 0);
        assertTrue(sdk.undoTransaction(nsu("999999")) != 0);
        // A non-numeric or absent NSU names no transaction: the call ends with -1.
        assertEquals(-1, sdk.confirmTransaction(nsu("12A")));
        assertEquals(-1, sdk.undoTransaction(nsu(null)));

        // The second sale is undone by its NSU and the third closed by finalize; a second finalize
        // right after gives a non-zero code.
        String second = p(sale(credit, SimulatedCard.magnetic("4111111111111111", "3012")), ParameterType.NSU);
        assertEquals(0, sdk.undoTransaction(nsu(second)));
        sale(credit, SimulatedCard.magnetic("4111111111111111", "3012"));
        assertEquals(0, sdk.finalizeTransaction());
        assertTrue(sdk.finalizeTransaction() != 0);

        // The cancellation names the first sale by NUMERO_CONTROLE. It asks for confirmation with
        // that NSU and prints it as NSU ORIGINAL. It then has an NSU of its own to confirm.
        TransactionResult cancel = run(new TransactionBuilder(TransactionType.CANCELAMENTO)
                .setParameter(ParameterType.NUMERO_CONTROLE, first).setParameter(ParameterType.VALOR_TRANSACAO, "700"));
        assertEquals(0, cancel.getResultCode());
        assertTrue(ui.messages.contains("CONFIRMA CANCELAMENTO NSU " + first + "?"));
        assertTrue(p(cancel, ParameterType.COMPROVANTE).contains("NSU ORIGINAL: " + first));
        assertEquals(0, sdk.confirmTransaction(nsu(p(cancel, ParameterType.NSU))));
        // Cancelling the first sale again, even without an amount, ends with TRANSACAO JA
        // CANCELADA.
        TransactionResult again = run(new TransactionBuilder(TransactionType.CANCELAMENTO)
                .setParameter(ParameterType.NUMERO_CONTROLE, first));
        assertEquals("TRANSACAO JA CANCELADA", p(again, ParameterType.MENSAGEM_ERRO));

        // A reprint by NUMERO_CONTROLE returns the original NSU and a customer receipt starting
        // with REIMPRESSAO.
        TransactionResult reprint = run(new TransactionBuilder(TransactionType.REIMPRESSAO).setParameter(ParameterType.NUMERO_CONTROLE, first));
        assertEquals(first, p(reprint, ParameterType.NSU));
        assertTrue(p(reprint, ParameterType.COMPROVANTE_CLIENTE).startsWith("REIMPRESSAO"));
    }

    @Test
    public void specialTransactionsReadPinpadInfoAndLoadTables() throws Exception {
        gertec();
        TransactionResult info = special(TransactionType.ESPECIAL_COLETA_INFORMACAO_PINPAD);
        assertEquals(0, info.getResultCode());
        // The pinpad information starts with GERTEC, and a successful result carries no
        // MENSAGEM_ERRO.
        assertTrue(p(info, ParameterType.DADOS_SAIDA).startsWith("GERTEC"));
        assertEquals(null, p(info, ParameterType.MENSAGEM_ERRO));
        // A reset loads the tables even when the pinpad has them; a sale then loads none.
        for (int reset = 0; reset < 2; reset++) {
            ui.messages.clear();
            TransactionResult tables = special(TransactionType.RESET_CARGA_TABELAS);
            assertEquals(0, tables.getResultCode());
            assertEquals("00", p(tables, ParameterType.CODIGO_RESPOSTA));
            assertTrue(ui.messages.contains("ATUALIZANDO TABELAS"));
        }
        // Cleared so only the sale's own messages are checked for ATUALIZANDO TABELAS.
        ui.messages.clear();
        TransactionResult chip = sale(DebitTransactionBuilder.create().setParameter(ParameterType.VALOR_TRANSACAO, "999"),
                SimulatedCard.chip("5555555555554444", "3012").pin("4321"));
        assertEquals(0, chip.getResultCode());
        assertFalse(ui.messages.contains("ATUALIZANDO TABELAS"));
    }

    /**
     * Like run, but through executeTransactionEspecial and without checking the success flag.
     */
    private TransactionResult special(TransactionType type) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        TransactionResult[] result = new TransactionResult[1];
        sdk.executeTransactionEspecial(new TransactionBuilder(type).build(), (success, r) -> {
            result[0] = r;
            done.countDown();
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return result[0];
    }

    @Test
    public void errorMessageDelayAndResume() throws Exception {
        // Without the delay flag, a refused amount leaves no VALOR INVALIDO message.
        run(DebitTransactionBuilder.create().setParameter(ParameterType.VALOR_TRANSACAO, "0"));
        assertFalse(ui.messages.contains("VALOR INVALIDO"));
        sdk.setDelayMessageError(true);
        long start = System.currentTimeMillis();
        run(DebitTransactionBuilder.create().setParameter(ParameterType.VALOR_TRANSACAO, "0"));
        // With the flag set, the same refused sale takes at least 1500 ms and shows the message.
        assertTrue(System.currentTimeMillis() - start >= 1500);
        assertTrue(ui.messages.contains("VALOR INVALIDO"));

        CountDownLatch resumed = new CountDownLatch(1);
        // The latch is released only by a successful CARTAO_DEBITO result; any other callback
        // leaves it closed and the 10-second await fails.
        sdk.resumeTransaction(DebitTransactionBuilder.create().build(), (success, r) -> {
            if (success && r.getType() == TransactionType.CARTAO_DEBITO) {
                resumed.countDown();
            }
        });
        assertTrue(resumed.await(10, TimeUnit.SECONDS));
    }
}
