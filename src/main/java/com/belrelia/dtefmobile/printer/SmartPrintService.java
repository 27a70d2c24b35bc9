/*
 * Picks one device-specific SmartPrinter in init() and forwards print jobs to it. Checks in
 * SmartUtil and FlavorType values decide which printer class is created. init() returns false when
 * nothing matches and otherwise returns what the printer's own init() reports. Until init() has
 * assigned a printer, every print and printBarcode call either does nothing or returns -1. Layout
 * and raw print calls each run on a new thread and report through the callback, while the
 * int-returning print blocks the caller until that callback fires.
 */
package com.belrelia.dtefmobile.printer;

import android.content.Context;
import android.util.Base64;

import com.belrelia.dtefmobile.model.FlavorType;
import com.belrelia.dtefmobile.smartpos.SmartUtil;
import com.belrelia.dtefmobile.smartpos.gertec.GPOS700Printer;
import com.belrelia.dtefmobile.smartpos.getnet.GetnetPrinter;
import com.belrelia.dtefmobile.smartpos.ingenico.APOSPrinter;
import com.belrelia.dtefmobile.smartpos.linxpay.LinxPayPrinter;
import com.belrelia.dtefmobile.smartpos.lio.CieloLioPrinter;
import com.belrelia.dtefmobile.smartpos.sunmi.SUNMIPrinter;
import com.belrelia.dtefmobile.util.PrintUtils;
import com.belrelia.mobile.logger.Log;
import com.belrelia.mobile.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import static com.belrelia.dtefmobile.printer.PrintType.PRINT_IMG_BMP;
import static com.belrelia.dtefmobile.printer.PrintType.PRINT_TEXT;

public class SmartPrintService {

    private static final Logger LOGGER = Log.getLogger(SmartPrintService.class);
    /**
     * Shared instance, created on the first getInstance() call.
     */
    private static SmartPrintService smartPrintService = null;
    /**
     * Set by init(). It stays null when no branch matches, and a later init() that matches nothing
     * leaves any earlier printer in place.
     */
    private SmartPrinter smartPrinter;
    /**
     * When false, raw text jobs are re-rendered as bitmaps in the callback overload of print; only
     * init(Context, boolean) changes it.
     */
    private boolean legacy = true;

    public static SmartPrintService getInstance() {
        if (smartPrintService == null) {
            smartPrintService = new SmartPrintService();
        }
        return smartPrintService;
    }

    public boolean init(Context context) {
        // Checked before the flavor checks, so it takes precedence over them.
        if (SmartUtil.isPOSLinxPay(context)) {
            smartPrinter = new LinxPayPrinter(context);
            LOGGER.debug("LinxPayPrinter");
        } else if ("linx".equalsIgnoreCase(FlavorType.LINX.getValue()) ||
                "linx".equalsIgnoreCase(FlavorType.STONE.getValue())) {
            // Device checks run in a fixed order and the first match wins; no match returns false
            // without touching smartPrinter.
            if (SmartUtil.isPOSIngenico()) {
                smartPrinter = new APOSPrinter(context);
                LOGGER.debug("APOSPrinter");
            } else if (SmartUtil.isPOSGertec()) {
                smartPrinter = new GPOS700Printer(context);
                LOGGER.debug("GPOS700Printer");
            } else if (SmartUtil.isPOSCieloLio()) {
                smartPrinter = new CieloLioPrinter(context);
                LOGGER.debug("CieloLioPrinter");
            } else if (SmartUtil.isPOSSunmi()) {
                smartPrinter = new SUNMIPrinter(context);
                LOGGER.debug("SUNMIPrinter");
            } else {
                return false;
            }
        } else if ("linx".equalsIgnoreCase(FlavorType.GETNET.getValue())) {
            smartPrinter = new GetnetPrinter(context);
            LOGGER.debug("GetnetPrinter");
        } else {
            return false;
        }
        // The printer stays assigned even if its own init() fails, so later print calls still
        // reach it.
        boolean result = smartPrinter.init();
        LOGGER.debug("smartPrinter: " + result);
        return result;
    }

    public boolean init(Context context, boolean legacy) {
        LOGGER.debug("legacy mode: " + legacy);
        // Set before init runs, and kept even if init returns false.
        this.legacy = legacy;
        return init(context);
    }

    private SmartPrinter getSmartPrinter() {
        if (smartPrinter != null) {
            return smartPrinter;
        }
        return null;
    }

    public void print(final PrintLayoutBuilder.PrintLayout printLayout,
                      final SmartPrinter.PrinterCallback callback) {
        // With no printer the call returns at once and the callback is never invoked.
        if (getSmartPrinter() != null) {
            new Thread() {
                @Override
                public void run() {
                    getSmartPrinter().print(printLayout, callback);
                }
            }.start();
        }
    }

    public void print(final PrintLayoutBuilder.PrintLayout[] printLayouts,
                      final SmartPrinter.PrinterCallback callback) {
        if (getSmartPrinter() != null) {
            new Thread() {
                @Override
                public void run() {
                    getSmartPrinter().print(printLayouts, callback);
                }
            }.start();
        }
    }


    /**
     * Blocks until the callback fires and returns 0 on success or the printer's error code; if
     * interrupted while waiting it returns ERROR_UNKNOWN and keeps the thread's interrupt flag.
     */
    public int print(final PrintType printType, final byte[] data) {
        // Starts with no permits, so acquire() waits until one of the callbacks releases it.
        final Semaphore semaphore = new Semaphore(0);
        // Carries the result from the worker thread's callback back to the waiting caller.
        final AtomicInteger atomicInteger = new AtomicInteger();
        if (getSmartPrinter() == null) {
            // No printer: the callback would never release the semaphore
            return -1;
        }
        // The job runs on a worker thread through the callback overload below.
        print(printType, data, new SmartPrinter.PrinterCallback() {
            @Override
            public void onSuccess() {
                atomicInteger.set(0);
                semaphore.release();
            }

            @Override
            public void onError(int errorCode, String message) {
                atomicInteger.set(errorCode);
                semaphore.release();
            }
        });
        try {
            semaphore.acquire();
        } catch (InterruptedException exception) {
            LOGGER.error(exception.getMessage(), exception);
            Thread.currentThread().interrupt();
            return SmartPrinter.ERROR_UNKNOWN;
        }
        return atomicInteger.get();
    }

    public void print(final PrintType printType, final byte[] data, final SmartPrinter.PrinterCallback callback) {
        if (this.getSmartPrinter() != null) {
            new Thread() {
                @Override
                public void run() {
                    // With legacy off, text data is read as Base64 of UTF-8 text, decoded,
                    // rendered to a bitmap at PrintUtils' default size and sent as a Base64
                    // bitmap. Every other type, and all jobs in legacy mode, pass the bytes
                    // through unchanged.
                    if (!legacy && PRINT_TEXT == printType) {
                        byte[] byteData = Base64.decode(data, Base64.DEFAULT);
                        String text = new String(byteData, StandardCharsets.UTF_8);
                        getSmartPrinter().printPOS(PRINT_IMG_BMP, Base64.encode(PrintUtils.createBitmapByteArray(
                                getSmartPrinter().getContext(), text), Base64.DEFAULT), callback);
                    } else {
                        getSmartPrinter().printPOS(printType, data, callback);
                    }
                }
            }.start();
        }
    }

    /**
     * Runs on the calling thread; returns -1 when no printer is set and otherwise the printer's
     * own result.
     */
    public int printBarcode(final PrintType printType, final byte[] data) {
        if (getSmartPrinter() != null) {
            return getSmartPrinter().printBarcode(printType, data);
        }
        return -1;
    }

    /**
     * Runs on the caller's thread, unlike print; without a printer the callback is never called.
     */
    public void printBarcode(final PrintType printType, final byte[] data, final SmartPrinter.PrinterCallback callback) {
        if (getSmartPrinter() != null) {
            getSmartPrinter().printBarcode(printType, data, callback);
        }
    }
}
