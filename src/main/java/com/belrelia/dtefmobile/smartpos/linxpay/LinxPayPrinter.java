/*
 * Prints on a LinxPay terminal through LinxPrinter. Every element is printed by its own call, and
 * each returned status goes through check. A failure is therefore raised at the element that
 * failed rather than at the end of the job.
 */
package com.belrelia.dtefmobile.smartpos.linxpay;

import android.content.Context;
import android.graphics.Bitmap;

import com.belrelia.dtefmobile.printer.SmartPrinter;
import com.linxpay.sdk.printer.LinxPrinter;

/**
 * LinxPay printer: every call prints at once and returns the device status.
 */
public class LinxPayPrinter extends SmartPrinter {

    private LinxPrinter printer;

    public LinxPayPrinter(Context context) {
        super(context);
    }

    @Override
    public boolean init() {
        // A new LinxPrinter is made on every init, and init always reports success.
        printer = new LinxPrinter(context);
        return true;
    }

    @Override
    protected void printText(String text) throws PrinterException {
        // The exception thrown by check leaves this method, so the caller sees the failing
        // element's status.
        check(printer.printText(text));
    }

    @Override
    protected void printBitmap(Bitmap bitmap) throws PrinterException {
        check(printer.printBitmap(bitmap));
    }

    @Override
    protected void printQrCode(String text) throws PrinterException {
        check(printer.printQrCode(text));
    }

    @Override
    protected void printBarcode128(String code) throws PrinterException {
        check(printer.printBarcode(code));
    }

    @Override
    protected void feedLines(int lines) throws PrinterException {
        check(printer.feedLine(lines));
    }

    @Override
    protected void cutPaper() throws PrinterException {
        check(printer.cutPaper());
    }

    /**
     * Any status other than OK throws. The message is the device's own text for that status, taken
     * from getStatusMessage.
     */
    private void check(int status) throws PrinterException {
        if (status != LinxPrinter.OK) {
            throw new PrinterException(status, printer.getStatusMessage(status));
        }
    }
}
