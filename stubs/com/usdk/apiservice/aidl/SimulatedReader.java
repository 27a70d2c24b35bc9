package com.usdk.apiservice.aidl;

import android.os.RemoteException;

import com.usdk.apiservice.aidl.data.BytesValue;

/**
 * What the APOS chip and contactless reader stand-ins share: the search for a card (reported to a
 * listener L) and the APDUs to the card powered up, which is forgotten when it leaves the reader.
 */
public abstract class SimulatedReader<L> {

    protected final UDeviceService service;
    /** The card powered up, or null. */
    protected SimulatedCard powered;
    private final int noCard;
    private final int notPowered;
    private L listener;

    /** noCard and notPowered are the reader's error codes for APDUs without a powered card. */
    protected SimulatedReader(UDeviceService service, int noCard, int notPowered) {
        this.service = service;
        this.noCard = noCard;
        this.notPowered = notPowered;
    }

    /** The card in the reader, or null. */
    protected abstract SimulatedCard card();

    /** Tells the listener of a search that a card is in the reader. */
    protected abstract void report(L listener);

    /** Waits for a card; one already in the reader is reported at once. */
    public synchronized void searchCard(L listener) throws RemoteException {
        this.listener = listener;
        cardChanged();
    }

    public synchronized void stopSearch() throws RemoteException {
        listener = null;
    }

    public synchronized int exchangeApdu(byte[] apdu, BytesValue response) throws RemoteException {
        SimulatedCard card = card();
        if (card == null) {
            return noCard;
        }
        if (card != powered) {
            return notPowered;
        }
        response.setData(card.exchange(apdu));
        return 0;
    }

    /** Called by the service when a card goes into or out of the reader. */
    public synchronized void cardChanged() {
        if (card() == null) {
            powered = null;
        } else if (listener != null) {
            final L found = listener;
            listener = null;
            UDeviceService.post(() -> report(found));
        }
    }
}
