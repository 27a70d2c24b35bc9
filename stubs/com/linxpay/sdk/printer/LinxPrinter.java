/*
 * Each call runs one ThermalPrinter command and maps a failed print to ERROR_NO_PAPER, which
 * getStatusMessage turns into text.
 */
package com.linxpay.sdk.printer;

import android.content.Context;
import android.graphics.Bitmap;

import device.printer.ThermalPrinter;

/**
 * Stand-in for the LinxPay terminal's printing SDK (not served): each call prints at once and
 * returns a status.
 */
public class LinxPrinter {

    public static final int OK = 0;
    public static final int ERROR_NO_PAPER = 2;

    public LinxPrinter(Context context) {
    }

    public int printText(String text) {
        return print(() -> ThermalPrinter.text(text));
    }

    public int printBitmap(Bitmap bitmap) {
        return print(() -> ThermalPrinter.image(bitmap));
    }

    public int printQrCode(String data) {
        return print(() -> ThermalPrinter.qrCode(data));
    }

    public int printBarcode(String data) {
        return print(() -> ThermalPrinter.barcode(data));
    }

    public int feedLine(int lines) {
        return print(() -> ThermalPrinter.feed(lines));
    }

    public int cutPaper() {
        return print(ThermalPrinter::cut);
    }

    public String getStatusMessage(int status) {
        return status == ERROR_NO_PAPER ? "Printer out of paper" : status == OK ? "OK" : "Printer error " + status;
    }

    private static int print(Runnable command) {
        return ThermalPrinter.print(command) ? OK : ERROR_NO_PAPER;
    }
}
