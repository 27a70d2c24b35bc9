package com.alnolix.lar.bc.apos.chip;

import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.usdk.apiservice.aidl.data.BytesValue;
import com.usdk.apiservice.aidl.icreader.UICCpuReader;
import com.usdk.apiservice.aidl.rfreader.URFReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Talks to the chip of a card, in the chip slot (getICC) or on the contactless field (getRF).
 * Each operation keeps the reader's status for getStatus: 0, or the reader's error code.
 */
public abstract class ChipCommander {

    /** Status of an operation the device service failed to carry out. */
    public static final int STATUS_SERVICE_ERROR = -1;

    private static final Logger LOG = LoggerFactory.getLogger("APOSChipController");

    private int status;

    public static ChipCommander getICC() {
        final UICCpuReader ic = DeviceHelper.me().getICReader();
        return new ChipCommander() {
            @Override
            int powerUp(BytesValue atr) throws RemoteException {
                return ic.powerUp(atr);
            }

            @Override
            int exchange(byte[] apdu, BytesValue answer) throws RemoteException {
                return ic.exchangeApdu(apdu, answer);
            }

            @Override
            void powerDown() throws RemoteException {
                ic.powerDown();
            }
        };
    }

    public static ChipCommander getRF() {
        final URFReader rf = DeviceHelper.me().getRFReader();
        return new ChipCommander() {
            @Override
            int powerUp(BytesValue atr) throws RemoteException {
                return rf.activate(atr);
            }

            @Override
            int exchange(byte[] apdu, BytesValue answer) throws RemoteException {
                return rf.exchangeApdu(apdu, answer);
            }

            @Override
            void powerDown() throws RemoteException {
                rf.halt();
            }
        };
    }

    abstract int powerUp(BytesValue atr) throws RemoteException;

    abstract int exchange(byte[] apdu, BytesValue answer) throws RemoteException;

    abstract void powerDown() throws RemoteException;

    /** The card's ATR, or null when it could not be powered (see getStatus). */
    public byte[] powerOn() {
        BytesValue atr = new BytesValue();
        try {
            status = powerUp(atr);
        } catch (RemoteException e) {
            LOG.error("powerOn", e);
            status = STATUS_SERVICE_ERROR;
        }
        return status == 0 ? atr.getData() : null;
    }

    /** The card's answer to the APDU, or null when it could not be sent (see getStatus). */
    public byte[] command(byte[] apdu) {
        BytesValue answer = new BytesValue();
        try {
            status = exchange(apdu, answer);
        } catch (RemoteException e) {
            LOG.error("command", e);
            status = STATUS_SERVICE_ERROR;
        }
        return status == 0 ? answer.getData() : null;
    }

    public void powerOff() {
        try {
            powerDown();
            status = 0;
        } catch (RemoteException e) {
            LOG.error("powerOff", e);
            status = STATUS_SERVICE_ERROR;
        }
    }

    public int getStatus() {
        return status;
    }

    /** Stops talking to the card: it is powered off, so a command under way ends. */
    public void stop() {
        powerOff();
    }
}
