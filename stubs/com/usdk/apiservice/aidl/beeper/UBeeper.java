package com.usdk.apiservice.aidl.beeper;

import android.os.RemoteException;

/**
 * Stand-in for the APOS device service's beeper (com.usdk.apiservice); there is no speaker here,
 * so a beep is silent.
 */
public class UBeeper {

    public void startBeep(int milliseconds) throws RemoteException {
        // silent
    }
}
