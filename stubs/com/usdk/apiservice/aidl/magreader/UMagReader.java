package com.usdk.apiservice.aidl.magreader;

import android.os.Bundle;
import android.os.RemoteException;

import com.usdk.apiservice.aidl.SimulatedCard;
import com.usdk.apiservice.aidl.UDeviceService;

/**
 * Stand-in for the APOS device service's magnetic stripe reader (com.usdk.apiservice): while it
 * searches it reads the tracks of a swiped card, as its settings say, or times out.
 */
public class UMagReader {

    public static final int ERROR_NO_TRACK = 0x01;
    public static final int ERROR_TRACK_MISSING = 0x02;

    private int trackType;
    private int trackMask = 7;
    private boolean controlChars = true;
    private boolean trackStatesChecked;
    private OnSwipeListener listener;
    private Thread timer;

    /** 0 turns the head off; any other type reads. */
    public synchronized void setTrackType(int type) throws RemoteException {
        trackType = type;
    }

    /** Bit 0 reads track 1, bit 1 track 2, bit 2 track 3. */
    public synchronized void enableTrack(int mask) throws RemoteException {
        trackMask = mask;
    }

    /** When not retained, the field separators ('^', '=') are left out of the tracks. */
    public synchronized void retainControlChar(boolean retain) throws RemoteException {
        controlChars = retain;
    }

    /** A simulated stripe always reads with a good LRC, so the check never fails. */
    public void setLRCCheckEnabled(boolean enabled) throws RemoteException {
        // nothing to check
    }

    /** When checked, a swipe missing one of the enabled tracks is an error. */
    public synchronized void setTrackStatesChecked(boolean checked) throws RemoteException {
        trackStatesChecked = checked;
    }

    /** Waits for a swipe for the given seconds, then calls onTimeout. */
    public synchronized void searchCard(final int timeoutSeconds, final OnSwipeListener listener) throws RemoteException {
        stopSearch();
        this.listener = listener;
        timer = new Thread(() -> {
            try {
                Thread.sleep(timeoutSeconds * 1000L);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (UMagReader.this) {
                if (UMagReader.this.listener != listener) {
                    return;
                }
                UMagReader.this.listener = null;
            }
            listener.onTimeout();
        });
        timer.setDaemon(true);
        timer.start();
    }

    public synchronized void stopSearch() throws RemoteException {
        listener = null;
        if (timer != null) {
            timer.interrupt();
            timer = null;
        }
    }

    /** Called by the service on a swipe; answers whether a search read it. */
    public synchronized boolean swiped(SimulatedCard card) {
        final OnSwipeListener found = listener;
        if (found == null || trackType == 0) {
            return false;
        }
        try {
            stopSearch();
        } catch (RemoteException e) {
            return false;
        }
        final Bundle tracks = new Bundle();
        boolean any = false;
        boolean missing = false;
        for (int n = 1; n <= 3; n++) {
            String track = card.track(n);
            if ((trackMask & (1 << (n - 1))) == 0) {
                continue;
            }
            if (track == null || track.isEmpty()) {
                missing = true;
                tracks.putString("TRACK" + n, "");
                continue;
            }
            any = true;
            tracks.putString("TRACK" + n, controlChars ? track : track.replace("^", "").replace("=", ""));
        }
        if (!any) {
            UDeviceService.post(() -> found.onError(ERROR_NO_TRACK));
        } else if (missing && trackStatesChecked) {
            UDeviceService.post(() -> found.onError(ERROR_TRACK_MISSING));
        } else {
            UDeviceService.post(() -> found.onSuccess(tracks));
        }
        return true;
    }
}
