package com.usdk.apiservice.aidl.rfreader;

/**
 * Stand-in for the APOS device service's contactless listener (com.usdk.apiservice).
 */
public interface OnPassListener {

    void onCardPass(int type);

    void onFail(int code);

    abstract class Stub implements OnPassListener {
    }
}
