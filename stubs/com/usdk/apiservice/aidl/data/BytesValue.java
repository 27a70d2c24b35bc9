package com.usdk.apiservice.aidl.data;

/**
 * Stand-in for the APOS device service's out-parameter holder (com.usdk.apiservice): a call that
 * answers a status code hands its bytes back in one of these.
 */
public class BytesValue {

    private byte[] data = new byte[0];

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
