package br.com.gertec.ppcomp.exceptions;

import br.com.gertec.ppcomp.PPCompException;

/**
 * Stand-in for Gertec's PPComp library: PP_PROCESSING (1), the started command is still running;
 * call its Get method again.
 */
public class PPCompProcessingException extends PPCompException {

    public PPCompProcessingException(String description) {
        super(1, description);
    }
}
