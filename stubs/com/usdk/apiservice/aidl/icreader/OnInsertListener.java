package com.usdk.apiservice.aidl.icreader;

/**
 * Stand-in for the APOS device service's chip-slot listener (com.usdk.apiservice).
 */
public interface OnInsertListener {

    void onCardInsert();

    void onFail(int code);

    abstract class Stub implements OnInsertListener {
    }
}
