package com.alnolix.lar.bc.common.protection;

import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;

/**
 * Guards the library against output handlers; holds the handler used when there is none.
 */
public final class PinpadOutputHandlerProtectorProxy {

    /**
     * An empty implementation of PinpadOutputHandler: results given to it are dropped.
     */
    public static final PinpadOutputHandler NOTHING = new PinpadOutputHandler() {

        @Override
        public void onPinpadResult(PinpadOutput output) {
            // Nothing to do.
        }
    };

    private PinpadOutputHandlerProtectorProxy() {
    }
}
