package br.com.gertec.ppcomp;

/**
 * Stand-in for Gertec's PPComp library (br.com.gertec.ppcomp, the terminal's pinpad API): a
 * pinpad command that did not end with PP_OK, carrying its ABECS return code and a text.
 */
public class PPCompException extends Exception {

    private final int errorCode;

    public PPCompException(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return getMessage();
    }
}
