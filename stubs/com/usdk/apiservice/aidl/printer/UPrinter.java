package com.usdk.apiservice.aidl.printer;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import device.printer.ThermalPrinter;

/**
 * Stand-in for the APOS device service's printer (com.usdk.apiservice, not served; handed out by
 * UDeviceService.getPrinter()): commands are collected and printed by startPrint, which answers
 * its listener before returning.
 */
public class UPrinter {

    public static final int ERROR_PAPERENDED = 0xF0;

    private final List<Runnable> commands = new ArrayList<>();

    public void addText(String text) {
        commands.add(() -> ThermalPrinter.text(text));
    }

    public void addBitmap(Bitmap bitmap) {
        commands.add(() -> ThermalPrinter.image(bitmap));
    }

    public void addQrCode(String data) {
        commands.add(() -> ThermalPrinter.qrCode(data));
    }

    public void addBarCode(String data) {
        commands.add(() -> ThermalPrinter.barcode(data));
    }

    public void feedLine(int lines) {
        commands.add(() -> ThermalPrinter.feed(lines));
    }

    public void cutPaper() {
        commands.add(ThermalPrinter::cut);
    }

    public void startPrint(OnPrintListener listener) {
        if (ThermalPrinter.print(commands)) {
            listener.onFinish();
        } else {
            listener.onError(ERROR_PAPERENDED);
        }
    }
}
