/*
 * Adapts the Gertec PPComp pinpad library to the PinpadProtocol interface that CDTEFMobile drives.
 * Each operation resets the shared volatile fields iRes, bOK and sOutput, starts a worker thread
 * that calls the matching PPComp method, and then blocks the calling thread until the worker sets
 * bOK or a final error code, sleeping POLL_INTERVAL milliseconds between checks. The longer card,
 * chip, PIN and event operations use the library's Start call followed by a repeated poll call,
 * and also check oDTEFMobile.operacaoCancelada so the caller can stop waiting with
 * Pinpad.PP_CANCEL. Because every operation shares the same three fields, calls must not overlap.
 * initialize must run first, because it creates mPPComp. String results are copied into the
 * caller's output array.
 */
package com.belrelia.dtefmobile.smartpos.gertec;

import android.content.Context;
import android.util.Log;

import br.com.gertec.ppcomp.PPComp;
import br.com.gertec.ppcomp.PPCompException;
import br.com.gertec.ppcomp.enums.LANGUAGE;
import br.com.gertec.ppcomp.exceptions.PPCompNotifyException;
import br.com.gertec.ppcomp.exceptions.PPCompProcessingException;
import br.com.gertec.ppcomp.exceptions.PPCompTabExpException;

import com.alnolix.lar.bc.Pinpad;
import com.belrelia.dtefmobile.CDTEFMobile;
import com.belrelia.dtefmobile.CKeyMapButtons;
import com.belrelia.dtefmobile.smartpos.PinpadProtocol;

/**
 * Every public operation except cancel, initialize and finalizeComm has the same shape: reset the
 * shared state, run the library call on a new thread, and poll until that thread reports. The int
 * returned is the final iRes. Zero means success.
 */
public class CDTEFMobilePinpadGertec implements PinpadProtocol {
    /**
     * Milliseconds slept between checks of the shared fields. A finished worker is noticed up to
     * this long after it sets its flag.
     */
    private static final int POLL_INTERVAL = 10;

    private static final String TAG = "CDTEFMobilePinpadGertec";

    /** Gertec lib object */
    private PPComp mPPComp;
    /** If this flag is true, user cancelled the operation */
    private boolean mCancelled = false;

    /**
     * Set by the worker only when the library call returns normally. The field is volatile so the
     * waiting thread sees the worker's write without locking.
     */
    private volatile boolean bOK = false;
    /**
     * Shared result code. 0 means no error yet. The card, chip, PIN and event methods also treat 1
     * as still processing. Any other value is final and is what the method returns.
     */
    private volatile int iRes = 0;
    /**
     * Text result of the last library call. It is reset to "" before each call, so a failed call
     * copies nothing into the caller's buffer.
     */
    private volatile String sOutput = "";
    /**
     * Host object used to show messages, get the key map for PIN entry, ask for confirmation and
     * report user cancellation.
     */
    private CDTEFMobile oDTEFMobile;
    private Context contextApp;

    /**
     * Only stores the host and its Android context. The library object is not created until
     * initialize runs.
     */
    public CDTEFMobilePinpadGertec(CDTEFMobile lpDTEFMobile) {
        Log.d(TAG, "init");
        this.oDTEFMobile = lpDTEFMobile;
        this.contextApp = lpDTEFMobile.getContext();
    }

    @Override
    public boolean initialize() {
        // Creates the PPComp instance, selects Portuguese, and registers the display callbacks
        // that route library screens to oDTEFMobile. Any exception is logged and makes the method
        // return false. The closing log line is reached only on that failure path, because success
        // returns earlier.
        Log.d(TAG, "initialize (inicio)");
        try {
            this.mPPComp = new PPComp(contextApp);
            this.mPPComp.PP_SelectLanguage(LANGUAGE.PT);
            this.mPPComp.PP_SetDspCallbacks(new CallbackPinpadGertec(this.oDTEFMobile));

            return true;
        } catch (Exception ex) {
            Log.d(TAG, "Register Callback errror: " + ex.toString());
        }
        Log.d(TAG, "initialize (fim)");
        return false;
    }

    @Override
    public void cancel() {
        // Only sets the flag. The wait loops below end on operacaoCancelada from the host, not on
        // this field.
        mCancelled = true;
    }

    private boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public int open(final String sInput) {
        // Both fields are cleared before the worker starts, so the wait loop cannot see the
        // previous operation's result.
        iRes = 0;
        bOK = false;

        // A PPCompException supplies its own error code and description. Any other exception is
        // mapped to 15.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mPPComp.PP_Open(sInput);
                    bOK = true;
                } catch (PPCompException e) {
                    iRes = e.getErrorCode();
                    oDTEFMobile.mensagem(e.getDescription());
                } catch (Exception e) {
                    iRes = 15;
                }
            }
        }).start();

        // An interrupt is swallowed, so interrupting the calling thread does not end this wait.
        while (iRes == 0 && !bOK) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
            }
        }

        return iRes;
    }

    @Override
    public int open() {
        // Uses the fixed input "01" for the parameterless form.
        return open("01");
    }

    @Override
    public int close(final String sMensagem) {
        // Same pattern as open. An unexpected exception is logged and mapped to 30.
        iRes = 0;
        bOK = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mPPComp.PP_Close(sMensagem);
                    bOK = true;
                } catch (PPCompException e) {
                    iRes = e.getErrorCode();
                    oDTEFMobile.mensagem(e.getDescription());
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    iRes = 30;
                }
            }
        }).start();

        while (iRes == 0 && !bOK) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
            }
        }

        return iRes;
    }

    @Override
    public int abort() {
        // Same pattern as open. An unexpected exception is logged and mapped to 1000.
        iRes = 0;
        bOK = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mPPComp.PP_Abort();
                    bOK = true;
                } catch (PPCompException e) {
                    iRes = e.getErrorCode();
                    oDTEFMobile.mensagem(e.getDescription());
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    iRes = 1000;
                }
            }
        }).start();

        while (iRes == 0 && !bOK) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
            }
        }

        return iRes;
    }

    @Override
    public int display(final String sMensagem) {
        // Shows sMensagem through PP_Display. A library error returns its code, and any other
        // exception returns 30.
        iRes = 0;
        bOK = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mPPComp.PP_Display(sMensagem);
                    bOK = true;
                } catch (PPCompException ex) {
                    iRes = ex.getErrorCode();
                    oDTEFMobile.mensagem(ex.getDescription());
                } catch (Exception ex) {
                    iRes = 30;
                }
            }
        }).start();

        while (iRes == 0 && !bOK) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
            }
        }
        return iRes;
    }

    @Override
    public int displayEx(final String messageId) {
        // Same as display, but passes a message identifier to PP_DisplayEx.
        iRes = 0;
        bOK = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mPPComp.PP_DisplayEx(messageId);
                    bOK = true;
                } catch (PPCompException ex) {
                    iRes = ex.getErrorCode();
                    oDTEFMobile.mensagem(ex.getDescription());
                } catch (Exception ex) {
                    iRes = 30;
                }
            }
        }).start();

        while (iRes == 0 && !bOK) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
            }
        }

        return iRes;
    }

    @Override
    public int getPin(final String sInput, byte[] output, byte[] sKSN) {
        // Clears the cancel flag and the shared result. Selecting the language here and again
        // inside the worker keeps the PIN prompts in Portuguese before each library step.
        mCancelled = false;
        iRes = 0;
        bOK = false;
        sOutput = "";
        mPPComp.PP_SelectLanguage(LANGUAGE.PT);

        try {
            // Asks the host for its on-screen key buttons and binds them as the PIN keypad. A
            // failure is only logged, and PIN capture still starts.
            CKeyMapButtons oKeyMap = oDTEFMobile.solicitaPinCartao();
            mPPComp.PP_SetKbd(oKeyMap.btn1, oKeyMap.btn2, oKeyMap.btn3, oKeyMap.btn4, oKeyMap.btn5, oKeyMap.btn6, oKeyMap.btn7, oKeyMap.btn8, oKeyMap.btn9, oKeyMap.btn0, oKeyMap.btnCancel, oKeyMap.btnConfirm, oKeyMap.btnClear, oKeyMap.activity);

        } catch (Exception ex) {
            Log.d(TAG, "Register Callback errror: " + ex.toString());
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mPPComp.PP_SelectLanguage(LANGUAGE.PT);
                    // Starts PIN capture. A PPCompException thrown here skips the polling loop and
                    // reaches the outer catch.
                    mPPComp.PP_StartGetPIN(sInput);

                    while (true) {
                        // keep polling while idle (0) or still processing (1)
                        if (bOK || (iRes != 0 && iRes != 1))
                            return;

                        try {
                            mPPComp.PP_SelectLanguage(LANGUAGE.PT);
                            // On success the keypad is closed and the PIN block text is stored,
                            // with iRes 0 and bOK true.
                            sOutput = mPPComp.PP_GetPIN();
                            oDTEFMobile.closePinCartao();
                            iRes = 0;
                            bOK = true;
                            return;

                        } catch (PPCompProcessingException e2) {
                            Log.d(TAG, e2.getDescription());
                            // A processing code of 1 keeps both this loop and the caller waiting.
                            // Any other code, for example 13, makes both loops stop, and the
                            // caller returns 13.
                            iRes = e2.getErrorCode();
                            oDTEFMobile.mensagem(e2.getDescription());

                            // The answer is stored in the host's cancel flag. The caller's wait
                            // loop reads it through operacaoCancelada, and an answer of 1 ends the
                            // wait with PP_CANCEL.
                            if (oDTEFMobile.solicitaConfirmacao("CANCELAR OPERACAO?") == 1) {
                                oDTEFMobile.setaOperacaoCancelada(true);

                            } else {
                                oDTEFMobile.setaOperacaoCancelada(false);
                            }

                        } catch (PPCompNotifyException e3) {
                            // A notification closes the keypad and shows its text. iRes is left
                            // unchanged, so the loop calls PP_GetPIN again.
                            oDTEFMobile.closePinCartao();
                            oDTEFMobile.mensagem(e3.getMsgNotify());

                        } catch (PPCompException e4) {
                            Log.d(TAG, e4.getDescription());
                            oDTEFMobile.closePinCartao();
                            iRes = e4.getErrorCode();
                            oDTEFMobile.mensagem(e4.getDescription());
                        }
                    }

                } catch (PPCompException e1) {
                    // Reached when PP_StartGetPIN fails. The keypad is closed and the library code
                    // becomes the result.
                    oDTEFMobile.closePinCartao();
                    iRes = e1.getErrorCode();
                    oDTEFMobile.mensagem(e1.getDescription());
                } catch(Exception ex) {
                    Log.e(TAG, ex.toString());
                    // Any non-library exception ends the worker with -1.
                    iRes = -1;
                }
            }
        }).start();
        int cancelada = 0;
        // Waits while the code is 0 or 1, no success is reported, and the host has not reported
        // cancellation. The worker thread is not stopped from here.
        while ((iRes == 0 || iRes == 1) && !bOK && cancelada == 0) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
            }
            cancelada = oDTEFMobile.operacaoCancelada();
            if (cancelada == 1) {
                mCancelled = true;
                // Overwrites any code from the worker so that the caller returns the cancel code.
                iRes = Pinpad.PP_CANCEL;
            }
        }

        // Copies sOutput.length() bytes of the string's encoded form. The output array must hold
        // at least that many, or arraycopy throws IndexOutOfBoundsException. On failure sOutput is
        // "", and nothing is copied.
        System.arraycopy(sOutput.getBytes(), 0, output, 0, sOutput.length());
        return iRes;
    }

    @Override
    public int encryptBuffer(final String sInput, byte[] output) {
        // Encrypts sInput through PP_EncryptBuffer and returns the result text in output.
        mCancelled = false;
        iRes = 0;
        bOK = false;
        sOutput = "";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only PPComp exceptions are caught here. A processing error stores its code
                    // without showing a message, and other library errors are only logged.
                    sOutput = mPPComp.PP_EncryptBuffer(sInput);
                    bOK = true;
                } catch (PPCompProcessingException e2) {
                    iRes = e2.getErrorCode();
                } catch (PPCompException e3) {
                    iRes = e3.getErrorCode();
                    Log.d(TAG, e3.getDescription());
                }
            }
        }).start();

        while (iRes == 0 && !bOK) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
            }
        }

        System.arraycopy(sOutput.getBytes(), 0, output, 0, sOutput.length());
        return iRes;
    }

    @Override
    public int getDUKPT(final String sInput, byte[] output) {
        // Same flow as encryptBuffer, but calls PP_GetDUKPT. Library errors are logged with their
        // stack trace.
        mCancelled = false;
        iRes = 0;
        bOK = false;
        sOutput = "";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sOutput = mPPComp.PP_GetDUKPT(sInput);
                    bOK = true;
                } catch (PPCompProcessingException e2) {
                    iRes = e2.getErrorCode();
                } catch (PPCompException e3) {
                    iRes = e3.getErrorCode();
                    Log.e(TAG, e3.getMessage(), e3);
                }
            }
        }).start();

        while (iRes == 0 && !bOK) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
            }
        }

        System.arraycopy(sOutput.getBytes(), 0, output, 0, sOutput.length());
        return iRes;
    }

    @Override
    public int removeCard(final String sMensagem) {
        // Prompts for card removal with sMensagem and polls until the library reports the card has
        // been removed or fails.
        mCancelled = false;
        iRes = 0;
        bOK = false;
        sOutput = "";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any PPCompException from the start call, or one from PP_RemoveCard that is
                    // neither a processing nor a notify exception, leaves the retry loop and
                    // reaches the outer catch.
                    mPPComp.PP_StartRemoveCard(sMensagem);

                    while (true) {
                        try {
                            // PP_RemoveCard is retried until it returns. A processing exception
                            // stores its code (1), and the caller keeps waiting while the worker
                            // retries. A notify exception only shows its message.
                            mPPComp.PP_RemoveCard();
                            iRes = 0;
                            bOK = true;
                            return;

                        } catch (PPCompProcessingException e2) {
                            iRes = e2.getErrorCode();
                            oDTEFMobile.mensagem(e2.getDescription());

                        } catch (PPCompNotifyException e3) {
                            Log.e(TAG, e3.getMessage(), e3);
                            oDTEFMobile.mensagem(e3.getMsgNotify());
                        }
                    }

                } catch (PPCompException e1) {
                    iRes = e1.getErrorCode();
                    oDTEFMobile.mensagem(e1.getDescription());
                }
            }
        }).start();

        // Returns as soon as the worker reports success or an error code; processing (1) keeps it
        // waiting. tableLoadInit, tableLoadRec, tableLoadEnd and changeParameter wait the same way,
        // without the processing case.
        while (true) {
            if ((iRes != 0 && iRes != 1) || bOK)
                return iRes;

            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public int getInfo(final String sInput, byte[] output) {
        // Queries PP_GetInfo with sInput and copies the answer into output. An unexpected
        // exception shows its message and returns -1.
        iRes = 0;
        bOK = false;
        sOutput = "";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sOutput = mPPComp.PP_GetInfo(sInput);
                    bOK = true;
                } catch (PPCompException e) {
                    iRes = e.getErrorCode();
                    oDTEFMobile.mensagem(e.getDescription());
                } catch (Exception e) {
                    oDTEFMobile.mensagem(e.getMessage());
                    iRes = -1;
                }
            }
        }).start();

        while (iRes == 0 && !bOK) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
            }
        }

        System.arraycopy(sOutput.getBytes(), 0, output, 0, sOutput.length());
        return iRes;
    }

    @Override
    public int getCard(final String sMensagem, byte[] output) {
        mCancelled = false;
        // Starting at 1 marks the operation as in progress. Both the worker loop and the wait loop
        // run only while iRes is 1.
        iRes = 1;
        bOK = false;
        sOutput = "";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mPPComp.PP_StartGetCard(sMensagem);

                    // The loop continues only while the last exception carried code 1. Any other
                    // processing, notify or table-expired code ends the worker, and the caller
                    // returns that code.
                    while (iRes == 1) {
                        try {
                            // Success stores the card data and sets iRes to 0. Because bOK is also
                            // set, the wait loop ends on either condition.
                            sOutput = mPPComp.PP_GetCard();
                            iRes = 0;
                            bOK = true;
                            return;

                        } catch (PPCompProcessingException e2) {
                            Log.d(TAG, "PPCompProcessingException: Code=[" + e2.getErrorCode() + "Description=[" + e2.getDescription() + "]");
                            iRes = e2.getErrorCode();

                        } catch (PPCompNotifyException e3) {
                            iRes = e3.getErrorCode();
                            oDTEFMobile.mensagem(e3.getMsgNotify());

                        } catch (PPCompTabExpException ex) {
                            iRes = ex.getErrorCode();
                            oDTEFMobile.mensagem(ex.getMessage());
                        }
                    }

                } catch (PPCompException e1) {
                    // Reached when PP_StartGetCard fails, or on a library error that the inner
                    // catches do not handle. The error is only logged, and its code is returned.
                    iRes = e1.getErrorCode();
                    Log.d(TAG, "PPCompException: Code=[" + e1.getErrorCode() + "Description=[" + e1.getDescription() + "]");
                }
            }
        }).start();

        int cancelada = 0;
        // Waits while the code is still 1, checking the host's cancel flag after each sleep. A
        // cancel replaces iRes with Pinpad.PP_CANCEL. The worker then leaves its loop at its next
        // check of iRes, provided that value differs from 1.
        while (iRes == 1 && !bOK && cancelada == 0) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
            }
            cancelada = oDTEFMobile.operacaoCancelada();
            if (cancelada == 1) {
                mCancelled = true;
                iRes = Pinpad.PP_CANCEL;
            }
        }

        System.arraycopy(sOutput.getBytes(), 0, output, 0, sOutput.length());
        return iRes;
    }

    @Override
    public int goOnChip(final String sInput, final String sTags, final String sTagsOpt, byte[] output) {
        mCancelled = false;
        // iRes starts at 1, which means still processing, as in getCard. The keypad binding below
        // allows PIN entry during chip processing. A binding failure is only logged.
        iRes = 1;
        bOK = false;
        sOutput = "";

        try {
            CKeyMapButtons oKeyMap = oDTEFMobile.solicitaPinCartao();
            mPPComp.PP_SetKbd(oKeyMap.btn1, oKeyMap.btn2, oKeyMap.btn3, oKeyMap.btn4, oKeyMap.btn5, oKeyMap.btn6, oKeyMap.btn7, oKeyMap.btn8, oKeyMap.btn9, oKeyMap.btn0, oKeyMap.btnCancel, oKeyMap.btnConfirm, oKeyMap.btnClear, oKeyMap.activity);

        } catch (Exception e) {
            Log.d(TAG, "Register Callback errror: " + e.toString());
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Starts chip processing with the input, the required tag list and the
                    // optional tag list. A failure here goes to the outer catch, which closes the
                    // keypad.
                    mPPComp.PP_StartGoOnChip(sInput, sTags, sTagsOpt);
                    while (iRes == 1) {
                        try {
                            mPPComp.PP_SelectLanguage(LANGUAGE.PT);
                            sOutput = mPPComp.PP_GoOnChip();
                            // closePinCartao is called when the worker ends with an answer or a
                            // PPComp error, pairing with the solicitaPinCartao call made before the
                            // thread starts; a processing exception leaves the keypad open.
                            oDTEFMobile.closePinCartao();
                            iRes = 0;
                            bOK = true;
                            return;

                        } catch (PPCompProcessingException e2) {

                            Log.d(TAG, "PPCompProcessingException: Code=[" + e2.getErrorCode() + "Description=[" + e2.getDescription() + "]");
                            // Code 1 keeps this loop polling with the keypad still open. Any other
                            // code ends the worker, and the caller returns it.
                            iRes = e2.getErrorCode();

                        } catch (PPCompNotifyException e3) {
                            // Unlike getPin, a notification here closes the keypad and stores its
                            // code, so the loop continues only if that code is 1.
                            oDTEFMobile.closePinCartao();
                            iRes = e3.getErrorCode();
                            oDTEFMobile.mensagem(e3.getMsgNotify());
                        }
                    }
                } catch (PPCompException e1) {
                    oDTEFMobile.closePinCartao();
                    iRes = e1.getErrorCode();
                    Log.d(TAG, "PPCompException: Code=[" + e1.getErrorCode() + "Description=[" + e1.getDescription() + "]");
                }
            }
        }).start();

        int cancelada = 0;
        while (iRes == 1 && !bOK && cancelada == 0) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
            }
            cancelada = oDTEFMobile.operacaoCancelada();
            // iRes may already equal Pinpad.PP_CANCEL when the library reports a cancel code. In
            // that case it is handled the same as a cancel reported by the host, and mCancelled is
            // set.
            if (cancelada == 1 || iRes == Pinpad.PP_CANCEL) {
                mCancelled = true;
                iRes = Pinpad.PP_CANCEL;
            }
        }

        System.arraycopy(sOutput.getBytes(), 0, output, 0, sOutput.length());

        return iRes;
    }

    @Override
    public int finishChip(final String sInput, final String sTags, byte[] output) {
        // Completes chip processing in one call with no retry loop. iRes starts at 1, so the
        // caller waits until the worker stores 0 or an error code.
        iRes = 1;
        bOK = false;
        sOutput = "";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sOutput = mPPComp.PP_FinishChip(sInput, sTags);
                    iRes = 0;
                    bOK = true;

                } catch (PPCompProcessingException e2) {
                    Log.d(TAG, "PPCompProcessingException: Code=[" + e2.getErrorCode() + "Description=[" + e2.getDescription() + "]");
                    iRes = e2.getErrorCode();

                } catch (PPCompNotifyException e3) {
                    iRes = e3.getErrorCode();
                    oDTEFMobile.mensagem(e3.getMsgNotify());

                } catch (PPCompException ex) {
                    iRes = ex.getErrorCode();
                    Log.d(TAG, "PPCompException: Code=[" + ex.getErrorCode() + "Description=[" + ex.getDescription() + "]");

                } catch (Exception ex) {
                    // Any non-library exception shows its message and returns -1.
                    oDTEFMobile.mensagem(ex.getMessage());
                    iRes = -1;
                }
            }
        }).start();

        while (iRes == 1 && !bOK) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
            }
        }

        System.arraycopy(sOutput.getBytes(), 0, output, 0, sOutput.length());
        return iRes;
    }

    @Override
    public int defineWKPAN(final String sInput, byte[] output) {
        // Calls PP_DefineWKPAN with sInput and copies the returned text into output. Errors show
        // their description. An unexpected exception returns -1.
        iRes = 0;
        bOK = false;
        sOutput = "";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sOutput = mPPComp.PP_DefineWKPAN(sInput);
                    bOK = true;
                } catch (PPCompException e) {
                    iRes = e.getErrorCode();
                    oDTEFMobile.mensagem(e.getDescription());
                } catch (Exception e) {
                    oDTEFMobile.mensagem(e.getMessage());
                    iRes = -1;
                }
            }
        }).start();

        while (iRes == 0 && !bOK) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
            }
        }

        System.arraycopy(sOutput.getBytes(), 0, output, 0, sOutput.length());
        return iRes;
    }

    @Override
    public int tableLoadInit(final String sInput) {
        // Begins a table load. A table-expired exception is caught first and shows getMessage.
        // Other library errors show getDescription.
        iRes = 0;
        bOK = false;
        sOutput = "";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mPPComp.PP_TableLoadInit(sInput);
                    bOK = true;
                } catch (PPCompTabExpException e) {
                    iRes = e.getErrorCode();
                    oDTEFMobile.mensagem(e.getMessage());
                } catch (PPCompException e2) {
                    iRes = e2.getErrorCode();
                    oDTEFMobile.mensagem(e2.getDescription());
                }
            }
        }).start();

        while (true) {
            if (iRes != 0 || bOK)
                return iRes;

            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public int tableLoadRec(final String sInput) {
        // Sends one table-load record. It is used between tableLoadInit and tableLoadEnd.
        iRes = 0;
        bOK = false;
        sOutput = "";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mPPComp.PP_TableLoadRec(sInput);
                    bOK = true;
                } catch (PPCompException e) {
                    iRes = e.getErrorCode();
                    oDTEFMobile.mensagem(e.getDescription());
                }
            }
        }).start();

        while (true) {
            if (iRes != 0 || bOK)
                return iRes;

            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public int tableLoadEnd() {
        // Finishes the table load started by tableLoadInit.
        iRes = 0;
        bOK = false;
        sOutput = "";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mPPComp.PP_TableLoadEnd();
                    bOK = true;
                } catch (PPCompException e) {
                    iRes = e.getErrorCode();
                    oDTEFMobile.mensagem(e.getDescription());
                }
            }
        }).start();

        while (true) {
            if (iRes != 0 || bOK)
                return iRes;

            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public int getTimeStamp(final String sInput, byte[] output) {
        // Reads the timestamp for sInput through PP_GetTimeStamp and copies it into output. A
        // library error returns its code with no output.
        iRes = 0;
        bOK = false;
        sOutput = "";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sOutput = mPPComp.PP_GetTimeStamp(sInput);
                    bOK = true;
                } catch (PPCompException e) {
                    iRes = e.getErrorCode();
                    oDTEFMobile.mensagem(e.getDescription());
                }
            }
        }).start();

        while (iRes == 0 && !bOK) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
            }
        }
        System.arraycopy(sOutput.getBytes(), 0, output, 0, sOutput.length());
        return iRes;
    }

    @Override
    public int genericCmd(final String sInput, byte[] output) {
        // Runs a generic command with the library's Start call followed by repeated polls, and
        // returns the answer in output.
        iRes = 0;
        bOK = false;
        sOutput = "";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mPPComp.PP_StartGenericCmd(sInput);

                    while (true) {
                        try {
                            sOutput = mPPComp.PP_GenericCmd();
                            iRes = 0;
                            bOK = true;
                            return;

                        } catch (PPCompProcessingException e2) {
                            oDTEFMobile.mensagem(e2.getDescription());

                        } catch (PPCompNotifyException e3) {
                            oDTEFMobile.mensagem(e3.getMsgNotify());
                        }
                    }
                } catch (PPCompException e1) {
                    iRes = e1.getErrorCode();
                    oDTEFMobile.mensagem(e1.getDescription());
                }
            }
        }).start();

        while (iRes == 0 && !bOK) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
            }
        }

        System.arraycopy(sOutput.getBytes(), 0, output, 0, sOutput.length());
        return iRes;
    }

    @Override
    public int chipDirect(final String sInput, byte[] output) {
        // Same retry pattern as genericCmd, using the chip-direct Start and poll calls.
        iRes = 0;
        bOK = false;
        sOutput = "";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mPPComp.PP_StartChipDirect(sInput);
                    while (true) {
                        try {
                            sOutput = mPPComp.PP_ChipDirect();
                            iRes = 0;
                            bOK = true;
                            return;

                        } catch (PPCompProcessingException e2) {
                            oDTEFMobile.mensagem(e2.getDescription());

                        } catch (PPCompNotifyException e3) {
                            oDTEFMobile.mensagem(e3.getMsgNotify());
                        }
                    }

                } catch (PPCompException e1) {
                    iRes = e1.getErrorCode();
                    oDTEFMobile.mensagem(e1.getDescription());
                }
            }
        }).start();

        while (iRes == 0 && !bOK) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
            }
        }

        System.arraycopy(sOutput.getBytes(), 0, output, 0, sOutput.length());
        return iRes;
    }

    @Override
    public int changeParameter(final String sInput) {
        // Sends a parameter change and waits in the same way as the table-load methods.
        iRes = 0;
        bOK = false;
        sOutput = "";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mPPComp.PP_ChangeParameter(sInput);
                    bOK = true;
                } catch (PPCompException e) {
                    iRes = e.getErrorCode();
                    oDTEFMobile.mensagem(e.getDescription());
                }
            }
        }).start();

        while (true) {
            if (iRes != 0 || bOK)
                return iRes;

            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public int checkEvent(final String sInput, byte[] output) {
        mCancelled = false;
        // Waits for a pinpad event using the same in-progress code of 1 and the same cancel checks
        // as getCard.
        iRes = 1;
        bOK = false;
        sOutput = "";

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mPPComp.PP_StartCheckEvent(sInput);

                    while (iRes == 1) {
                        try {
                            // Success returns the event data in sOutput. A processing, notify or
                            // table-expired code other than 1 ends the loop with that code.
                            sOutput = mPPComp.PP_CheckEvent();
                            iRes = 0;
                            bOK = true;
                            return;

                        } catch (PPCompProcessingException e2) {
                            Log.d(TAG, "PPCompProcessingException: Code=[" + e2.getErrorCode() + "Description=[" + e2.getDescription() + "]");
                            iRes = e2.getErrorCode();

                        } catch (PPCompNotifyException e3) {
                            iRes = e3.getErrorCode();
                            oDTEFMobile.mensagem(e3.getMsgNotify());

                        } catch (PPCompTabExpException ex) {
                            iRes = ex.getErrorCode();
                            oDTEFMobile.mensagem(ex.getMessage());
                        }
                    }

                } catch (PPCompException e1) {
                    iRes = e1.getErrorCode();
                    Log.d(TAG, "PPCompException: Code=[" + e1.getErrorCode() + "Description=[" + e1.getDescription() + "]");
                }
            }
        }).start();

        int cancelada = 0;
        while (iRes == 1 && !bOK && cancelada == 0) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
            }
            // A cancel reported by the host sets the cancel code. The worker thread is not
            // stopped, and the result copied below is whatever sOutput holds at that moment.
            cancelada = oDTEFMobile.operacaoCancelada();
            if (cancelada == 1) {
                mCancelled = true;
                iRes = Pinpad.PP_CANCEL;
            }
        }

        System.arraycopy(sOutput.getBytes(), 0, output, 0, sOutput.length());
        return iRes;
    }

    @Override
    public void finalizeComm(){

    }
}
