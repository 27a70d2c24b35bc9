package com.usdk.apiservice.aidl.pinpad;

/**
 * Stand-in for the APOS device service's PIN entry listener (com.usdk.apiservice).
 */
public interface OnPinEntryListener {

    /** A key was pressed; length is the number of digits entered so far. */
    void onInput(int length, int key);

    /** ENTER: the encrypted PIN block, or none when no digit was entered. */
    void onConfirm(byte[] pinBlock, boolean isNonePin);

    void onCancel();

    void onError(int code);

    abstract class Stub implements OnPinEntryListener {
    }
}
