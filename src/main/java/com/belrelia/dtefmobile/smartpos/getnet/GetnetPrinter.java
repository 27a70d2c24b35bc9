/*
 * Prints on a Getnet terminal through GetnetPrinterService. Each element is only added to the
 * service's job, and finish prints the whole job with one print call and checks its status.
 */
package com.belrelia.dtefmobile.smartpos.getnet;

import android.content.Context;
import android.graphics.Bitmap;

import com.belrelia.dtefmobile.printer.SmartPrinter;
import com.getnet.posdigital.printer.GetnetPrinterService;

/**
 * Getnet printer: the job is collected in the printer service and printed at the end.
 */
public class GetnetPrinter extends SmartPrinter {

    private GetnetPrinterService printerService;

    public GetnetPrinter(Context context) {
        super(context);
    }

    @Override
    public boolean init() {
        // A new service is made on every init, and init always reports success. The add methods
        // need init to have run first, or printerService is still null.
        printerService = new GetnetPrinterService(context);
        return true;
    }

    @Override
    protected void printText(String text) {
        printerService.addText(text);
    }

    @Override
    protected void printBitmap(Bitmap bitmap) {
        printerService.addImage(bitmap);
    }

    @Override
    protected void printQrCode(String text) {
        printerService.addQrCode(text);
    }

    @Override
    protected void printBarcode128(String code) {
        printerService.addBarcode(code);
    }

    @Override
    protected void feedLines(int lines) {
        printerService.addBlankLines(lines);
    }

    @Override
    protected void cutPaper() {
        printerService.addCut();
    }

    @Override
    protected void finish() throws PrinterException {
        int status = printerService.print();
        // Any status other than SUCCESS throws, with the raw status in the message. For example,
        // status 3 gives "Getnet printer status 3".
        if (status != GetnetPrinterService.SUCCESS) {
            throw new PrinterException(status, "Getnet printer status " + status);
        }
    }
}
