package com.usdk.apiservice.aidl.pinpad;

import android.os.RemoteException;

import com.usdk.apiservice.aidl.UDeviceService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the APOS device service's secure PIN pad (com.usdk.apiservice): it keeps the keys
 * loaded into it (master keys with their working keys, and DUKPT keys), encrypts with them, and
 * takes PINs from the card holder at its keypad ({@link #enterPin}, {@link #cancelPin}), answering
 * ISO 9564 format 0 PIN blocks. DUKPT here derives each transaction's key from the initial key and
 * the KSN with one triple-DES step (simpler than ANSI X9.24, same inputs and outputs).
 */
public class UPinpad {

    public static final int ERROR_PIN_LENGTH = 0x01;
    public static final int KEY_DIGIT = 0x30;

    private final Map<Integer, byte[]> mainKeys = new HashMap<>();
    private final Map<Integer, byte[]> workKeys = new HashMap<>();
    private final Map<Integer, byte[]> dukptKeys = new HashMap<>();
    private final Map<Integer, byte[]> ksns = new HashMap<>();
    private final Queue<String> keypad = new LinkedList<>();
    private Entry entry;

    /** Injects a master key (in clear, as a key-loading device does). */
    public synchronized boolean loadMainKey(int keyId, byte[] key) throws RemoteException {
        mainKeys.put(keyId, key.clone());
        return true;
    }

    /** Loads the working key of a master key, sent encrypted under that master key. */
    public synchronized boolean loadWorkKey(int mainKeyId, byte[] encryptedKey) throws RemoteException {
        byte[] main = mainKeys.get(mainKeyId);
        if (main == null || encryptedKey.length != 16) {
            return false;
        }
        workKeys.put(mainKeyId, des(Cipher.DECRYPT_MODE, main, encryptedKey));
        return true;
    }

    /** Injects a DUKPT initial key with its 10-byte KSN. */
    public synchronized boolean loadDukptKey(int keyId, byte[] initialKey, byte[] ksn) throws RemoteException {
        dukptKeys.put(keyId, initialKey.clone());
        ksns.put(keyId, ksn.clone());
        return true;
    }

    /** The KSN of the last DUKPT operation, or null without a DUKPT key. */
    public synchronized byte[] getDukptKsn(int keyId) throws RemoteException {
        byte[] ksn = ksns.get(keyId);
        return ksn == null ? null : ksn.clone();
    }

    /**
     * Encrypts 8-byte blocks (triple-DES, ECB) under the working key of a master key, or under a
     * new DUKPT transaction key; null when that key is not loaded.
     */
    public synchronized byte[] encrypt(int keyId, boolean dukpt, byte[] data) throws RemoteException {
        byte[] key = dukpt ? nextDukptKey(keyId) : workKeys.get(keyId);
        return key == null || data.length % 8 != 0 ? null : des(Cipher.ENCRYPT_MODE, key, data);
    }

    /**
     * Starts PIN entry for the card's PAN; answers false when the key is not loaded. The listener
     * hears each key and then the PIN block.
     */
    public boolean startPinEntry(int keyId, boolean dukpt, String pan, int minLength, int maxLength,
                                 OnPinEntryListener listener) throws RemoteException {
        synchronized (this) {
            if (dukpt ? !dukptKeys.containsKey(keyId) : !workKeys.containsKey(keyId)) {
                return false;
            }
            entry = new Entry(keyId, dukpt, pan, minLength, maxLength, listener);
        }
        serve();
        return true;
    }

    public synchronized void stopPinEntry() throws RemoteException {
        entry = null;
    }

    /** The card holder keys these digits and presses ENTER (now, or at the next PIN entry). */
    public void enterPin(String digits) {
        synchronized (this) {
            keypad.add(digits);
        }
        serve();
    }

    /** The card holder presses CANCEL (now, or at the next PIN entry). */
    public void cancelPin() {
        enterPin(null);
    }

    private void serve() {
        final Entry current;
        final String keys;
        synchronized (this) {
            if (entry == null || keypad.isEmpty()) {
                return;
            }
            current = entry;
            keys = keypad.poll();
            entry = null;
        }
        UDeviceService.post(() -> current.run(keys));
    }

    private synchronized byte[] nextDukptKey(int keyId) {
        byte[] initial = dukptKeys.get(keyId);
        byte[] ksn = ksns.get(keyId);
        if (initial == null) {
            return null;
        }
        for (int i = ksn.length - 1; i >= 0 && ++ksn[i] == 0; i--) {
            // carry into the next byte
        }
        byte[] right = Arrays.copyOfRange(ksn, 2, 10);
        byte[] key = new byte[16];
        System.arraycopy(des(Cipher.ENCRYPT_MODE, initial, right), 0, key, 0, 8);
        for (int i = 0; i < 8; i++) {
            right[i] ^= (byte) 0xff;
        }
        System.arraycopy(des(Cipher.ENCRYPT_MODE, initial, right), 0, key, 8, 8);
        return key;
    }

    private static byte[] des(int mode, byte[] key16, byte[] data) {
        try {
            byte[] key24 = Arrays.copyOf(key16, 24);
            System.arraycopy(key16, 0, key24, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key24, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private final class Entry {
        final int keyId;
        final boolean dukpt;
        final String pan;
        final int min;
        final int max;
        final OnPinEntryListener listener;

        Entry(int keyId, boolean dukpt, String pan, int min, int max, OnPinEntryListener listener) {
            this.keyId = keyId;
            this.dukpt = dukpt;
            this.pan = pan;
            this.min = min;
            this.max = max;
            this.listener = listener;
        }

        void run(String keys) {
            if (keys == null) {
                listener.onCancel();
                return;
            }
            String pin = keys.length() > max ? keys.substring(0, max) : keys;
            for (int i = 0; i < pin.length(); i++) {
                listener.onInput(i + 1, KEY_DIGIT + pin.charAt(i) - '0');
            }
            if (pin.length() < min) {
                listener.onError(ERROR_PIN_LENGTH);
            } else if (pin.isEmpty()) {
                listener.onConfirm(null, true);
            } else {
                listener.onConfirm(pinBlock(pin), false);
            }
        }

        /** ISO 9564 format 0: the PIN field XOR the 12 PAN digits before the check digit. */
        private byte[] pinBlock(String pin) {
            StringBuilder pinField = new StringBuilder(String.format("0%X%s", pin.length(), pin));
            while (pinField.length() < 16) {
                pinField.append('F');
            }
            String digits = pan.replaceAll("[^0-9]", "");
            String panField = ("000000000000" + digits.substring(0, Math.max(0, digits.length() - 1)));
            panField = "0000" + panField.substring(panField.length() - 12);
            byte[] block = new byte[8];
            for (int i = 0; i < 8; i++) {
                block[i] = (byte) (Integer.parseInt(pinField.substring(2 * i, 2 * i + 2), 16)
                        ^ Integer.parseInt(panField.substring(2 * i, 2 * i + 2), 16));
            }
            synchronized (UPinpad.this) {
                byte[] key = dukpt ? nextDukptKey(keyId) : workKeys.get(keyId);
                return des(Cipher.ENCRYPT_MODE, key, block);
            }
        }
    }
}
