/*
 * Holds one process-wide Bluetooth RFCOMM link to a pinpad. init creates the single instance, get
 * returns it, and it stays null until init runs. connect opens a socket to a device address,
 * disconnect closes it, and getSocket hands out the open socket. The pinpad address itself is read
 * from configuration by getPinpad.
 */
package com.belrelia.dtefmobile.pinpad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.belrelia.dtefmobile.CDTEFMobile;
import com.belrelia.dtefmobile.config.CConfig;
import com.belrelia.mobile.logger.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * The Bluetooth pinpad link: an RFCOMM (serial port profile) socket to the pinpad the app chose.
 */
public class PinpadBluetoothService {

    private static final String TAG = "PinpadBluetoothService";
    /**
     * This is the well-known serial port profile service UUID that the pinpad must advertise for
     * the RFCOMM socket to connect.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static PinpadBluetoothService instance;

    private final CDTEFMobile oDTEFMobile;
    private BluetoothSocket socket;

    private PinpadBluetoothService(CDTEFMobile cdtefMobile) {
        this.oDTEFMobile = cdtefMobile;
    }

    /** The stored pinpad choice: its address, "" when none, "Cancelada" when it was cancelled. */
    public static String getPinpad(CConfig config) {
        return config.getString("PinPadMAC", "");
    }

    /**
     * Each call replaces the held instance with a new one whose socket starts null.
     */
    public static synchronized void init(CDTEFMobile cdtefMobile) {
        instance = new PinpadBluetoothService(cdtefMobile);
    }

    public static synchronized PinpadBluetoothService get() {
        return instance;
    }

    /** @return 0 when connected, -4 when the connection failed. */
    public int connect(String mac) {
        // Any earlier socket is closed first, so a failed connect leaves the service disconnected
        // rather than holding the old link.
        disconnect();
        try {
            BluetoothManager manager = (BluetoothManager) oDTEFMobile.getContext()
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
            if (adapter == null || !adapter.isEnabled()) {
                Log.d(TAG, "bluetooth off");
                // Bluetooth being off or absent gives the same -4 as a failed connection, so
                // callers cannot tell the two apart by the code.
                return -4;
            }
            // getRemoteDevice rejects a malformed address with IllegalArgumentException, and
            // connect blocks until the link is up or fails; both are caught below.
            BluetoothSocket s = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SERIAL_PORT);
            s.connect();
            // The field is set only after connect succeeds, so getSocket never returns a socket
            // whose connection failed.
            socket = s;
            return 0;
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            Log.d(TAG, "connect [" + mac + "] failed: " + e.getMessage());
            return -4;
        }
    }

    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.d(TAG, "close: " + e.getMessage());
            }
            // The field is cleared even when close throws, so a later connect always starts from a
            // null socket.
            socket = null;
        }
    }

    /** The open socket, null when not connected. */
    public BluetoothSocket getSocket() {
        return socket;
    }
}
