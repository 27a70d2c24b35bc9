package br.com.gertec.ppcomp.exceptions;

import br.com.gertec.ppcomp.PPCompException;

/**
 * Stand-in for Gertec's PPComp library: PP_NOTIFY (2), the started command goes on and asks the
 * application to show a message.
 */
public class PPCompNotifyException extends PPCompException {

    public PPCompNotifyException(String msgNotify) {
        super(2, msgNotify);
    }

    public String getMsgNotify() {
        return getMessage();
    }
}
