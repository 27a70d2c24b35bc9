/*
 * Prints on an Ingenico APOS through the UPrinter taken from the device service. Elements are
 * added to the printer, and finish starts the print, turning an error reported to the listener
 * into a PrinterException.
 */
package com.belrelia.dtefmobile.smartpos.ingenico;

import android.content.Context;
import android.graphics.Bitmap;

import com.belrelia.dtefmobile.printer.SmartPrinter;
import com.usdk.apiservice.aidl.UDeviceService;
import com.usdk.apiservice.aidl.printer.OnPrintListener;
import com.usdk.apiservice.aidl.printer.UPrinter;

/**
 * Ingenico APOS printer: the job is collected in the device service's printer and printed at the
 * end.
 */
public class APOSPrinter extends SmartPrinter {

    private UPrinter printer;

    public APOSPrinter(Context context) {
        super(context);
    }

    @Override
    public boolean init() {
        // init reports false when the device service gives no printer. In that case the add
        // methods must not be called, since printer is null.
        printer = UDeviceService.bind().getPrinter();
        return printer != null;
    }

    @Override
    protected void printText(String text) {
        printer.addText(text);
    }

    @Override
    protected void printBitmap(Bitmap bitmap) {
        printer.addBitmap(bitmap);
    }

    @Override
    protected void printQrCode(String text) {
        printer.addQrCode(text);
    }

    @Override
    protected void printBarcode128(String code) {
        printer.addBarCode(code);
    }

    @Override
    protected void feedLines(int lines) {
        printer.feedLine(lines);
    }

    @Override
    protected void cutPaper() {
        printer.cutPaper();
    }

    @Override
    protected void finish() throws PrinterException {
        // startPrint answers before it returns.
        final int[] error = {0};
        // The one-element array lets the anonymous listener hand its code back out, because a
        // captured local must be effectively final.
        printer.startPrint(new OnPrintListener() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onError(int code) {
                // Only onError records anything; onFinish leaves the code at 0.
                error[0] = code;
            }
        });
        // A code of 0 counts as success. Any other code throws; for example, 5 gives "APOS printer
        // error 5".
        if (error[0] != 0) {
            throw new PrinterException(error[0], "APOS printer error " + error[0]);
        }
    }
}
