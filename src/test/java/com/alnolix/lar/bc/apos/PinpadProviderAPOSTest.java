/*
 * Robolectric tests of the pinpad built by Pinpad.build against the simulated terminal from
 * UDeviceService.bind(). Each test inserts, taps, swipes or removes SimulatedCard objects and
 * loads keys and PINs on the terminal, then checks the text each command returns. Commands that
 * take the handler return a code at once and deliver a PinpadOutput later to the results queue,
 * which next() reads. The other commands return their code or PinpadOutput directly. The callbacks
 * record each message, PIN prompt and menu in shown and count aborts, so tests can assert on what
 * the pinpad asked the screen to show.
 */
package com.alnolix.lar.bc.apos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.usdk.apiservice.aidl.SimulatedCard;
import com.usdk.apiservice.aidl.UDeviceService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinpadProviderAPOSTest {

    /**
     * T1 is 40 characters long, and T2 and T3 are 31 each. The expected swipe records in the event
     * test pad them into fixed-width fields.
     */
    private static final String T1 = "B5413330089010434^DOE/JOHN^3012201000000";
    private static final String T2 = "5413330089010434=30122010000000";
    private static final String T3 = "015413330089010434=000000000000";
    private static final String PAN = "5413330089010434";

    /**
     * A blocking queue, so next() can wait for an answer that arrives after the command call has
     * returned.
     */
    private final BlockingQueue<PinpadOutput> results = new LinkedBlockingQueue<>();
    private final PinpadOutputHandler handler = results::add;
    /**
     * CopyOnWriteArrayList lets the test thread read the list while callbacks append to it.
     */
    private final List<String> shown = new CopyOnWriteArrayList<>();
    private final UDeviceService terminal = UDeviceService.bind();
    private Pinpad pinpad;
    private int aborts;

    @Before
    public void build() {
        // Each test starts with no card in the simulated reader, whatever the previous test left
        // inserted.
        terminal.removeCard();
        Map<String, Object> params = new HashMap<>();
        params.put(Pinpad.PARAM_CONTEXT, RuntimeEnvironment.getApplication());
        pinpad = Pinpad.build(params, new PinpadCallbacks() {
            public int onShowMessage(int id, String text) {
                shown.add(id + ":" + text);
                return 0;
            }

            public int onShowPinEntry(String line1, long amount, int digits) {
                shown.add("PIN:" + line1 + ":" + amount + ":" + digits);
                return 0;
            }

            public void onAbort() {
                aborts++;
            }

            public void onShowMenu(int titleId, String title, String[] items, MenuResult result) {
                shown.add("MENU:" + String.join(",", items));
                // Always picks index 1, the second item, so the chip sale test expects MAESTRO
                // over MASTERCARD.
                result.setResult(0, 1);
            }
        });
        assertNotNull(pinpad);
    }

    private PinpadOutput next() throws InterruptedException {
        // Waits up to five seconds. A missing answer fails the test with "no result" instead of
        // blocking.
        PinpadOutput output = results.poll(5, TimeUnit.SECONDS);
        assertNotNull("no result", output);
        return output;
    }

    private static String aidRecord(String idx, String aid, String type) {
        // Builds one fixed-width AID record in which only the index, AID and type vary. With a
        // 14-digit AID the record is 281 characters: 5 + 34 + 2 + 16 + 21 + 15 + 30 + 41 + 117.
        return "101" + idx + String.format("%02d%-32s", aid.length() / 2, aid).replace(' ', '0') + type
                + String.format("%-16s", "APP" + idx) + "03008C008C008C0769862" + String.format("%-15s", "LOJA")
                + "5411TERM0001E0F0C8F000F0A00122" + "0000000000" + "0000008000" + "0000000000" + "00000000R01"
                + "0".repeat(117);
    }

    private void loadTables(String version) {
        String capk = "20101A000000004F1001030000248" + "AB".repeat(248) + "0" + "0".repeat(40);
        String[] records = {aidRecord("01", "A0000000041010", "01"), aidRecord("02", "A0000000043060", "02"), capk};
        // The record block starts with the record count, 03. Each record is then prefixed with a
        // three-digit length that counts those three digits too, so a 281-character AID record is
        // framed as 284.
        StringBuilder tlr = new StringBuilder("03");
        for (String record : records) {
            tlr.append(String.format("%03d", record.length() + 3)).append(record);
        }
        // tableLoadInit takes two characters before the version. The version then comes back from
        // getTimeStamp, as the table test checks.
        assertEquals(Pinpad.PP_OK, pinpad.tableLoadInit("00" + version));
        assertEquals(Pinpad.PP_OK, pinpad.tableLoadRec(tlr.toString()));
        assertEquals(Pinpad.PP_OK, pinpad.tableLoadEnd());
    }

    private static SimulatedCard chipCard() {
        return new SimulatedCard().atr("3B6800000073C84013009000")
                .application("A0000000041010", "MASTERCARD").application("A0000000043060", "MAESTRO")
                .data("5A", PAN).data("57", "5413330089010434D3012201000000").data("5F24", "301231")
                .data("5F20", "444F452F4A4F484E").data("5F34", "01").data("5F30", "0201").data("5F28", "0076")
                .data("82", "5800").data("8F", "F1").data("8E", "000000000000000042031F00");
    }

    @Test
    public void checkEventReportsSwipeChipInAndOutAndContactless() throws Exception {
        // Bad input fails at once: empty or non-digit input gives PP_INVPARM, and 1000 gives
        // PP_INVMODEL.
        assertEquals(Pinpad.PP_INVPARM, pinpad.checkEvent("", handler));
        assertEquals(Pinpad.PP_INVPARM, pinpad.checkEvent("01x0", handler));
        assertEquals(Pinpad.PP_INVMODEL, pinpad.checkEvent("1000", handler));

        assertEquals(Pinpad.PP_OK, pinpad.checkEvent("0100", handler));
        assertTrue(terminal.swipe(new SimulatedCard().tracks(T1, T2, T3)));
        PinpadOutput swipe = next();
        // The swipe record is 1, then each track's two-digit length and its text in fields of 76,
        // 37 and 104 characters, with track 3 given a three-digit length. That makes 1 + 2 + 76 +
        // 2 + 37 + 3 + 104 = 225 characters.
        assertEquals(String.format("1%02d%-76s%02d%-37s%03d%-104s", T1.length(), T1, T2.length(), T2, T3.length(), T3),
                swipe.getOutput());

        terminal.getPinpad().loadMainKey(7, new byte[16]);
        assertEquals(Pinpad.PP_OK, pinpad.defineWKPAN("107" + "00".repeat(16)).getResultCode());
        assertEquals(Pinpad.PP_OK, pinpad.checkEvent("0100", handler));
        assertTrue(terminal.swipe(new SimulatedCard().tracks(T1, T2, null)));
        String secured = next().getOutput();
        // The track 2 field starts after 1 + 2 + 76 + 2 = 81 characters, and its first 16
        // characters hold the PAN.
        String protectedPan = secured.substring(81, 97);
        // Once a PAN key is defined, the PAN comes back with its middle six digits changed and its
        // first six and last four digits kept.
        assertTrue(protectedPan, !protectedPan.equals(PAN) && protectedPan.matches("541333\\d{6}0434"));
        // The protected record puts the changed PAN in both tracks, widens the track 2 field to
        // 40, and leaves the 104-character track 3 field blank without a length, since this card
        // has no track 3.
        assertEquals(String.format("1%02d%-76s%02d%-40s%-104s", T1.length(), T1.replace(PAN, protectedPan),
                T2.length(), T2.replace(PAN, protectedPan), ""), secured);

        assertEquals(Pinpad.PP_OK, pinpad.checkEvent("0010", handler));
        terminal.insert(chipCard());
        // Insertion and removal are each reported as a two-character event, 21 and 20, after the
        // matching checkEvent input.
        assertEquals("21", next().getOutput());
        assertEquals(Pinpad.PP_OK, pinpad.checkEvent("0020", handler));
        terminal.removeCard();
        assertEquals("20", next().getOutput());

        assertEquals(Pinpad.PP_OK, pinpad.checkEvent("0001", handler));
        terminal.tap(chipCard());
        // A tap is reported as 31.
        assertEquals("31", next().getOutput());
    }

    @Test
    public void removeCardAnswersAtOnceWhenOutAndOnRemovalWhenIn() throws Exception {
        // With no card present, removeCard answers at once with command RMC and PP_OK.
        assertEquals(Pinpad.PP_OK, pinpad.removeCard("RETIRE O CARTAO", handler));
        PinpadOutput out = next();
        assertEquals("RMC", out.getCommand());
        assertEquals(Pinpad.PP_OK, out.getResultCode());

        terminal.insert(chipCard());
        assertEquals(Pinpad.PP_OK, pinpad.removeCard(null, handler));
        // With a card in, nothing arrives within 300 ms; the answer comes only after the card is
        // removed.
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));
        terminal.removeCard();
        assertEquals(Pinpad.PP_OK, next().getResultCode());
        // The removal prompt was shown as message id 12, with the null text that was passed in.
        assertTrue(shown.contains("12:null"));
    }

    @Test
    public void chipDirectPowersOnExchangesAndMapsReaderStatuses() throws Exception {
        assertEquals(Pinpad.PP_OK, pinpad.chipDirect("01000", handler));
        // 01000 with no card answers PP_NOCARD.
        assertEquals(Pinpad.PP_NOCARD, next().getResultCode());

        terminal.insert(chipCard().answer("00B2010C00", "70035701119000"));
        assertEquals(Pinpad.PP_OK, pinpad.chipDirect("02005" + "00B2010C00", handler));
        // An exchange sent before any 01000 call on the inserted card answers PP_ERRCARD.
        assertEquals(Pinpad.PP_ERRCARD, next().getResultCode());
        assertEquals(Pinpad.PP_OK, pinpad.chipDirect("01000", handler));
        // The answer to 01000 is 012 followed by the ATR that chipCard() sets.
        assertEquals("0123B6800000073C84013009000", next().getOutput());
        assertEquals(Pinpad.PP_OK, pinpad.chipDirect("02005" + "00B2010C00", handler));
        // The exchange answer is 007 followed by the reply the simulated card was given for that
        // command.
        assertEquals("00770035701119000", next().getOutput());
        assertEquals(Pinpad.PP_OK, pinpad.chipDirect("00000", handler));
        assertEquals("000", next().getOutput());

        terminal.insert(new SimulatedCard());
        assertEquals(Pinpad.PP_OK, pinpad.chipDirect("01000", handler));
        // A card with no ATR or applications answers PP_DUMBCARD.
        assertEquals(Pinpad.PP_DUMBCARD, next().getResultCode());
        assertEquals(Pinpad.PP_NOFUNC, pinpad.chipDirect("51000", handler));
        // A four-character input, one character short of the other chipDirect inputs here, fails
        // with PP_INVPARM.
        assertEquals(Pinpad.PP_INVPARM, pinpad.chipDirect("0100", handler));
    }

    @Test
    public void tableLoadSetsTheTimeStampAndGuardsItsOrder() {
        // A record sent before any tableLoadInit is out of order and gives PP_INVCALL; so does a
        // second tableLoadEnd.
        assertEquals(Pinpad.PP_INVCALL, pinpad.tableLoadRec("00"));
        loadTables("2506150001");
        // Both getTimeStamp inputs return the version that loadTables passed after the leading 00.
        assertEquals("2506150001", pinpad.getTimeStamp("00").getOutput());
        assertEquals("2506150001", pinpad.getTimeStamp("01").getOutput());
        assertEquals(Pinpad.PP_INVCALL, pinpad.tableLoadEnd());
        assertEquals(Pinpad.PP_OK, pinpad.tableLoadInit("021111111111"));
        // A new load can start, but the same AID record now gives PP_TABERR. The record changed to
        // start with 9 and carry a one-byte AID gives PP_INVPARM instead.
        assertEquals(Pinpad.PP_TABERR, pinpad.tableLoadRec("01284" + aidRecord("01", "A0000000041010", "01")));
        assertEquals(Pinpad.PP_INVPARM, pinpad.tableLoadRec("01284" + "9" + aidRecord("01", "A0", "01").substring(1)));
        // getInfo still answers with a 100-character record after those failed records.
        assertEquals(100, pinpad.getInfo("00").getOutput().length());
    }

    @Test
    public void chipSaleReadsCardWithMenuGoesOnlineWithPinAndFinishes() throws Exception {
        loadTables("2506150002");
        // This value comes back in the PIN outputs with its last digit raised by one per PIN
        // entry: E00001 after goOnChip and E00002 after getPIN.
        terminal.getPinpad().loadDukptKey(2, new byte[16], SimulatedCard.Hex.decode("FFFF9876543210E00000"));
        String gcr = "0099000000001000250615101010";
        // The getCard input ends with 2506150001 and 000, while the loaded tables are 2506150002,
        // so the call answers PP_TABEXP. goOnChip before any card read answers PP_INVCALL.
        assertEquals(Pinpad.PP_TABEXP, pinpad.getCard(gcr + "2506150001000", handler));
        assertEquals(Pinpad.PP_INVCALL, pinpad.goOnChip("", handler));

        terminal.insert(chipCard());
        assertEquals(Pinpad.PP_OK, pinpad.getCard(gcr + "2506150002000", handler));
        String card = next().getOutput();
        // Two matching applications bring up the menu. The callback's index 1 picks MAESTRO, which
        // is then shown with message id 5.
        assertTrue(shown.contains("MENU:MASTERCARD,MAESTRO"));
        assertTrue(shown.contains("5:MAESTRO"));
        assertTrue(card, card.startsWith("03002" + "0102" + "00" + " ".repeat(76) + "30" + "5413330089010434=3012201000000"));
        assertTrue(card, card.contains("16" + PAN + "   01MAESTRO         201DOE/JOHN"));

        terminal.getPinpad().enterPin("1234");
        String goc = "000000001000" + "000000000000" + "0103" + "02" + "0".repeat(32) + "0" + "00000000" + "00" + "00000000" + "00" + "000";
        // The PIN entered on the simulated pinpad is taken during goOnChip, and the callback sees
        // amount 1000 and 4 digits.
        assertEquals(Pinpad.PP_OK, pinpad.goOnChip(goc, "0039F2795", null, handler));
        String online = next().getOutput();
        assertTrue(online, online.startsWith("200001"));
        assertEquals("FFFF9876543210E00001" + "011" + "9F270180" + "950500000480" + "00" + "000", online.substring(22));
        assertTrue(shown.contains("PIN:null:1000:4"));

        PinpadOutput finish = pinpad.finishChip("0000000000", "0029F27");
        // The two finishChip inputs give different leading digits and different values in the
        // returned 9F27 field.
        assertEquals("0" + "004" + "9F270140" + "000", finish.getOutput());
        assertEquals("1" + "004" + "9F270100" + "000", pinpad.finishChip("0105000000", "0029F27").getOutput());

        terminal.getPinpad().enterPin("4321");
        String gpn = "302" + "0".repeat(32) + "16" + PAN + "   " + "10412" + String.format("%-32s", "SENHA");
        assertEquals(Pinpad.PP_OK, pinpad.getPIN(gpn, handler));
        assertTrue(next().getOutput().endsWith("FFFF9876543210E00002"));
        // Changing 10412 to 10312 in the same request gives PP_INVPARM.
        assertEquals(Pinpad.PP_INVPARM, pinpad.getPIN(gpn.replace("10412", "10312"), handler));
    }

    @Test
    public void abortStopsAPendingCommandAndTellsTheCallbacks() throws Exception {
        // Aborting with no command pending does not call onAbort.
        pinpad.abort();
        assertEquals(0, aborts);

        loadTables("2506150003");
        assertEquals(Pinpad.PP_OK, pinpad.getCard("00990000000010002506151010102506150003001", handler));
        pinpad.abort();
        // With getCard pending, the assertion right after abort expects onAbort to have run
        // exactly once by the time abort returns.
        assertEquals(1, aborts);
        terminal.insert(chipCard());
        // The aborted getCard sends no answer, even when a card is inserted afterwards.
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));
    }
}
