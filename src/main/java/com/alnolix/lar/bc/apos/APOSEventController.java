/*
 * Detects card events on an APOS terminal. `check` parses a four-digit flag string and starts the
 * magnetic, chip and contactless readers, plus a contactless timer thread and a chip-removal
 * poller; `remove` waits for the chip card to be taken out. Each reader callback turns its event
 * into a "CKE" output and passes it to `protect`. `protect` stops every search, hands the result
 * to the stored handler and resets the handler to `NOTHING`. One `ReentrantLock` serializes
 * `check`, `remove`, `abort`, `protect` and the reader callbacks, and because it is reentrant a
 * callback can call `protect` while already holding it.
 */
package com.alnolix.lar.bc.apos;

import static com.alnolix.lar.bc.Pinpad.PP_CTLSSMULTIPLE;
import static com.alnolix.lar.bc.Pinpad.PP_EXECERR;
import static com.alnolix.lar.bc.Pinpad.PP_INTERR;
import static com.alnolix.lar.bc.Pinpad.PP_INVMODEL;
import static com.alnolix.lar.bc.Pinpad.PP_INVPARM;
import static com.alnolix.lar.bc.Pinpad.PP_MCDATAERR;
import static com.alnolix.lar.bc.Pinpad.PP_OK;
import static com.alnolix.lar.bc.common.protection.PinpadOutputHandlerProtectorProxy.NOTHING;
import static com.alnolix.lar.larlib.StringUtils.extractPAN;
import static com.alnolix.lar.larlib.format.FixedField.field;
import static com.alnolix.lar.larlib.format.SizedField.fieldWithSize;
import static com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric.A;
import static com.alnolix.lar.larlib.format.body.bc.DataNumber.N;

import android.os.Bundle;
import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.alnolix.lar.bc.common.Abortable;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;
import com.usdk.apiservice.aidl.icreader.OnInsertListener;
import com.usdk.apiservice.aidl.icreader.UICCpuReader;
import com.usdk.apiservice.aidl.magreader.OnSwipeListener;
import com.usdk.apiservice.aidl.magreader.UMagReader;
import com.usdk.apiservice.aidl.rfreader.OnPassListener;
import com.usdk.apiservice.aidl.rfreader.URFReader;

import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to manage card events (all peripherals but keyboard, including magnetic).
 */
class APOSEventController implements Abortable {

    static final int MAGNETIC_DATA_INVALID = 1;

    static final int CONTACLESS_MULTI_CARD = 4;

    private static final Logger LOG = LoggerFactory.getLogger(APOSEventController.class.getSimpleName());

    /**
     * The contactless timer sleeps 1000 * 120 = 120000 ms before reporting a timeout, and the same
     * 120 is passed as the magnetic search timeout.
     */
    private static final int TIMEOUT = 120;

    private final PinpadCallbacks mCallbacks;

    private final APOSPinpadController pin;

    /**
     * Set by `enableSecure` and never cleared here. When true, swiped tracks have their PAN
     * replaced through `pin.secure`, track 2 widens from 37 to 40 characters, and track 3 is
     * written with `field` instead of `fieldWithSize`.
     */
    private boolean secure = false;
    private UICCpuReader ic;
    private URFReader rf;
    private UMagReader ms;
    /**
     * The latest removal poller and contactless timer are kept so that `stop` can cancel them.
     */
    private ICCardRemovalThread removal;
    private Thread timeout;
    /**
     * `NOTHING` marks that no request is waiting for a result. `check` and `remove` install a
     * handler, and `protect` puts `NOTHING` back after delivering, so `abort` can tell whether a
     * request is still open.
     */
    private PinpadOutputHandler handler = NOTHING;
    private ReentrantLock lock = new ReentrantLock();

    /**
     * The three readers come from the `DeviceHelper` singleton once, at construction, and are
     * reused for every request.
     */
    APOSEventController(APOSPinpadController pin, PinpadCallbacks callbacks) {
        ic = DeviceHelper.me().getICReader();
        rf = DeviceHelper.me().getRFReader();
        ms = DeviceHelper.me().getMagCardReader();

        this.mCallbacks = callbacks;
        this.pin = pin;
    }

    private OnSwipeListener msListener = new OnSwipeListener.Stub() {

        @Override
        public void onError(int code) {
            try {
                lock.lock();
                LOG.error("msListener.onError({})", code);
                // Reports the read failure as `PP_MCDATAERR`, which also stops the chip and
                // contactless searches through `protect`.
                error(PP_MCDATAERR);

            } finally {
                lock.unlock();
            }
        }

        @Override
        public void onSuccess(Bundle data) {
            try {
                lock.lock();
                LOG.trace("swiped");
                String t1 = data.getString("TRACK1");
                String t2 = data.getString("TRACK2");
                String t3 = data.getString("TRACK3");
                // in secure mode the PAN inside each track is replaced by its protected form
                if (secure) {
                    // Each track is searched for its own PAN, with the track number passed along,
                    // and every occurrence of that PAN in the track is replaced by its protected
                    // form.
                    String pn1 = extractPAN(t1, 1);
                    if (pn1 != null && t1 != null) {
                        t1 = t1.replace(pn1, pin.secure(pn1, true));
                    }
                    String pn2 = extractPAN(t2, 2);
                    if (secure && pn2 != null && t2 != null) {
                        t2 = t2.replace(pn2, pin.secure(pn2, true));

                    }
                    String pn3 = extractPAN(t3, 3);
                    if (pn3 != null && t3 != null) {
                        t3 = t3.replace(pn3, pin.secure(pn3, true));
                    }
                }
                // The tracks, protected or not, are formatted and delivered as a type 1 CKE
                // result.
                swiped(t1, t2, t3);

            } finally {
                lock.unlock();
            }
        }

        @Override
        public void onTimeout() {
            try {
                lock.lock();
                LOG.trace("timing out ms");
                // keep listening for a swipe
                try {
                    // Restarts the search with the same listener, so the stripe reader stays
                    // active until some event or `abort` stops it. If the restart fails, the
                    // request ends with `PP_EXECERR`.
                    ms.searchCard(TIMEOUT, msListener);
                } catch (RemoteException e) {
                    LOG.error("ms.searchCard({}, {}): {}", TIMEOUT, msListener, e);
                    error(PP_EXECERR);
                }

            } finally {
                lock.unlock();
            }
        }
    };

    private OnInsertListener icListener = new OnInsertListener.Stub() {

        @Override
        public void onCardInsert() {
            try {
                lock.lock();
                LOG.trace("inserted");
                // Reports type 2, event 1, and stops the other readers.
                inserted();

            } finally {
                lock.unlock();
            }
        }

        @Override
        public void onFail(int code) {
            try {
                lock.lock();
                LOG.error("icListener.onFail({})", code);
                error();

            } finally {
                lock.unlock();
            }
        }
    };

    private OnPassListener rfListener = new OnPassListener.Stub() {
        @Override
        public void onCardPass(int type) {
            try {
                lock.lock();
                LOG.trace("passed({})", type);
                passed();

            } finally {
                lock.unlock();
            }
        }

        @Override
        public void onFail(int code) {
            try {
                lock.lock();
                LOG.error("rfListener.onFail({})", code);
                // The failure code 0xa4 is reported as `PP_CTLSSMULTIPLE`; every other code is
                // reported as `PP_INTERR` through `error()`.
                if (code == 0xa4) {
                    error(PP_CTLSSMULTIPLE);

                } else {
                    error();
                }

            } finally {
                lock.unlock();
            }
        }
    };

    /**
     * CKE: Check Events
     *
     * @param par             flags for keys, magnetic stripe, chip card and contactless
     * @param outputHandler   handler
     */
    int check(String par, PinpadOutputHandler outputHandler) {
        try {
            lock.lock();
            if (par.isEmpty()) {
                LOG.error("No parameters for check");
                return PP_INVPARM;
            }
            // The handler is stored before any reader starts, so a callback that fires right after
            // a search begins already has somewhere to deliver.
            handler = outputHandler;
            DataNumber keys = N(1);
            DataNumber mstr = N(1);
            DataNumber smrt = N(1);
            DataNumber cntc = N(1);
            // `par` is read as four one-digit numbers in the order keys, magnetic, chip,
            // contactless. For example, "0111" starts the stripe, chip insertion and contactless
            // searches, while "0020" starts only the removal poller.
            Format in = new Format(
                    // keys
                    field(keys, '0'),
                    // mstr
                    field(mstr, '0'),
                    // smrt
                    field(smrt, '0'),
                    // cntc
                    field('0', cntc));
            try {
                in.feed(par);
            } catch (Exception e) {
                LOG.error("Invalid parameters ({}) for check, threw {}", par, e);
                return PP_INVPARM;
            }
            // Only "1000" is rejected, because no key source exists here. Anywhere else the keys
            // digit is ignored.
            if (keys.getInt() == 1 && mstr.getInt() == 0 && smrt.getInt() == 0 && cntc.getInt() == 0) {
                LOG.error("Tried to check for 'keys' only on APOS, therefore, PP_INVMODEL");
                return PP_INVMODEL;
            }
            if (mstr.getInt() == 1) {
                // enable mag
                try {
                    LOG.trace("MagStripe enabled");

                    // The stripe reader is configured before every search; `stop` later sets the
                    // track type back to 0.
                    ms.setTrackType(1);
                    ms.enableTrack(7);
                    ms.retainControlChar(true);
                    ms.setLRCCheckEnabled(false);
                    ms.setTrackStatesChecked(false);
                    ms.searchCard(TIMEOUT, msListener);

                } catch (RemoteException e) {
                    LOG.error("ms.searchCard({}, {}): {}", TIMEOUT, rfListener, e);
                    return PP_EXECERR;
                }
            }
            // A chip digit of 1 waits for insertion, 2 polls for removal, and any other nonzero
            // value starts nothing.
            if (smrt.getInt() != 0) {

                if (smrt.getInt() == 1) {
                    // enable smrt(ic)
                    try {
                        LOG.trace("ICC enabled");

                        ic.searchCard(icListener);

                    } catch (RemoteException e) {
                        LOG.error("ic.searchCard({}): {}", rfListener, e);
                        return PP_EXECERR;
                    }

                } else if (smrt.getInt() == 2) {
                    // enable smrt(ic) for removal
                    LOG.trace("ICC removal enabled");
                    removal = new ICCardRemovalThread();
                    removal.startEvent();
                }
            }
            if (cntc.getInt() == 1) {
                // enable cntc(rf)
                try {
                    LOG.trace("RF enabled");

                    // After 120 s without an interrupt this thread calls `timeout()`, which
                    // reports type 3, event 0. `stop` interrupts it, and that path only logs.
                    timeout = new Thread(new Runnable() {
                        public void run() {
                            try {
                                Thread.sleep(1000 * TIMEOUT);
                                timeout();
                            } catch (InterruptedException e) {
                                LOG.debug("timeout interrupted ", e);
                            }
                        }
                    });
                    timeout.start();

                    // The timer is started before the search, so when the search call fails the
                    // timer is interrupted and never reports.
                    rf.searchCard(rfListener);

                } catch (RemoteException e) {
                    LOG.error("rf.searchCard({}): {}", rfListener, e);
                    timeout.interrupt();
                    return PP_EXECERR;
                }
            }

        } finally {
            lock.unlock();
        }
        // `PP_OK` only means the searches were started; the actual event reaches the handler later
        // through `protect`.
        return PP_OK;
    }

    /**
     * RMC: Remove ICC
     *
     */
    int remove(String par, final PinpadOutputHandler outputHandler) {
        try {
            lock.lock();
            if (par == null) {
                // `onShowMessage` is given 0x0c and no text when `par` is null; otherwise it gets
                // 0 and `par` as the text.
                mCallbacks.onShowMessage(0 | 0x0c, null);

            } else {
                mCallbacks.onShowMessage(0, par);
            }
            // With no card present, the caller gets RMC `PP_OK` at once, and the stored handler is
            // left unchanged.
            if (!ic.isCardIn()) {
                // already removed
                outputHandler.onPinpadResult(new PinpadOutput("RMC", PP_OK));

            } else {

                // This wrapper ignores the output that `protect` hands it and always answers RMC
                // with `PP_OK`.
                handler = new PinpadOutputHandler() {
                    @Override
                    public void onPinpadResult(PinpadOutput output) {
                        outputHandler.onPinpadResult(new PinpadOutput("RMC", PP_OK));
                    }
                };
                // The card is powered down before the poller starts waiting for it to leave.
                ic.powerDown();
                removal = new ICCardRemovalThread();
                removal.startEvent();
            }
        } catch (RemoteException e) {
            // A `RemoteException` from `isCardIn` or `powerDown` sends `PP_INTERR` to the caller
            // and also returns `PP_EXECERR`.
            LOG.error("remove\n", e);
            outputHandler.onPinpadResult(new PinpadOutput("RMC", PP_INTERR));
            return PP_EXECERR;
        } finally {
            lock.unlock();
        }
        return PP_OK;
    }

    void enableSecure() {
        secure = true;
    }

    @Override
    public boolean abort() {
        boolean result = false;
        try {
            lock.lock();
            // Whether a request is pending is captured before `stop`. If `stop` throws, the result
            // stays false.
            boolean pending = handler != NOTHING;
            stop();
            result = pending;
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return result;
    }

    /**
     * Stops all three readers whether or not they were started, interrupts the timer and flags the
     * poller. It runs on every delivery through `protect` and on `abort`. If one call throws, the
     * calls after it are skipped.
     */
    private void stop() throws RemoteException {
        ms.stopSearch();
        ms.setTrackType(0);
        ic.stopSearch();
        rf.stopSearch();
        rf.halt();
        if (timeout != null) {
            timeout.interrupt();
        }
        if (removal != null) {
            removal.stopSearch();
        }
    }

    private void swiped(String trk1, String trk2, String trk3) {
        // The type 1 output holds three alphanumeric tracks of at most 76, 37 or 40, and 104
        // characters. When a `putString` fails, the error is only logged and the output is still
        // sent.
        DataNumber type = N(1).putInt(1);
        DataString track1 = A(76);
        DataString track2 = A(secure ? 40 : 37);
        DataString track3 = A(104);
        try {
            track1.putString(trk1);
        } catch (Exception e) {
            LOG.error("track1.putString(trk1) threw ", e);
        }
        try {
            track2.putString(trk2);
        } catch (Exception e) {
            LOG.error("track2.putString(trk2) threw ", e);
        }
        try {
            track3.putString(trk3);
        } catch (Exception e) {
            LOG.error("track3.putString(trk3) threw ", e);
        }
        Format out = new Format(
                field(type),
                fieldWithSize(track1, ' '),
                fieldWithSize(track2, ' '),
                secure ? field(track3, ' ') : fieldWithSize(track3, ' '));
        protect(new PinpadOutput("CKE", out.toString(), PP_OK));
    }

    /**
     * Each event without track data is reported as a two-digit code: type then event. Removed is
     * 2/0, inserted 2/1, timeout 3/0 and passed 3/1.
     */
    private void removed() {
        DataNumber type = N(1).putInt(2);
        DataNumber events = N(1).putInt(0);
        Format out = new Format(
                field(type),
                field(events));
        protect(new PinpadOutput("CKE", out.toString(), PP_OK));
    }

    private void inserted() {
        DataNumber type = N(1).putInt(2);
        DataNumber events = N(1).putInt(1);
        Format out = new Format(
                field(type),
                field(events));
        protect(new PinpadOutput("CKE", out.toString(), PP_OK));
    }

    /**
     * Runs on the timer thread and takes the lock only inside `protect`.
     */
    private void timeout() {
        DataNumber type = N(1).putInt(3);
        DataNumber events = N(1).putInt(0);
        Format out = new Format(
                field(type),
                field(events));
        protect(new PinpadOutput("CKE", out.toString(), PP_OK));
    }

    private void passed() {
        DataNumber type = N(1).putInt(3);
        DataNumber events = N(1).putInt(1);
        Format out = new Format(
                field(type),
                field(events));
        protect(new PinpadOutput("CKE", out.toString(), PP_OK));
    }

    private void error() {
        error(PP_INTERR);
    }

    /**
     * Builds an output that carries only the result code, with no data.
     */
    private void error(int err) {
        protect(new PinpadOutput("CKE", err));
    }

    /**
     * Every result goes through here. A failure in `stop` turns a `PP_OK` result into `PP_EXECERR`
     * but leaves error codes as they are. Resetting to `NOTHING` means later events for the same
     * request are handed to `NOTHING` instead of the caller.
     */
    private void protect(PinpadOutput result) {
        try {
            lock.lock();
            try {
                stop();
            } catch (RemoteException e) {
                e.printStackTrace();
                if (result.getResultCode() == PP_OK) {
                    result = new PinpadOutput(result.getCommand(), PP_EXECERR);
                }
            }
            handler.onPinpadResult(result);
            handler = NOTHING;

        } finally {
            lock.unlock();
        }
    }

    /**
     * Polls `isCardIn` every 100 ms until the card is gone, then reports removal. `stop` is
     * volatile because `stopSearch` is called from another thread. It is checked after each sleep,
     * so a stopped poller exits within about 100 ms while the card is still in.
     */
    private class ICCardRemovalThread extends Thread {

        private volatile boolean stop = false;

        public void run() {
            try {
                while (ic.isCardIn()) {
                    Thread.sleep(100);
                    if (stop) {
                        return;
                    }
                }
                try {
                    lock.lock();
                    LOG.trace("removed");
                    removed();

                } finally {
                    lock.unlock();
                }

            } catch (RemoteException e) {
                LOG.error("removal\n", e);

            } catch (InterruptedException e) {
                LOG.error("removal\n", e);
                Thread.currentThread().interrupt();
            }
        }

        /**
         * `Thread.start` can run only once per instance, so `check` and `remove` create a new
         * poller each time.
         */
        void startEvent() {
            stop = false;
            start();
        }

        void stopSearch() {
            stop = true;
        }
    }
}
