package cielo.sdk.printer;

/**
 * Stand-in for the Cielo LIO SDK's print listener (not served).
 */
public interface PrinterListener {
    void onPrintSuccess();

    void onError(int code, String message);
}
