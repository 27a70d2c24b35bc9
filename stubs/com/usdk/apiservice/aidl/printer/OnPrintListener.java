// Stand-in for the APOS device service's print listener (com.usdk.apiservice, not served).
package com.usdk.apiservice.aidl.printer;

public interface OnPrintListener {
    void onFinish();

    void onError(int error);
}
