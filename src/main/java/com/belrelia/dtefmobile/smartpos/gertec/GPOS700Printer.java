/*
 * Prints on a Gertec GPOS700 through GediPrinter. Each element is only drawn into the printer, and
 * nothing leaves it until finish calls output.
 */
package com.belrelia.dtefmobile.smartpos.gertec;

import android.content.Context;
import android.graphics.Bitmap;

import com.belrelia.dtefmobile.printer.SmartPrinter;

import br.com.gertec.gedi.GediException;
import br.com.gertec.gedi.GediPrinter;

/**
 * Gertec GPOS700 printer: the job is drawn and then output at the end.
 */
public class GPOS700Printer extends SmartPrinter {

    private GediPrinter printer;

    public GPOS700Printer(Context context) {
        super(context);
    }

    @Override
    public boolean init() {
        // A new GediPrinter is made on every init, and init always reports success. The draw
        // methods need init to have run first, or printer is still null.
        printer = new GediPrinter(context);
        return true;
    }

    @Override
    protected void printText(String text) {
        printer.drawText(text);
    }

    @Override
    protected void printBitmap(Bitmap bitmap) {
        printer.drawPicture(bitmap);
    }

    @Override
    protected void printQrCode(String text) {
        printer.drawQrCode(text);
    }

    @Override
    protected void printBarcode128(String code) {
        printer.drawBarCode(code);
    }

    @Override
    protected void feedLines(int lines) {
        printer.drawBlankLine(lines);
    }

    @Override
    protected void cutPaper() {
        printer.cut();
    }

    @Override
    protected void finish() throws PrinterException {
        try {
            // Only output can fail in this class. A GediException becomes a PrinterException that
            // carries the same error code and message.
            printer.output();
        } catch (GediException exception) {
            throw new PrinterException(exception.getErrorCode(), exception.getMessage());
        }
    }
}
