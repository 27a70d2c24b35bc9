package com.belrelia.dtefmobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MobileSDKTest {

    private static final String CNPJ = "12345678000195";

    private Activity activity;
    private Ui ui;
    private MobileSDK sdk;

    /** The app's UICallback: records what it was shown, answers from its settings. */
    static class Ui implements UICallback {
        final List<String> messages = new CopyOnWriteArrayList<>();
        final List<InputModel<String>> inputs = new CopyOnWriteArrayList<>();
        volatile String input;
        volatile boolean confirm = true;
        volatile CKeyMapButtons keypad;

        public void onMessage(String message) {
            messages.add(message);
        }

        public boolean onConfirmation(String message) {
            messages.add(message);
            return confirm;
        }

        public int onSelectOption(String title, List<String> options) {
            return options.size() - 1;
        }

        public String onInput(InputModel<String> model) {
            inputs.add(model);
            return input;
        }

        public CKeyMapButtons onPinKeypad() {
            return keypad;
        }

        public void onPinKeypadClose() {
        }
    }

    @Before
    public void setUp() {
        Log.init();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ui = new Ui();
        sdk = MobileSDK.init(activity, ui);
    }

    private TransactionResult run(TransactionBuilder builder) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        TransactionResult[] result = new TransactionResult[1];
        sdk.executeTransaction(builder.build(), (success, r) -> {
            assertEquals(success, r.getResultCode() == 0);
            result[0] = r;
            done.countDown();
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return result[0];
    }

    private static String p(TransactionResult r, ParameterType type) {
        return r.getParameter(type);
    }

    private TransactionResult register(String cnpj, String company, String store, String pos) throws InterruptedException {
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
        TransactionResult before = run(query);
        assertEquals(20, before.getResultCode());
        assertEquals("20", p(before, ParameterType.CODIGO_RESPOSTA));
        assertEquals("TERMINAL NAO CADASTRADO", p(before, ParameterType.MENSAGEM_ERRO));

        TransactionResult registered = register(CNPJ, "12", "3", "7");
        assertEquals(0, registered.getResultCode());
        assertEquals("00", p(registered, ParameterType.CODIGO_RESPOSTA));
        assertEquals("7", p(registered, ParameterType.NUMERO_PDV));

        TransactionResult after = run(query);
        assertEquals(0, after.getResultCode());
        assertEquals("3", p(after, ParameterType.NUMERO_LOJA));

        Info info = MobileSDK.getInfo(activity);
        assertEquals(CNPJ, info.getIdentifier());
        assertEquals("12", info.getCompanyCode());
        assertEquals("3", info.getStoreCode());
        assertEquals("7", info.getPointOfSale());
        assertEquals("release", info.getBuildType());
    }

    @Test
    public void registrationRefusesBadDataAndQueryChecksTheCnpj() throws Exception {
        // CNPJ is cut to 14 characters by the provider, numbers to 4: "12345" reaches the server as "1234".
        TransactionResult shortCnpj = register("1234567800019", "1", "1", "1");
        assertEquals("21", p(shortCnpj, ParameterType.CODIGO_RESPOSTA));
        assertEquals("CNPJ INVALIDO", p(shortCnpj, ParameterType.MENSAGEM_ERRO));
        assertEquals("21", p(register(CNPJ, "1", "A", "1"), ParameterType.CODIGO_RESPOSTA));
        assertEquals(0, register(CNPJ + "99", "12345", "1", "1").getResultCode());
        assertEquals("1234", MobileSDK.getInfo(activity).getCompanyCode());

        TransactionResult other = run(new TransactionBuilder(TransactionType.CONSULTA_LOJA_DTEF)
                .setParameter(ParameterType.CNPJ_AUTOMACAO, "99999999000191"));
        assertEquals("CNPJ NAO CONFERE", p(other, ParameterType.MENSAGEM_ERRO));
    }

    @Test
    public void bluetoothConnectionFailureEndsTheSaleWith31() throws Exception {
        CConfig config = new CConfig(activity);
        config.putString("PinPadAtivoConfig", "1");
        config.putString("PinPadMAC", "00:11:22:33:44:55");
        TransactionResult r = run(DebitTransactionBuilder.create().setParameter(ParameterType.VALOR_TRANSACAO, "1000"));
        assertEquals(31, r.getResultCode());
        assertEquals("FALHA NA CONEXAO COM PINPAD BLUETOOTH", p(r, ParameterType.MENSAGEM_ERRO));
        assertEquals("", config.getString("PinPadMAC", null));
    }
}
