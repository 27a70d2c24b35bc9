/*
 * Runs sales, confirm, undo and finalize, special pinpad requests and cancellations through
 * MobileSDK with the SITEF provider set up against localhost as terminal 42. setUp writes the
 * provider settings into CConfig before MobileSDK.init. It also installs a callback that appends
 * each message to messages and answers every confirmation from confirms, so a test can flip
 * confirms to make the operator decline. run turns the asynchronous completion callback into a
 * blocking CompletableFuture.get, using the special entry point when asked; debit and nsu build on
 * it.
 */
package com.belrelia.dtefmobile.provider.sitef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.belrelia.dtefmobile.config.CConfig;
import com.belrelia.dtefmobile.model.ParameterType;
import com.belrelia.dtefmobile.model.TransactionType;
import com.belrelia.dtefmobile.sdk.DebitTransactionBuilder;
import com.belrelia.dtefmobile.sdk.MobileSDK;
import com.belrelia.dtefmobile.sdk.TestUICallback;
import com.belrelia.dtefmobile.sdk.Transaction;
import com.belrelia.dtefmobile.sdk.TransactionBuilder;
import com.belrelia.dtefmobile.sdk.TransactionResult;
import com.belrelia.mobile.logger.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class SitefProviderTest {

    /**
     * Every shown message is appended with a '|' after it, so a test can search the whole run with
     * contains.
     */
    private final StringBuilder messages = new StringBuilder();
    /**
     * Read for every confirmation prompt; setting it to false makes the operator decline, which
     * ends the next debit with -2.
     */
    private boolean confirms = true;
    /**
     * Kept so a test can change pinpad settings after setUp; the new values are in place before
     * the next transaction starts.
     */
    private CConfig config;
    private MobileSDK sdk;

    @Before
    public void setUp() {
        Log.init();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        config = new CConfig(activity);
        config.putString("Provedor", "SITEF");
        config.putString("EnderecoServidor", "localhost");
        config.putString("NUMPDV", "42");
        sdk = MobileSDK.init(activity, new TestUICallback() {
            public void onMessage(String message) {
                messages.append(message).append('|');
            }

            public boolean onConfirmation(String message) {
                return confirms;
            }
        });
    }

    /**
     * Completes the future with the result and ignores the success flag; get waits without a
     * timeout.
     */
    private TransactionResult run(Transaction transaction, boolean especial) throws Exception {
        CompletableFuture<TransactionResult> result = new CompletableFuture<>();
        if (especial) {
            sdk.executeTransactionEspecial(transaction, (ok, r) -> result.complete(r));
        } else {
            sdk.executeTransaction(transaction, (ok, r) -> result.complete(r));
        }
        return result.get();
    }

    private TransactionResult debit() throws Exception {
        // The amount 1234 appears on the receipt as R$ 12,34, so VALOR_TRANSACAO is given in
        // cents.
        return run(DebitTransactionBuilder.create().setParameter(ParameterType.VALOR_TRANSACAO, "1234").build(), false);
    }

    private Transaction nsu(TransactionResult sale) {
        // Carries the sale's NSU in a debit transaction, the form confirm and undo take to name
        // the sale.
        return new TransactionBuilder(TransactionType.CARTAO_DEBITO)
                .setParameter(ParameterType.NSU, sale.getParameter(ParameterType.NSU)).build();
    }

    @Test
    public void debitSaleThenConfirmUndoFinalize() throws Exception {
        TransactionResult sale = debit();
        assertEquals(0, sale.getResultCode());
        assertTrue(messages.toString().contains("Digite a senha no pinpad"));
        // The SiTef terminal is "LX" and the configured terminal in six digits.
        assertTrue(sale.getParameter(ParameterType.COMPROVANTE_CLIENTE).contains("TERMINAL LX000042"));
        assertTrue(sale.getParameter(ParameterType.COMPROVANTE_ESTABELECIMENTO).contains("R$ 12,34"));
        // Confirming the same NSU twice gives 0 and then -13.
        assertEquals(0, sdk.confirmTransaction(nsu(sale)));
        assertEquals(-13, sdk.confirmTransaction(nsu(sale)));

        // A debit undone by its NSU returns 0; the next debit is closed by finalizeTransaction,
        // which takes no NSU.
        assertEquals(0, sdk.undoTransaction(nsu(debit())));
        debit();
        assertEquals(0, sdk.finalizeTransaction());
    }

    @Test
    public void pinpadInformationHasInputInFront() throws Exception {
        // With a pinpad MAC and the active flag set, DADOS_SAIDA is the DADOS_ENTRADA text "AB"
        // followed by "PINPAD " and the MAC.
        config.putString("PinPadMAC", "00:11:22:33:44:55");
        config.putString("PinPadAtivoConfig", "1");
        TransactionResult r = run(new TransactionBuilder(TransactionType.ESPECIAL_COLETA_INFORMACAO_PINPAD)
                .setParameter(ParameterType.DADOS_ENTRADA, "AB").build(), true);
        assertEquals(0, r.getResultCode());
        assertEquals("ABPINPAD 00:11:22:33:44:55", r.getParameter(ParameterType.DADOS_SAIDA));
    }

    @Test
    public void cancelledPinpadChoiceAndOperatorCancel() throws Exception {
        // A MAC of "Cancelada" ends the pinpad choice as cancelled: result 11, CODIGO_RESPOSTA
        // "11".
        config.putString("PinPadMAC", "Cancelada");
        TransactionResult r = debit();
        assertEquals(11, r.getResultCode());
        assertEquals("11", r.getParameter(ParameterType.CODIGO_RESPOSTA));
        assertEquals("Operacao Cancelada", r.getParameter(ParameterType.MENSAGEM_ERRO));

        // An empty MAC and a declined confirmation end the sale with -2 and the same "Operacao
        // Cancelada" text.
        config.putString("PinPadMAC", "");
        confirms = false;
        r = debit();
        assertEquals(-2, r.getResultCode());
        assertEquals("-2", r.getParameter(ParameterType.CODIGO_RESPOSTA));
        assertEquals("Operacao Cancelada", r.getParameter(ParameterType.MENSAGEM_ERRO));
    }

    @Test
    public void gerencialDefaultsParametrosAdicionais() throws Exception {
        // Without the parameter a GERENCIAL result carries "[];" for
        // ParametrosAdicionaisAutomacao; a caller's value such as "[x]" comes back unchanged.
        TransactionResult r = run(new TransactionBuilder(TransactionType.GERENCIAL).build(), false);
        assertEquals("[];", r.getParameters().get("ParametrosAdicionaisAutomacao"));
        r = run(new TransactionBuilder(TransactionType.GERENCIAL)
                .setParameter("ParametrosAdicionaisAutomacao", "[x]").build(), false);
        assertEquals("[x]", r.getParameters().get("ParametrosAdicionaisAutomacao"));
    }
}
