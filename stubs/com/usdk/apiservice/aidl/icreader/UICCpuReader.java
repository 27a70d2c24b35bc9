package com.usdk.apiservice.aidl.icreader;

import android.os.RemoteException;

import com.usdk.apiservice.aidl.SimulatedCard;
import com.usdk.apiservice.aidl.SimulatedReader;
import com.usdk.apiservice.aidl.UDeviceService;
import com.usdk.apiservice.aidl.data.BytesValue;

/**
 * Stand-in for the APOS device service's chip card reader (com.usdk.apiservice): it reports the
 * card inserted into the slot and talks to its chip.
 */
public class UICCpuReader extends SimulatedReader<OnInsertListener> {

    public static final int ERROR_NOT_POWERED = 0xE2;
    public static final int ERROR_NOT_CPU_CARD = 0xE3;
    public static final int ERROR_NO_CARD = 0xFB;

    public UICCpuReader(UDeviceService service) {
        super(service, ERROR_NO_CARD, ERROR_NOT_POWERED);
    }

    public boolean isCardIn() throws RemoteException {
        return card() != null;
    }

    /** Powers the chip up and answers its ATR. */
    public synchronized int powerUp(BytesValue atr) throws RemoteException {
        SimulatedCard card = card();
        if (card == null) {
            return ERROR_NO_CARD;
        }
        if (card.getAtr() == null) {
            return ERROR_NOT_CPU_CARD;
        }
        powered = card;
        atr.setData(card.getAtr());
        return 0;
    }

    public synchronized void powerDown() throws RemoteException {
        powered = null;
    }

    @Override
    protected SimulatedCard card() {
        return service.insertedCard();
    }

    @Override
    protected void report(OnInsertListener listener) {
        listener.onCardInsert();
    }
}
