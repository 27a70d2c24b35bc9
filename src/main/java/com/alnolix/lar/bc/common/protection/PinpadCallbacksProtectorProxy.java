package com.alnolix.lar.bc.common.protection;

import com.alnolix.lar.bc.PinpadCallbacks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A proxy wrapper for PinpadCallbacks that protect from user's malicious callbacks.
 */
public class PinpadCallbacksProtectorProxy implements PinpadCallbacks {

    /**
     * Every callback call is guarded against any Throwable, Errors included; it is logged at trace
     * level and never reaches the caller.
     */
    private static final Logger LOG = LoggerFactory.getLogger("PinpadCallbacks");

    /**
     * An empty implementation of PinpadCallbacks used if null is passed to the proxy.
     */
    public static final PinpadCallbacks NOTHING = new PinpadCallbacks() {

        @Override
        public void onShowMenu(int titleId, String titleParameter, String[] items, MenuResult menuResult) {
            // Sets the result (0, 0) straight away, so a menu shown with no user callbacks still
            // gets an answer.
            menuResult.setResult(0, 0);
        }

        @Override
        public void onAbort() {
            // Nothing to do.
        }

        @Override
        public int onShowMessage(int messageId, String line2) {
            return 0;
        }

        @Override
        public int onShowPinEntry(String line1, long amount, int numDigits) {
            return 0;
        }
    };


    private final PinpadCallbacks callbacks;

    /**
     * Wraps the user defined callbacks with a protecting proxy.
     * Also converts null refs to an empty implementation.
     * @param callbacks User callbacks.
     * @return A wrapper to be used internally.
     */
    public static PinpadCallbacks wrap(PinpadCallbacks callbacks) {
        // Always makes a new proxy, so wrapping a proxy nests it.
        return new PinpadCallbacksProtectorProxy(callbacks);
    }

    private PinpadCallbacksProtectorProxy(PinpadCallbacks callbacks) {
        // Null becomes NOTHING, so the methods below need no null check.
        this.callbacks = callbacks == null ? NOTHING : callbacks;
    }


    @Override
    public int onShowMessage(int messageId, String line2) {
        try {
            return callbacks.onShowMessage(messageId, line2);
        } catch (Throwable e) {
            LOG.trace("Exception Ignored ", e);
            // An int-returning callback that throws is treated as if it returned 0.
            return 0;
        }
    }

    @Override
    public int onShowPinEntry(String line1, long amount, int numDigits) {
        try {
            return callbacks.onShowPinEntry(line1, amount, numDigits);
        } catch (Throwable e) {
            LOG.trace("Exception Ignored ", e);
            return 0;
        }
    }

    @Override
    public void onAbort() {
        try {
            callbacks.onAbort();
        } catch (Throwable e) {
            LOG.trace("Exception Ignored ", e);
        }
    }

    @Override
    public void onShowMenu(final int titleId, final String titleParameter, final String[] items, final MenuResult menuResult) {
        try {
            callbacks.onShowMenu(titleId, titleParameter, items, menuResult);
        } catch (Throwable e) {
            LOG.trace("Exception Ignored ", e);
        }
    }

}
