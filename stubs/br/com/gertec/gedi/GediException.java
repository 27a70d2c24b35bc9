package br.com.gertec.gedi;

/**
 * Stand-in for the Gertec GPOS700 device library's error (br.com.gertec.gedi, not served).
 */
public class GediException extends Exception {

    private final int errorCode;

    public GediException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
