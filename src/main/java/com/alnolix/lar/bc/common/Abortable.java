package com.alnolix.lar.bc.common;

/**
 * Something running that can be stopped.
 */
public interface Abortable {

    /**
     * @return true if something was running and was stopped.
     */
    boolean abort();
}
