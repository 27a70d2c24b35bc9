package br.com.gertec.gedi;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import device.printer.ThermalPrinter;

/**
 * Stand-in for the Gertec GPOS700 device library's printer (br.com.gertec.gedi, not served):
 * drawings are collected and output() prints them, throwing GediException on a device error.
 */
public class GediPrinter {

    public static final int PAPER_OUT = 6;

    private final List<Runnable> drawings = new ArrayList<>();

    public GediPrinter(Context context) {
    }

    public void drawText(String text) {
        drawings.add(() -> ThermalPrinter.text(text));
    }

    public void drawPicture(Bitmap bitmap) {
        drawings.add(() -> ThermalPrinter.image(bitmap));
    }

    public void drawQrCode(String data) {
        drawings.add(() -> ThermalPrinter.qrCode(data));
    }

    public void drawBarCode(String data) {
        drawings.add(() -> ThermalPrinter.barcode(data));
    }

    public void drawBlankLine(int lines) {
        drawings.add(() -> ThermalPrinter.feed(lines));
    }

    public void cut() {
        drawings.add(ThermalPrinter::cut);
    }

    public void output() throws GediException {
        if (!ThermalPrinter.print(drawings)) {
            throw new GediException(PAPER_OUT, "Sem papel");
        }
    }
}
