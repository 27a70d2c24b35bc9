package com.usdk.apiservice.aidl.icreader;

import android.os.RemoteException;

import com.usdk.apiservice.aidl.SimulatedCard;
import com.usdk.apiservice.aidl.UDeviceService;
import com.usdk.apiservice.aidl.data.BytesValue;

/**
 * Stand-in for the APOS device service's chip card reader (com.usdk.apiservice): it reports the
 * card inserted into the slot and talks to its chip.
 */
public class UICCpuReader {

    public static final int ERROR_NOT_POWERED = 0xE2;
    public static final int ERROR_NOT_CPU_CARD = 0xE3;
    public static final int ERROR_NO_CARD = 0xFB;

    private final UDeviceService service;
    private OnInsertListener listener;
    private SimulatedCard powered;

    public UICCpuReader(UDeviceService service) {
        this.service = service;
    }

    /** Waits for a card; one already in the slot is reported at once. */
    public synchronized void searchCard(OnInsertListener listener) throws RemoteException {
        this.listener = listener;
        cardChanged();
    }

    public synchronized void stopSearch() throws RemoteException {
        listener = null;
    }

    public boolean isCardIn() throws RemoteException {
        return service.insertedCard() != null;
    }

    /** Powers the chip up and answers its ATR. */
    public synchronized int powerUp(BytesValue atr) throws RemoteException {
        SimulatedCard card = service.insertedCard();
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

    public synchronized int exchangeApdu(byte[] apdu, BytesValue response) throws RemoteException {
        SimulatedCard card = service.insertedCard();
        if (card == null) {
            return ERROR_NO_CARD;
        }
        if (card != powered) {
            return ERROR_NOT_POWERED;
        }
        response.setData(card.exchange(apdu));
        return 0;
    }

    public synchronized void powerDown() throws RemoteException {
        powered = null;
    }

    /** Called by the service when a card goes in or out of the slot. */
    public synchronized void cardChanged() {
        if (service.insertedCard() == null) {
            powered = null;
        } else if (listener != null) {
            final OnInsertListener found = listener;
            listener = null;
            UDeviceService.post(found::onCardInsert);
        }
    }
}
