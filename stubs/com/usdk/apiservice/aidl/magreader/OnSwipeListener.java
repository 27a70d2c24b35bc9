package com.usdk.apiservice.aidl.magreader;

import android.os.Bundle;

/**
 * Stand-in for the APOS device service's magnetic stripe listener (com.usdk.apiservice).
 */
public interface OnSwipeListener {

    void onSuccess(Bundle tracks);

    void onError(int code);

    void onTimeout();

    abstract class Stub implements OnSwipeListener {
    }
}
