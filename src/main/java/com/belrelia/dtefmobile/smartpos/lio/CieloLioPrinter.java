/*
 * Prints on a Cielo LIO through PrinterManager. Every element call is given the one shared
 * listener, which stores the outcome in errorCode and errorMessage. check reads those fields right
 * after each call, so it relies on the listener having answered before the call returns.
 */
package com.belrelia.dtefmobile.smartpos.lio;

import android.content.Context;
import android.graphics.Bitmap;

import com.belrelia.dtefmobile.printer.SmartPrinter;

import cielo.sdk.printer.PrinterListener;
import cielo.sdk.printer.PrinterManager;

/**
 * Cielo LIO printer: every call prints at once and answers a listener before it returns.
 */
public class CieloLioPrinter extends SmartPrinter {

    private PrinterManager printerManager;
    /**
     * Written by the listener and read by check; 0 means the last call succeeded.
     */
    private int errorCode;
    private String errorMessage;

    private final PrinterListener listener = new PrinterListener() {
        @Override
        public void onPrintSuccess() {
            // Success resets the code, so an earlier failure does not make later elements throw.
            // errorMessage keeps its old text, but it is only read while the code is nonzero.
            errorCode = 0;
        }

        @Override
        public void onError(int code, String message) {
            // For example, onError(5, text) makes the following check throw PrinterException(5,
            // text).
            errorCode = code;
            errorMessage = message;
        }
    };

    public CieloLioPrinter(Context context) {
        super(context);
    }

    @Override
    public boolean init() {
        printerManager = new PrinterManager(context);
        return true;
    }

    @Override
    protected void printText(String text) throws PrinterException {
        printerManager.printText(text, listener);
        // Checked straight after the call. If the listener had not answered yet, the code from the
        // previous element would be read.
        check();
    }

    @Override
    protected void printBitmap(Bitmap bitmap) throws PrinterException {
        printerManager.printImage(bitmap, listener);
        check();
    }

    @Override
    protected void printQrCode(String text) throws PrinterException {
        printerManager.printQrCode(text, listener);
        check();
    }

    @Override
    protected void printBarcode128(String code) throws PrinterException {
        printerManager.printBarcode(code, listener);
        check();
    }

    @Override
    protected void feedLines(int lines) throws PrinterException {
        printerManager.feed(lines, listener);
        check();
    }

    @Override
    protected void cutPaper() throws PrinterException {
        printerManager.cut(listener);
        check();
    }

    private void check() throws PrinterException {
        // A nonzero code throws with the message the listener stored alongside it.
        if (errorCode != 0) {
            throw new PrinterException(errorCode, errorMessage);
        }
    }
}
