/*
 * Each print call runs one ThermalPrinter command and answers its listener on the calling thread;
 * the only error it reports is out of paper.
 */
package cielo.sdk.printer;

import android.content.Context;
import android.graphics.Bitmap;

import device.printer.ThermalPrinter;

/**
 * Stand-in for the Cielo LIO SDK's printer (not served): each call prints at once and answers its
 * listener before returning.
 */
public class PrinterManager {

    public static final int ERROR_WITHOUT_PAPER = 1;

    public PrinterManager(Context context) {
    }

    public void printText(String text, PrinterListener listener) {
        print(() -> ThermalPrinter.text(text), listener);
    }

    public void printImage(Bitmap bitmap, PrinterListener listener) {
        print(() -> ThermalPrinter.image(bitmap), listener);
    }

    public void printQrCode(String data, PrinterListener listener) {
        print(() -> ThermalPrinter.qrCode(data), listener);
    }

    public void printBarcode(String data, PrinterListener listener) {
        print(() -> ThermalPrinter.barcode(data), listener);
    }

    public void feed(int lines, PrinterListener listener) {
        print(() -> ThermalPrinter.feed(lines), listener);
    }

    public void cut(PrinterListener listener) {
        print(ThermalPrinter::cut, listener);
    }

    private static void print(Runnable command, PrinterListener listener) {
        if (ThermalPrinter.print(command)) {
            listener.onPrintSuccess();
        } else {
            listener.onError(ERROR_WITHOUT_PAPER, "Impressora sem papel");
        }
    }
}
