/*
 * Prints on a SUNMI terminal through SunmiPrinterService. start checks the printer state and
 * throws unless it is normal. The element methods then pass their data straight to the service
 * without checking any status.
 */
package com.belrelia.dtefmobile.smartpos.sunmi;

import android.content.Context;
import android.graphics.Bitmap;

import com.belrelia.dtefmobile.printer.SmartPrinter;
import com.sunmi.peripheral.printer.SunmiPrinterService;

/**
 * SUNMI printer: the printer state is asked before each job, as print calls report nothing.
 */
public class SUNMIPrinter extends SmartPrinter {

    private SunmiPrinterService service;

    public SUNMIPrinter(Context context) {
        super(context);
    }

    @Override
    public boolean init() {
        // init reports false when binding gives no service, and the print methods then must not be
        // called.
        service = SunmiPrinterService.bind(context);
        return service != null;
    }

    @Override
    protected void start() throws PrinterException {
        // Out of paper gets its own message. Any other state that is not normal, for example 4,
        // gives "Printer state 4".
        int state = service.updatePrinterState();
        if (state != SunmiPrinterService.STATE_NORMAL) {
            throw new PrinterException(state, state == SunmiPrinterService.STATE_OUT_OF_PAPER
                    ? "Printer out of paper" : "Printer state " + state);
        }
    }

    @Override
    protected void printText(String text) {
        // The print calls return nothing here, so a failure after start is not reported.
        service.printText(text);
    }

    @Override
    protected void printBitmap(Bitmap bitmap) {
        service.printBitmap(bitmap);
    }

    @Override
    protected void printQrCode(String text) {
        service.printQRCode(text);
    }

    @Override
    protected void printBarcode128(String code) {
        service.printBarCode(code);
    }

    @Override
    protected void feedLines(int lines) {
        service.lineWrap(lines);
    }

    @Override
    protected void cutPaper() {
        service.cutPaper();
    }
}
