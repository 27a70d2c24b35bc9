package com.usdk.apiservice.aidl.printer;

/**
 * Stand-in for the APOS device service's print listener (com.usdk.apiservice, not served).
 */
public interface OnPrintListener {
    void onFinish();

    void onError(int error);
}
