package com.usdk.apiservice.aidl.rfreader;

import android.os.RemoteException;

import com.usdk.apiservice.aidl.SimulatedCard;
import com.usdk.apiservice.aidl.UDeviceService;
import com.usdk.apiservice.aidl.data.BytesValue;

/**
 * Stand-in for the APOS device service's contactless reader (com.usdk.apiservice): it reports the
 * card held on the field and talks to its chip once activated.
 */
public class URFReader {

    public static final int CPU_CARD = 0x01;
    public static final int ERROR_NOT_ACTIVE = 0xA3;
    public static final int ERROR_NO_CARD = 0xB3;

    private final UDeviceService service;
    private OnPassListener listener;
    private SimulatedCard active;

    public URFReader(UDeviceService service) {
        this.service = service;
    }

    /** Waits for a card on the field; one already there is reported at once. */
    public synchronized void searchCard(OnPassListener listener) throws RemoteException {
        this.listener = listener;
        cardChanged();
    }

    public synchronized void stopSearch() throws RemoteException {
        listener = null;
    }

    /** Deactivates the card on the field. */
    public synchronized void halt() throws RemoteException {
        active = null;
    }

    /** Activates the card on the field and answers its ATR. */
    public synchronized int activate(BytesValue atr) throws RemoteException {
        SimulatedCard card = service.cardInField();
        if (card == null || card.getAtr() == null) {
            return ERROR_NO_CARD;
        }
        active = card;
        atr.setData(card.getAtr());
        return 0;
    }

    public synchronized int exchangeApdu(byte[] apdu, BytesValue response) throws RemoteException {
        SimulatedCard card = service.cardInField();
        if (card == null) {
            return ERROR_NO_CARD;
        }
        if (card != active) {
            return ERROR_NOT_ACTIVE;
        }
        response.setData(card.exchange(apdu));
        return 0;
    }

    /** Called by the service when a card comes onto or leaves the field. */
    public synchronized void cardChanged() {
        if (service.cardInField() == null) {
            active = null;
        } else if (listener != null) {
            final OnPassListener found = listener;
            listener = null;
            UDeviceService.post(() -> found.onCardPass(CPU_CARD));
        }
    }
}
