package com.alnolix.lar.bc;

/**
 * Receives the result of an asynchronous pinpad command.
 */
public interface PinpadOutputHandler {

    void onPinpadResult(PinpadOutput output);
}
