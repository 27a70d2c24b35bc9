/*
 * Runs debit sales and pinpad-information requests through MobileSDK on a simulated Ingenico APOS
 * A8 device service. It also calls CDTEFMobilePinpadIngenico's menu and PIN-entry callbacks
 * directly. setUp sets the Build manufacturer and model, removes any card left inside, loads a
 * main key into slot 1 and only then starts the SDK. The shared ui records messages and menus and
 * answers each menu with choice. It removes the card whenever a message asks for it or reports
 * cancellation, so each sale ends with the reader empty. Tests queue the PIN or its cancellation
 * and insert chip cards before a sale; magnetic cards are swiped from run once the transaction has
 * started.
 */
package com.belrelia.dtefmobile.smartpos.ingenico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrelia.dtefmobile.CDTEFMobile;
import com.belrelia.dtefmobile.model.ParameterType;
import com.belrelia.dtefmobile.model.TransactionType;
import com.belrelia.dtefmobile.sdk.DebitTransactionBuilder;
import com.belrelia.dtefmobile.sdk.MobileSDK;
import com.belrelia.dtefmobile.sdk.PromptXToUICallback;
import com.belrelia.dtefmobile.sdk.TestUICallback;
import com.belrelia.dtefmobile.sdk.TransactionBuilder;
import com.belrelia.dtefmobile.sdk.TransactionResult;
import com.belrelia.dtefmobile.sdk.UICallback;
import com.belrelia.mobile.logger.Log;
import com.usdk.apiservice.aidl.SimulatedCard;
import com.usdk.apiservice.aidl.UDeviceService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Sales on an APOS terminal: MobileSDK -> CDTEFMobilePinpadIngenico -> the BC pinpad -> the device service. */
@RunWith(RobolectricTestRunner.class)
public class CDTEFMobilePinpadIngenicoTest {

    /**
     * Used by both chip and magnetic cards; results show it masked as 541333******0434.
     */
    private static final String PAN = "5413330089010434";

    /**
     * Bound once per test instance; setUp and the tests drive the same service the SDK reaches.
     */
    private final UDeviceService terminal = UDeviceService.bind();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * Each menu's options as shown, in order, so tests can check both content and count.
     */
    private final List<List<String>> menus = new CopyOnWriteArrayList<>();
    /** The menu answer; -1 cancels. */
    private volatile int choice = 1;
    private MobileSDK sdk;

    private final UICallback ui = new TestUICallback() {
        public void onMessage(String message) {
            messages.add(message);
            // Taking the card out on these messages lets the sale end and leaves the reader empty
            // for the next one.
            if (message.contains("RETIRE O CARTAO") || message.contains("OPERACAO CANCELADA")) {
                terminal.removeCard();
            }
        }

        public int onSelectOption(String title, List<String> options) {
            menus.add(options);
            return choice;
        }
    };

    @Before
    public void setUp() throws Exception {
        Log.init();
        ShadowBuild.setManufacturer("INGENICO");
        ShadowBuild.setModel("APOS A8");
        // Clears a card a previous test may have left inserted.
        terminal.removeCard();
        terminal.getPinpad().loadMainKey(1, new byte[16]);
        sdk = MobileSDK.init(Robolectric.buildActivity(Activity.class).setup().get(), ui);
    }

    /** Runs the transaction, swiping the card (when given) once the reader searches. */
    private TransactionResult run(TransactionBuilder builder, SimulatedCard swiped) throws Exception {
        BlockingQueue<TransactionResult> done = new LinkedBlockingQueue<>();
        // Pinpad information must go through the special entry point; everything else uses
        // executeTransaction.
        if (builder.build().getType() == TransactionType.ESPECIAL_COLETA_INFORMACAO_PINPAD) {
            sdk.executeTransactionEspecial(builder.build(), (ok, r) -> done.add(r));
        } else {
            sdk.executeTransaction(builder.build(), (ok, r) -> done.add(r));
        }
        // Retries every 20 ms until the reader accepts the swipe, at most 500 times (about 10
        // seconds); with no card given the loop does not run.
        for (int i = 0; swiped != null && !terminal.swipe(swiped) && i < 500; i++) {
            Thread.sleep(20);
        }
        // Waits up to 30 seconds; a null result fails at assertNotNull.
        TransactionResult result = done.poll(30, TimeUnit.SECONDS);
        assertNotNull(result);
        return result;
    }

    private TransactionResult debit(String amount, SimulatedCard swiped) throws Exception {
        return run(DebitTransactionBuilder.create().setParameter(ParameterType.VALOR_TRANSACAO, amount), swiped);
    }

    private static SimulatedCard chipCard() {
        // Offers two applications, so a sale must show an application menu; the card data carries
        // PAN.
        return new SimulatedCard().atr("3B6800000073C84013009000")
                .application("A0000000043060", "MAESTRO").application("A0000004942010", "ELO DEBITO")
                .data("5A", PAN).data("57", PAN + "D3012201000000").data("5F24", "301231").data("5F34", "01")
                .data("82", "5800").data("8E", "000000000000000042031F00");
    }

    @Test
    public void chipDebitSaleChoosesApplicationAsksPinWithAmountAndCancelledMenuOrPinEndsTheSale() throws Exception {
        // The PIN is queued on the pinpad before the sale starts and is entered when it asks.
        terminal.getPinpad().enterPin("1234");
        terminal.insert(chipCard());
        TransactionResult sale = debit("1000", null);
        assertEquals(sale.getParameters() + " " + messages, 0, sale.getResultCode());
        assertEquals("541333******0434", sale.getParameter(ParameterType.NUMERO_CARTAO));
        // With choice 1 the second application, ELO DEBITO, is selected and its identifier is left
        // under tag 4F.
        assertEquals(Arrays.asList("MAESTRO", "ELO DEBITO"), menus.get(0));
        assertTrue(messages.contains("SELECIONADO: ELO DEBITO"));
        assertEquals("A0000004942010", terminal.getEMV().getTLV("4F"));
        // The amount 1000 appears as "10,00" in the prompt, first empty and then with four stars.
        assertTrue(messages.containsAll(Arrays.asList("VALOR: 10,00 SENHA: ", "VALOR: 10,00 SENHA: ****")));

        // choice -1 cancels the application menu, ending the sale with 11 and OPERACAO CANCELADA.
        choice = -1;
        terminal.insert(chipCard());
        TransactionResult cancelled = debit("1000", null);
        assertEquals(11, cancelled.getResultCode());
        assertEquals("OPERACAO CANCELADA", cancelled.getParameter(ParameterType.MENSAGEM_ERRO));

        choice = 1;
        // A cancelled PIN entry also ends the sale with OPERACAO CANCELADA.
        terminal.getPinpad().cancelPin();
        terminal.insert(chipCard());
        TransactionResult pinCancelled = debit("1000", null);
        assertEquals("OPERACAO CANCELADA", pinCancelled.getParameter(ParameterType.MENSAGEM_ERRO));
    }

    @Test
    public void magneticDebitSaleAndPinpadInformation() throws Exception {
        terminal.getPinpad().enterPin("4321");
        // The tracks are swiped from run after the sale starts, since no card is inserted.
        TransactionResult sale = debit("2550", new SimulatedCard().tracks("B" + PAN + "^DOE/JOHN^3012201000000",
                PAN + "=30122010000000", null));
        assertEquals(sale.getParameters() + " " + messages, 0, sale.getResultCode());
        assertEquals("541333******0434", sale.getParameter(ParameterType.NUMERO_CARTAO));
        // For this swiped sale the prompt has no amount: "SENHA:" followed by the stars.
        assertTrue(messages.contains("SENHA:****"));

        TransactionResult info = run(new TransactionBuilder(TransactionType.ESPECIAL_COLETA_INFORMACAO_PINPAD), null);
        assertEquals(0, info.getResultCode());
        // DADOS_SAIDA starts with the manufacturer padded to 20 columns, the model padded to 19,
        // then "C".
        assertTrue(info.getParameter(ParameterType.DADOS_SAIDA),
                info.getParameter(ParameterType.DADOS_SAIDA).startsWith(String.format("%-20s%-19sC", "INGENICO", "APOS A8")));
    }

    @Test
    public void menuSkipsANullLastItemAndPinEntryShowsTheAmount() {
        CDTEFMobile mobile = new CDTEFMobile();
        // The pinpad is built on a bare CDTEFMobile, so these callbacks run without the SDK or the
        // device service.
        mobile.setPromptX(new PromptXToUICallback(ui, false));
        CDTEFMobilePinpadIngenico pinpad = new CDTEFMobilePinpadIngenico(mobile);
        int[] result = new int[2];
        // The trailing null is dropped before the menu is shown; with choice 1 the callback gets
        // item 1.
        pinpad.onShowMenu(4, null, new String[]{"A", "B", null}, (r, item) -> result[1] = item);
        assertEquals(Arrays.asList("A", "B"), menus.get(0));
        assertEquals(1, result[1]);
        // With only one item left no menu is shown, as menus keeps one entry, and the callback
        // gets item 0, so result[0] becomes 7 + 0 = 7.
        pinpad.onShowMenu(4, null, new String[]{"A", null}, (r, item) -> result[0] = 7 + item);
        assertEquals(1, menus.size());
        assertEquals(7, result[0]);

        // The star count follows the last argument. With no prompt the amount 123456 is shown as
        // "VALOR: 1234,56 SENHA: "; with amount 0 only the given prompt "SENHA:" is shown.
        pinpad.onShowPinEntry(null, 123456, 3);
        pinpad.onShowPinEntry("SENHA:", 0, 2);
        assertEquals(Arrays.asList("VALOR: 1234,56 SENHA: ***", "SENHA:**"), messages);
    }
}
