/*
 * Drives CDTEFMobilePinpadGertec directly with simulated cards through its ABECS commands, without
 * MobileSDK. setUp ties a CDTEFMobile to the application context and to a prompt handler that
 * records every message, returns the test keypad for PIN entry and records "closePin" when that
 * entry closes. initialize must succeed before any command. Each command writes its reply as text
 * into a caller's byte buffer, and text turns it into a trimmed string so fixed columns can be
 * checked. Each test opens the pinpad first and closes it last, with card, chip or PIN steps
 * between.
 */
package com.belrelia.dtefmobile.smartpos.gertec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import br.com.gertec.ppcomp.SimulatedCard;

import com.belrelia.dtefmobile.CDTEFMobile;
import com.belrelia.dtefmobile.CDTEFMobilePromptX;
import com.belrelia.dtefmobile.CKeyMapButtons;
import com.belrelia.dtefmobile.CRetorno;
import com.belrelia.dtefmobile.sdk.TestUICallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CDTEFMobilePinpadGertecTest {

    /**
     * Copy-on-write because the swipe and getPin threads run alongside the test thread that reads
     * it.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private Context ctx;
    private CDTEFMobilePinpadGertec pinpad;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        CKeyMapButtons keys = TestUICallback.keypad(ctx);
        CDTEFMobile dtef = new CDTEFMobile();
        dtef.setContext(ctx);
        dtef.setPromptX(new CDTEFMobilePromptX() {
            public void mensagem(String m) {
                messages.add(m);
            }

            public int solicitaConfirmacao(String m) {
                return 0;
            }

            public CRetorno selecionaOpcao(String t, String o, int p) {
                return new CRetorno(-1, 0, "");
            }

            public CRetorno solicitaDado(String t, int k, int min, int max, String d) {
                return new CRetorno(-1, 0, "");
            }

            public CKeyMapButtons solicitaPinCartao() {
                return keys;
            }

            public void closePinCartao() {
                messages.add("closePin");
            }
        });
        pinpad = new CDTEFMobilePinpadGertec(dtef);
        assertTrue(pinpad.initialize());
    }

    private static String gcr(String appType) {
        // Joins fixed fields with the two-character application type after a leading "00"; the
        // chip test passes "02" and the magnetic test "99".
        return "00" + appType + "000000001000" + "261217120000" + "0000000000" + "00" + "1";
    }

    private static String text(byte[] out) {
        // trim strips every character up to U+0020, so both the zero bytes left in the unused
        // buffer and any padding spaces go.
        return new String(out).trim();
    }

    /** ABECS order for a chip card: OPN, GCR, GOC (PIN on the keypad), FNC, RMC, CLO. */
    @Test
    public void chipCardSale() {
        SimulatedCard.chip("5167000000000008", "3012").holder("ANA SOUZA").pin("1234").presentTo(ctx);
        assertEquals(0, pinpad.open());
        byte[] out = new byte[1024];
        // For the chip card the reply starts with "03", has the PAN with its "16" length prefix at
        // columns 233-251 and the holder padded at 275-301. The card's expiry "3012" appears as
        // "301231" at 301-307.
        assertEquals(0, pinpad.getCard(gcr("02"), out));
        String card = text(out);
        assertEquals("03", card.substring(0, 2));
        assertEquals("165167000000000008", card.substring(233, 251));
        assertEquals("ANA SOUZA", card.substring(275, 301).trim());
        assertEquals("301231", card.substring(301, 307));

        // A fresh buffer for each command, so no earlier reply is left in the text.
        out = new byte[1024];
        String goc = "000000001000" + "000000000000" + "010" + "3" + "00" + String.format("%-32s", "") + "0";
        assertEquals(0, pinpad.goOnChip(goc, "0049F269F279F369F02", "000", out));
        String chip = text(out);
        // The reply starts with '2', has '1' at position 5, then 36 characters of 16 hex digits,
        // FFFF and 16 hex digits; PIN entry on the keypad shows four stars and then closes.
        assertEquals('2', chip.charAt(0));
        assertEquals('1', chip.charAt(5));
        assertTrue(chip.substring(6, 42).matches("[0-9A-F]{16}FFFF[0-9A-F]{16}"));
        assertTrue(chip.contains("9F2701809F360200019F0206000000001000"));
        assertTrue(messages.contains("SENHA: ****"));
        assertTrue(messages.contains("closePin"));

        out = new byte[1024];
        assertEquals(0, pinpad.finishChip("0000000000", "0009F27", out));
        // The finishChip reply must match this exact text.
        assertEquals("0" + "008" + "9F270140" + "00000", text(out));

        // Both texts are padded to 32 columns here but recorded as messages without the padding.
        assertEquals(0, pinpad.removeCard(String.format("%-32s", "APROVADA RETIRE O CARTAO")));
        assertTrue(messages.contains("APROVADA RETIRE O CARTAO"));
        assertEquals(0, pinpad.close(String.format("%-32s", "APROVADA")));
        assertTrue(messages.contains("APROVADA"));
    }

    /** GCR waits (processing) until a card is swiped; GPN through the keypad; the cancel key; a refused GPN. */
    @Test
    public void magneticCardPinAndCancel() throws Exception {
        assertEquals(0, pinpad.open());

        // The card arrives 300 ms after getCard starts, so getCard must wait for it while showing
        // INSIRA OU PASSE O CARTAO.
        Thread swipe = new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            SimulatedCard.magnetic("4111111111111111", "2912").pin("4321").presentTo(ctx);
        });
        swipe.start();
        byte[] out = new byte[1024];
        assertEquals(0, pinpad.getCard(gcr("99"), out));
        swipe.join();
        assertTrue(messages.contains("INSIRA OU PASSE O CARTAO"));
        String card = text(out);
        assertEquals("00", card.substring(0, 2));
        // For a swiped card the reply starts with "00", and columns 87-126 hold the track with its
        // "34" length prefix.
        assertEquals("34" + "4111111111111111=2912101" + "0000000000", card.substring(87, 126).trim());

        String gpn = "3" + "00" + String.format("%-32s", "") + "164111111111111111   " + "1" + "04" + "12"
                + String.format("%-32s", "SENHA:");
        out = new byte[64];
        assertEquals(0, pinpad.getPin(gpn, out, new byte[20]));
        // The PIN block is 16 hex digits, FFFF and 16 more hex digits.
        assertTrue(text(out).matches("[0-9A-F]{16}FFFF[0-9A-F]{16}"));

        // A PIN of "12X" on the next card makes getPin return 13 and show OPERACAO CANCELADA.
        SimulatedCard.magnetic("4111111111111111", "2912").pin("12X").presentTo(ctx);
        assertEquals(0, pinpad.getCard(gcr("99"), new byte[1024]));
        assertEquals(13, pinpad.getPin(gpn, new byte[64], new byte[20]));
        assertTrue(messages.contains("OPERACAO CANCELADA"));
        int[] refused = {0};
        // Runs on its own thread so join can stop waiting after 5 seconds; the one-character input
        // is refused with 11 and PARAMETRO INVALIDO.
        Thread gpnThread = new Thread(() -> refused[0] = pinpad.getPin("1", new byte[64], new byte[20]));
        gpnThread.start();
        gpnThread.join(5000);
        assertEquals(11, refused[0]);
        assertTrue(messages.contains("PARAMETRO INVALIDO"));
        // Close accepts an empty message.
        assertEquals(0, pinpad.close(""));
    }
}
