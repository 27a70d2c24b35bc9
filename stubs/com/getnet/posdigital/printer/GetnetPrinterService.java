/*
 * Each add call queues a ThermalPrinter command; print() passes the whole queue to
 * ThermalPrinter.print and turns its result into a status.
 */
package com.getnet.posdigital.printer;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import device.printer.ThermalPrinter;

/**
 * Stand-in for the Getnet terminal's printer service (not served): lines are collected and
 * print() prints them and returns a status.
 */
public class GetnetPrinterService {

    public static final int SUCCESS = 0;
    public static final int OUT_OF_PAPER = 3;

    private final List<Runnable> lines = new ArrayList<>();

    public GetnetPrinterService(Context context) {
    }

    public void addText(String text) {
        lines.add(() -> ThermalPrinter.text(text));
    }

    public void addImage(Bitmap bitmap) {
        lines.add(() -> ThermalPrinter.image(bitmap));
    }

    public void addQrCode(String data) {
        lines.add(() -> ThermalPrinter.qrCode(data));
    }

    public void addBarcode(String data) {
        lines.add(() -> ThermalPrinter.barcode(data));
    }

    public void addBlankLines(int count) {
        lines.add(() -> ThermalPrinter.feed(count));
    }

    public void addCut() {
        lines.add(ThermalPrinter::cut);
    }

    public int print() {
        return ThermalPrinter.print(lines) ? SUCCESS : OUT_OF_PAPER;
    }
}
