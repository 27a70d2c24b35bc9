// Stand-in for the Cielo LIO SDK's print listener (not served).
package cielo.sdk.printer;

public interface PrinterListener {
    void onPrintSuccess();

    void onError(int code, String message);
}
