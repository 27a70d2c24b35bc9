package com.belrelia.dtefmobile.printer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.belrelia.dtefmobile.util.BitmapUtils;
import com.belrelia.mobile.logger.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmartPrinterTest {

    @BeforeClass
    public static void logger() {
        Log.init();
    }

    /** Writes down its device calls; the one named in failAt fails with device error 7. */
    private static class Recorder extends SmartPrinter {
        final List<String> calls = new ArrayList<>();
        String failAt = "";

        private void call(String name, Object argument) throws PrinterException {
            if (name.equals(failAt)) {
                throw new PrinterException(7, "jam");
            }
            calls.add(name + ":" + argument);
        }

        @Override public boolean init() { return true; }
        @Override public Context getContext() { return null; }
        @Override protected void start() throws PrinterException { call("start", ""); }
        @Override protected void printText(String text) throws PrinterException { call("text", text); }
        @Override protected void printBitmap(Bitmap bitmap) throws PrinterException {
            call("bitmap", bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        @Override protected void printQrCode(String text) throws PrinterException { call("qrcode", text); }
        @Override protected void printBarcode128(String code) throws PrinterException { call("barcode", code); }
        @Override protected void feedLines(int lines) throws PrinterException { call("feed", lines); }
        @Override protected void cutPaper() throws PrinterException { call("cut", ""); }
        @Override protected void finish() throws PrinterException { call("finish", ""); }
    }

    private static class Answers implements SmartPrinter.PrinterCallback {
        final List<String> answers = new ArrayList<>();

        @Override public void onSuccess() { answers.add("ok"); }
        @Override public void onError(int errorCode, String message) { answers.add(errorCode + " " + message); }
    }

    @Test
    public void walksEveryItemInOrderAndAnswersOnce() {
        Context context = RuntimeEnvironment.getApplication();
        PrintLayoutBuilder.PrintLayout first = PrintLayoutBuilder.create(context).withCompatibilityMode(true)
                .withText("a").withQrCode("q").withBitmap(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888)).build();
        byte[] wide = BitmapUtils.convertByteArray(Bitmap.createBitmap(768, 100, Bitmap.Config.ARGB_8888));
        PrintLayoutBuilder.PrintLayout second = PrintLayoutBuilder.create(context).withImage(wide, false)
                .withBarcode128("12").withLineFeed(2).withCupPaper().withAutomaticLineFeed(true).build();
        Recorder printer = new Recorder();
        Answers answers = new Answers();

        printer.print(new PrintLayoutBuilder.PrintLayout[]{first, second}, answers);
        assertEquals(List.of("start:", "text:a\n", "qrcode:q", "bitmap:20x10", "bitmap:384x50", "barcode:12",
                "feed:2", "cut:", "feed:4", "finish:"), printer.calls);
        assertEquals(List.of("ok"), answers.answers);

        // A device error ends the job at that call.
        printer.calls.clear();
        printer.failAt = "barcode";
        printer.print(second, answers);
        assertEquals(List.of("start:", "bitmap:384x50"), printer.calls);
        // Data that does not decode prints nothing at all.
        printer.printPOS(PrintType.PRINT_IMG, Base64.encode("no image".getBytes(), Base64.DEFAULT), answers);
        assertEquals(2, printer.calls.size());
        assertEquals(List.of("ok", "7 jam", "-1 not an image"), answers.answers);
    }
}
