package com.usdk.apiservice.aidl.rfreader;

import android.os.RemoteException;

import com.usdk.apiservice.aidl.SimulatedCard;
import com.usdk.apiservice.aidl.SimulatedReader;
import com.usdk.apiservice.aidl.UDeviceService;
import com.usdk.apiservice.aidl.data.BytesValue;

/**
 * Stand-in for the APOS device service's contactless reader (com.usdk.apiservice): it reports the
 * card held on the field and talks to its chip once activated.
 */
public class URFReader extends SimulatedReader<OnPassListener> {

    public static final int CPU_CARD = 0x01;
    public static final int ERROR_NOT_ACTIVE = 0xA3;
    public static final int ERROR_NO_CARD = 0xB3;

    public URFReader(UDeviceService service) {
        super(service, ERROR_NO_CARD, ERROR_NOT_ACTIVE);
    }

    /** Deactivates the card on the field. */
    public synchronized void halt() throws RemoteException {
        powered = null;
    }

    /** Activates the card on the field and answers its ATR. */
    public synchronized int activate(BytesValue atr) throws RemoteException {
        SimulatedCard card = card();
        if (card == null || card.getAtr() == null) {
            return ERROR_NO_CARD;
        }
        powered = card;
        atr.setData(card.getAtr());
        return 0;
    }

    @Override
    protected SimulatedCard card() {
        return service.cardInField();
    }

    @Override
    protected void report(OnPassListener listener) {
        listener.onCardPass(CPU_CARD);
    }
}
