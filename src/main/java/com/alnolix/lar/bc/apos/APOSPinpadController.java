package com.alnolix.lar.bc.apos;

import static com.alnolix.lar.bc.Pinpad.PP_CANCEL;
import static com.alnolix.lar.bc.Pinpad.PP_ERRPIN;
import static com.alnolix.lar.bc.Pinpad.PP_NOFUNC;
import static com.alnolix.lar.bc.Pinpad.PP_OK;

import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.common.Abortable;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.usdk.apiservice.aidl.pinpad.OnPinEntryListener;
import com.usdk.apiservice.aidl.pinpad.UPinpad;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The terminal's secure PIN pad: PIN entry, encryption under the loaded keys (ABECS methods 1 =
 * master/working key triple-DES, 3 = DUKPT triple-DES; the single-DES methods 0 and 2 are not
 * offered) and the PAN working key that protects PANs in secure mode.
 */
class APOSPinpadController implements Abortable {

    /** The answer of a PIN entry: a PP_* code, the PIN block and the KSN (both hex, or null). */
    interface PinResult {
        void onPin(int rc, String pinBlock, String ksn);
    }

    static final int METHOD_MKWK = 1;
    static final int METHOD_DUKPT = 3;

    private static final Logger LOG = LoggerFactory.getLogger("APOSPinpadController");

    private static final String NO_KSN = "00000000000000000000";

    private final PinpadCallbacks mCallbacks;
    private final UPinpad pinpad;

    /** Master key index of the PAN working key, or -1 before defineWK. */
    private int panKey = -1;
    private PinResult pending;

    APOSPinpadController(PinpadCallbacks callbacks) {
        this.mCallbacks = callbacks;
        this.pinpad = DeviceHelper.me().getPinpad();
    }

    /**
     * Readies the key of a method: the working key wkEnc (hex, under master key keyIdx) is loaded
     * for method 1. Answers PP_OK, PP_NOFUNC for another method or PP_ERRPIN when the key is missing.
     */
    private int key(int method, int keyIdx, String wkEnc) throws RemoteException {
        if (method == METHOD_DUKPT) {
            return pinpad.getDukptKsn(keyIdx) == null ? PP_ERRPIN : PP_OK;
        }
        if (method != METHOD_MKWK) {
            return PP_NOFUNC;
        }
        return pinpad.loadWorkKey(keyIdx, hex(wkEnc)) ? PP_OK : PP_ERRPIN;
    }

    private String ksn(int method, int keyIdx) throws RemoteException {
        return method == METHOD_DUKPT ? hex(pinpad.getDukptKsn(keyIdx)) : NO_KSN;
    }

    /**
     * Enters a PIN on the keypad, showing message (or the amount when message is null) with one
     * onShowPinEntry per key. Answers PP_OK when entry started; the result then goes to result.
     */
    int getPin(final int method, final int keyIdx, String wkEnc, String pan, int min, int max,
               final String message, final long amount, PinResult result) {
        try {
            int rc = key(method, keyIdx, wkEnc);
            if (rc != PP_OK) {
                return rc;
            }
            synchronized (this) {
                pending = result;
            }
            mCallbacks.onShowPinEntry(message, amount, 0);
            boolean started = pinpad.startPinEntry(keyIdx, method == METHOD_DUKPT, pan, min, max,
                    new OnPinEntryListener.Stub() {
                        @Override
                        public void onInput(int length, int key) {
                            mCallbacks.onShowPinEntry(message, amount, length);
                        }

                        @Override
                        public void onConfirm(byte[] pinBlock, boolean isNonePin) {
                            try {
                                finish(PP_OK, pinBlock == null ? null : hex(pinBlock), ksn(method, keyIdx));
                            } catch (RemoteException e) {
                                LOG.error("ksn", e);
                                finish(PP_ERRPIN, null, null);
                            }
                        }

                        @Override
                        public void onCancel() {
                            finish(PP_CANCEL, null, null);
                        }

                        @Override
                        public void onError(int code) {
                            LOG.error("pin entry error {}", code);
                            finish(PP_ERRPIN, null, null);
                        }
                    });
            if (!started) {
                synchronized (this) {
                    pending = null;
                }
                return PP_ERRPIN;
            }
            return PP_OK;
        } catch (RemoteException e) {
            LOG.error("getPin", e);
            return PP_ERRPIN;
        }
    }

    private void finish(int rc, String pinBlock, String ksn) {
        PinResult result;
        synchronized (this) {
            result = pending;
            pending = null;
        }
        if (result != null) {
            result.onPin(rc, pinBlock, ksn);
        }
    }

    /** ENB: encrypts an 8-byte buffer (hex); answers the encrypted buffer and the KSN. */
    PinpadOutput encrypt(int method, int keyIdx, String wkEnc, String buffer) {
        try {
            int rc = key(method, keyIdx, wkEnc);
            byte[] out = rc == PP_OK ? pinpad.encrypt(keyIdx, method == METHOD_DUKPT, hex(buffer)) : null;
            if (out == null) {
                return new PinpadOutput("ENB", rc == PP_OK ? PP_ERRPIN : rc);
            }
            return new PinpadOutput("ENB", hex(out) + ksn(method, keyIdx), PP_OK);
        } catch (RemoteException e) {
            LOG.error("encrypt", e);
            return new PinpadOutput("ENB", PP_ERRPIN);
        }
    }

    /** The KSN of a DUKPT key, or null when none is loaded. */
    String getKsn(int keyIdx) {
        try {
            byte[] ksn = pinpad.getDukptKsn(keyIdx);
            return ksn == null ? null : hex(ksn);
        } catch (RemoteException e) {
            LOG.error("getKsn", e);
            return null;
        }
    }

    /** Loads the PAN working key (hex, under master key keyIdx); answers a PP_* code. */
    int defineWK(int keyIdx, String wkEnc) {
        try {
            int rc = key(METHOD_MKWK, keyIdx, wkEnc);
            if (rc == PP_OK) {
                panKey = keyIdx;
            }
            return rc;
        } catch (RemoteException e) {
            LOG.error("defineWK", e);
            return PP_ERRPIN;
        }
    }

    /**
     * The PAN with its digits enciphered under the PAN working key, keeping its length: each digit
     * is added (mod 10) to a digit of the key's encryption of the digits left in clear, which are
     * the last four and, when keepEnds, the first six too. The host reverses it with the same key.
     */
    String secure(String pan, boolean keepEnds) {
        int head = keepEnds ? Math.min(6, Math.max(0, pan.length() - 4)) : 0;
        int tail = Math.max(head, pan.length() - 4);
        String clear = pan.substring(0, head) + pan.substring(tail);
        try {
            byte[] stream = pinpad.encrypt(panKey, false, hex(String.format(Locale.ROOT, "%-16s", clear).replace(' ', 'F')));
            if (stream == null) {
                LOG.error("secure: no PAN working key");
                return pan;
            }
            StringBuilder out = new StringBuilder(pan.substring(0, head));
            for (int i = head; i < tail; i++) {
                char c = pan.charAt(i);
                out.append(Character.isDigit(c) ? (char) ('0' + (c - '0' + (stream[(i - head) % 8] & 0xff)) % 10) : c);
            }
            return out.append(pan.substring(tail)).toString();
        } catch (RemoteException e) {
            LOG.error("secure", e);
            return pan;
        }
    }

    @Override
    public boolean abort() {
        boolean wasPending;
        synchronized (this) {
            wasPending = pending != null;
            pending = null;
        }
        try {
            pinpad.stopPinEntry();
        } catch (RemoteException e) {
            LOG.error("abort", e);
        }
        return wasPending;
    }

    static byte[] hex(String text) {
        DataHex data = DataHex.H(text.length() / 2);
        data.parse(text);
        return data.getHex();
    }

    static String hex(byte[] bytes) {
        DataHex data = DataHex.H(bytes.length);
        data.putHex(bytes);
        return data.text();
    }
}
