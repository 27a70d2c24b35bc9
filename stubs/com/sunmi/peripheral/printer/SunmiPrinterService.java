package com.sunmi.peripheral.printer;

import android.content.Context;
import android.graphics.Bitmap;

import device.printer.ThermalPrinter;

/**
 * Stand-in for the SUNMI terminal's printer service (not served): the state is asked before
 * printing; print calls return nothing and print nothing without paper.
 */
public class SunmiPrinterService {

    public static final int STATE_NORMAL = 1;
    public static final int STATE_OUT_OF_PAPER = 4;

    public static SunmiPrinterService bind(Context context) {
        return new SunmiPrinterService();
    }

    public int updatePrinterState() {
        return ThermalPrinter.hasPaper() ? STATE_NORMAL : STATE_OUT_OF_PAPER;
    }

    public void printText(String text) {
        print(() -> ThermalPrinter.text(text));
    }

    public void printBitmap(Bitmap bitmap) {
        print(() -> ThermalPrinter.image(bitmap));
    }

    public void printQRCode(String data) {
        print(() -> ThermalPrinter.qrCode(data));
    }

    public void printBarCode(String data) {
        print(() -> ThermalPrinter.barcode(data));
    }

    public void lineWrap(int lines) {
        print(() -> ThermalPrinter.feed(lines));
    }

    public void cutPaper() {
        print(ThermalPrinter::cut);
    }

    private static void print(Runnable command) {
        // Without paper nothing is printed and nothing is said.
        ThermalPrinter.print(command);
    }
}
