package br.com.gertec.ppcomp.exceptions;

import br.com.gertec.ppcomp.PPCompException;

/**
 * Stand-in for Gertec's PPComp library: PP_TABEXP (20), the table timestamp the command gave is not
 * the one of the tables loaded in the pinpad; the tables must be loaded again.
 */
public class PPCompTabExpException extends PPCompException {

    public PPCompTabExpException() {
        super(20, "TABELAS EXPIRADAS");
    }
}
