package com.belrelia.dtefmobile.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.belrelia.dtefmobile.util.PrintUtils;
import com.belrelia.mobile.logger.Log;
import com.belrelia.mobile.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A terminal's receipt printer. Holds what every printer shares: its context, walking the items of
 * layouts in order and answering once through the callback; each device printer adds init() and its
 * device calls.
 * <p>
 * Item data, in layouts as in printPOS and printBarcode, follows PrintType: text, images and QR
 * codes are Base64, barcodes plain, line feeds a decimal count.
 */
public abstract class SmartPrinter {

    /**
     * Error code for a job that failed without a device error (bad item data, a device SDK fault).
     */
    public static final int ERROR_UNKNOWN = -1;

    private static final Logger LOGGER = Log.getLogger(SmartPrinter.class);

    protected final Context context;

    public interface PrinterCallback {
        void onSuccess();

        void onError(int errorCode, String message);
    }

    /**
     * A device call that failed, with the device's error code.
     */
    protected static class PrinterException extends Exception {
        private final int errorCode;

        public PrinterException(int errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }
    }

    private interface DeviceCall {
        void run() throws PrinterException;
    }

    protected SmartPrinter(Context context) {
        this.context = context;
    }

    public abstract boolean init();

    public Context getContext() {
        return context;
    }

    /**
     * Before a job's first device call.
     */
    protected void start() throws PrinterException {
    }

    protected abstract void printText(String text) throws PrinterException;

    protected abstract void printBitmap(Bitmap bitmap) throws PrinterException;

    protected abstract void printQrCode(String text) throws PrinterException;

    protected abstract void printBarcode128(String code) throws PrinterException;

    protected abstract void feedLines(int lines) throws PrinterException;

    protected abstract void cutPaper() throws PrinterException;

    /**
     * After a job's last device call: a device that collects a job prints it here.
     */
    protected void finish() throws PrinterException {
    }

    public void print(PrintLayoutBuilder.PrintLayout printLayout, PrinterCallback callback) {
        print(new PrintLayoutBuilder.PrintLayout[]{printLayout}, callback);
    }

    /**
     * Prints the layouts as one job.
     */
    public void print(PrintLayoutBuilder.PrintLayout[] printLayouts, PrinterCallback callback) {
        List<PrintType> types = new ArrayList<>();
        List<String> data = new ArrayList<>();
        for (PrintLayoutBuilder.PrintLayout printLayout : printLayouts) {
            for (PrintLayoutBuilder.PrintItem printItem : printLayout.getItems()) {
                types.add(printItem.getPrintType());
                data.add(printItem.getData());
            }
        }
        execute(types, data, callback);
    }

    public void printPOS(PrintType printType, byte[] data, PrinterCallback callback) {
        execute(Collections.singletonList(printType),
                Collections.singletonList(new String(data, StandardCharsets.UTF_8)), callback);
    }

    /**
     * Prints on the caller's thread and returns 0, or the error code.
     */
    public int printBarcode(PrintType printType, byte[] data) {
        return execute(Collections.singletonList(printType),
                Collections.singletonList(new String(data, StandardCharsets.UTF_8)), null);
    }

    public void printBarcode(PrintType printType, byte[] data, PrinterCallback callback) {
        printPOS(printType, data, callback);
    }

    /**
     * One job at a time: every item is read before the first device call (bad data prints
     * nothing), the device calls run in order and stop at the first error.
     */
    private synchronized int execute(List<PrintType> types, List<String> data, PrinterCallback callback) {
        int errorCode = 0;
        String message = null;
        try {
            List<DeviceCall> calls = new ArrayList<>();
            for (int i = 0; i < types.size(); i++) {
                calls.add(deviceCall(types.get(i), data.get(i)));
            }
            start();
            for (DeviceCall call : calls) {
                call.run();
            }
            finish();
        } catch (PrinterException exception) {
            errorCode = exception.errorCode;
            message = exception.getMessage();
        } catch (RuntimeException exception) {
            errorCode = ERROR_UNKNOWN;
            message = String.valueOf(exception.getMessage());
        }
        if (errorCode != 0) {
            LOGGER.error("print error " + errorCode + ": " + message);
        }
        if (callback != null) {
            if (errorCode == 0) {
                callback.onSuccess();
            } else {
                callback.onError(errorCode, message);
            }
        }
        return errorCode;
    }

    private DeviceCall deviceCall(PrintType printType, String data) {
        switch (printType) {
            case PRINT_TEXT: {
                String text = decodeText(data);
                return () -> printText(text);
            }
            case PRINT_QRCODE: {
                String text = decodeText(data);
                return () -> printQrCode(text);
            }
            case PRINT_IMG_BMP: {
                Bitmap bitmap = decodeBitmap(data);
                return () -> printBitmap(bitmap);
            }
            case PRINT_IMG: {
                // Any image: one wider than the paper is scaled down to it.
                Bitmap image = decodeBitmap(data);
                Bitmap bitmap = image.getWidth() <= PrintUtils.PAPER_WIDTH ? image : Bitmap.createScaledBitmap(image,
                        PrintUtils.PAPER_WIDTH, image.getHeight() * PrintUtils.PAPER_WIDTH / image.getWidth(), true);
                return () -> printBitmap(bitmap);
            }
            case PRINT_BARCODE_CODE_128:
                return () -> printBarcode128(data);
            case PRINT_LINE_FEED:
            case PRINT_AUTOMATIC_LINE_FEED: {
                int lines = Integer.parseInt(data.trim());
                return () -> feedLines(lines);
            }
            default:
                return this::cutPaper;
        }
    }

    private static String decodeText(String data) {
        return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    private static Bitmap decodeBitmap(String data) {
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new IllegalArgumentException("not an image");
        }
        return bitmap;
    }
}
