package com.usdk.apiservice.aidl;

import com.usdk.apiservice.aidl.beeper.UBeeper;
import com.usdk.apiservice.aidl.emv.UEMV;
import com.usdk.apiservice.aidl.icreader.UICCpuReader;
import com.usdk.apiservice.aidl.magreader.UMagReader;
import com.usdk.apiservice.aidl.pinpad.UPinpad;
import com.usdk.apiservice.aidl.printer.UPrinter;
import com.usdk.apiservice.aidl.rfreader.URFReader;

/**
 * Stand-in for the APOS terminal's device service (com.usdk.apiservice), a system service that
 * the terminal serves over Binder; here it lives in the process. It hands out the card readers,
 * the beeper, the PIN pad and the EMV kernel, and it plays the card holder: a caller swipes,
 * inserts or taps a {@link SimulatedCard} and takes it away with {@link #removeCard()}.
 */
public final class UDeviceService {

    private static UDeviceService service;

    private final UICCpuReader icReader = new UICCpuReader(this);
    private final URFReader rfReader = new URFReader(this);
    private final UMagReader magReader = new UMagReader();
    private final UBeeper beeper = new UBeeper();
    private final UPinpad pinpad = new UPinpad();
    private final UEMV emv = new UEMV(this);
    private final UPrinter printer = new UPrinter();

    private volatile SimulatedCard inserted;
    private volatile SimulatedCard inField;

    private UDeviceService() {
    }

    /** Binds the service; every binding reaches the same service. */
    public static synchronized UDeviceService bind() {
        if (service == null) {
            service = new UDeviceService();
        }
        return service;
    }

    public UICCpuReader getICReader() {
        return icReader;
    }

    public URFReader getRFReader() {
        return rfReader;
    }

    public UMagReader getMagCardReader() {
        return magReader;
    }

    public UBeeper getBeeper() {
        return beeper;
    }

    public UPinpad getPinpad() {
        return pinpad;
    }

    public UEMV getEMV() {
        return emv;
    }

    public UPrinter getPrinter() {
        return printer;
    }

    /** Swipes the card; only a reader that is searching reads it. Answers whether one did. */
    public boolean swipe(SimulatedCard card) {
        return magReader.swiped(card);
    }

    /** Inserts the card into the chip slot, where it stays until removeCard(). */
    public void insert(SimulatedCard card) {
        inserted = card;
        icReader.cardChanged();
    }

    /** Holds the card on the contactless field, where it stays until removeCard(). */
    public void tap(SimulatedCard card) {
        inField = card;
        rfReader.cardChanged();
    }

    /** Takes the card out of the slot and off the field. */
    public void removeCard() {
        inserted = null;
        inField = null;
        icReader.cardChanged();
        rfReader.cardChanged();
    }

    public SimulatedCard insertedCard() {
        return inserted;
    }

    public SimulatedCard cardInField() {
        return inField;
    }

    /** Listeners are called on a Binder thread of the service, never on the caller's thread. */
    public static void post(Runnable call) {
        Thread binder = new Thread(call, "usdk-binder");
        binder.setDaemon(true);
        binder.start();
    }
}
