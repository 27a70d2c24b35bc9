package com.belrelia.dtefmobile.printer;

import static com.belrelia.dtefmobile.printer.PrintType.PRINT_BARCODE_CODE_128;
import static com.belrelia.dtefmobile.printer.PrintType.PRINT_TEXT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.belrelia.dtefmobile.util.BitmapUtils;
import com.belrelia.mobile.logger.Log;
import com.linxpay.sdk.printer.LinxPrinter;
import com.sunmi.peripheral.printer.SunmiPrinterService;
import com.usdk.apiservice.aidl.printer.UPrinter;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import br.com.gertec.gedi.GediPrinter;
import cielo.sdk.printer.PrinterManager;
import device.printer.ThermalPrinter;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmartPrintServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void logger() {
        Log.init();
    }

    @After
    public void newRoll() {
        // ThermalPrinter state is static, so both the paper-out flag and the paper are reset so
        // that they do not carry into the next test.
        ThermalPrinter.setPaperOut(false);
        ThermalPrinter.tearOff();
    }

    private static class Answer implements SmartPrinter.PrinterCallback {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * MIN_VALUE means no answer yet. The field is volatile because the callback may run on a
         * thread other than the one that awaits it.
         */
        volatile int code = Integer.MIN_VALUE;

        @Override
        public void onSuccess() {
            code = 0;
            done.countDown();
        }

        @Override
        public void onError(int errorCode, String message) {
            code = errorCode;
            done.countDown();
        }

        int await() throws InterruptedException {
            // Fails the test if no callback arrives within 10 s. Otherwise it returns 0 on success
            // or the reported error code.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return code;
        }
    }

    private static byte[] base64(String text) {
        // Text handed to print is Base64-encoded, just as the layout builder encodes it.
        return Base64.encode(text.getBytes(), Base64.DEFAULT);
    }

    /** Prints the layout (array form) through the service and returns what came out on paper. */
    private static List<String> printed(SmartPrintService service, PrintLayoutBuilder.PrintLayout layout)
            throws InterruptedException {
        // The paper is cleared first so the returned list holds only this layout's output.
        ThermalPrinter.tearOff();
        Answer answer = new Answer();
        service.print(new PrintLayoutBuilder.PrintLayout[]{layout}, answer);
        assertEquals(0, answer.await());
        return ThermalPrinter.paper();
    }

    @Test
    public void eachTerminalPrintsOnItsOwnPrinter() throws Exception {
        // Each manufacturer and model pair is matched by index with the paper-out code its SDK
        // reports.
        String[][] terminals = {{"LINX", "L400"}, {"Ingenico", "APOS A8"}, {"Gertec", "GPOS700"},
                {"Cielo", "LIO V2"}, {"SUNMI", "P2"}};
        int[] paperOut = {LinxPrinter.ERROR_NO_PAPER, UPrinter.ERROR_PAPERENDED, GediPrinter.PAPER_OUT,
                PrinterManager.ERROR_WITHOUT_PAPER, SunmiPrinterService.STATE_OUT_OF_PAPER};
        byte[] logo = BitmapUtils.convertByteArray(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        // These items print the same in both modes. The two feeds are the explicit feed of 2 and
        // an automatic top-up of 2 that makes the total four.
        List<String> rest = List.of("qrcode:qr", "barcode:789", "image:40x20", "feed:2", "feed:2");
        for (int i = 0; i < terminals.length; i++) {
            ShadowBuild.setManufacturer(terminals[i][0]);
            ShadowBuild.setModel(terminals[i][1]);
            SmartPrintService service = new SmartPrintService();
            assertTrue(service.init(context, false));
            PrintLayoutBuilder receipt = PrintLayoutBuilder.create(context).withText("Loja\nCNPJ")
                    .withCenterAlign("VIA CLIENTE").withRightAlign("10,00").withQrCode("qr").withBarcode128("789")
                    .withImage(logo, false).withLineFeed(2).withAutomaticLineFeed(true);

            List<String> paper = printed(service, receipt.withCompatibilityMode(true).build());
            // The default font gives 38 columns: 13 + 11 + 14 for the centred line and 33 + 5 for
            // the right-aligned amount.
            assertEquals("text:Loja\nCNPJ\n" + " ".repeat(13) + "VIA CLIENTE" + " ".repeat(14) + "\n"
                    + " ".repeat(33) + "10,00\n", paper.get(0));
            assertEquals(rest, paper.subList(1, paper.size()));
            paper = printed(service, receipt.withCompatibilityMode(false).build());
            // Without compatibility mode, the text block arrives as a single image 384 pixels
            // wide.
            assertTrue(paper.get(0), paper.get(0).startsWith("image:384x"));
            assertEquals(rest, paper.subList(1, paper.size()));

            // Blocking: text rendered outside legacy mode, as given in legacy mode; both barcode forms.
            ThermalPrinter.tearOff();
            assertEquals(0, service.print(PRINT_TEXT, base64("abc")));
            // Initialising again with true switches this same service to legacy mode, so the
            // second "abc" prints as plain text.
            assertTrue(service.init(context, true));
            assertEquals(0, service.print(PRINT_TEXT, base64("abc")));
            assertEquals(0, service.printBarcode(PRINT_BARCODE_CODE_128, "1".getBytes()));
            Answer answer = new Answer();
            service.printBarcode(PRINT_BARCODE_CODE_128, "2".getBytes(), answer);
            assertEquals(0, answer.await());
            paper = ThermalPrinter.paper();
            assertTrue(paper.get(0).startsWith("image:384x"));
            assertEquals(List.of("text:abc", "barcode:1", "barcode:2"), paper.subList(1, paper.size()));

            ThermalPrinter.setPaperOut(true);
            // With the paper out, a blocking print returns that vendor's own code. The
            // manufacturer name is the assertion message.
            assertEquals(terminals[i][0], paperOut[i], service.print(PRINT_TEXT, base64("abc")));
            ThermalPrinter.setPaperOut(false);
        }
    }

    @Test
    public void unknownTerminalHasNoPrinter() {
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("Pixel 8");
        SmartPrintService service = new SmartPrintService();
        // No printer matches this manufacturer, so init reports false and every print returns -1.
        assertFalse(service.init(context));
        assertEquals(-1, service.print(PRINT_TEXT, base64("abc")));
        assertEquals(-1, service.printBarcode(PRINT_BARCODE_CODE_128, "1".getBytes()));
    }
}
