/*
 * Gives an Android app a callback-based front end over one CDTEFMobile instance. init builds that
 * instance, attaches the activity and context, and wraps the caller's UICallback as the prompt
 * handler. executeTransaction and the special and resume variants run on a new thread and report
 * through a callback. Confirm, undo and finalize block the caller on a semaphore until their
 * worker stores a code. cdtefMobile is static, so each init replaces the instance used by every
 * MobileSDK object; getInfo needs no init.
 */
package com.belrelia.dtefmobile.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.belrelia.dtefmobile.CDTEFMobile;
import com.belrelia.dtefmobile.config.CConfig;
import com.belrelia.dtefmobile.model.Info;
import com.belrelia.dtefmobile.model.ParameterType;
import com.belrelia.dtefmobile.model.SimpleInfo;
import com.belrelia.dtefmobile.model.TransactionType;
import com.belrelia.dtefmobile.smartpos.SmartUtil;
import com.belrelia.mobile.logger.Log;
import com.belrelia.mobile.logger.Logger;

import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public final class MobileSDK<T extends UICallback> {

    private static final String TAG = "MobileSDK";
    private static MobileSDK mobileSDK;
    /**
     * Static and shared: MobileSDK objects from earlier init calls also use the one built by the
     * latest init.
     */
    private static CDTEFMobile cdtefMobile;
    private final Logger LOGGER = Log.getLogger(MobileSDK.class);
    private PromptXToUICallback promptXToUICallback;
    /**
     * Sent with each Transaction as DELAY_MENSAGEM_ERRO "1" or "0". It starts as the inverse of
     * the callback's isViewMensagemErro.
     */
    private boolean delayMessageError;

    /**
     * The prompt handler set here is assigned again before each confirm, undo and finalize call.
     */
    private MobileSDK(Activity activity, T uiCallback) {
        cdtefMobile = new CDTEFMobile();
        cdtefMobile.setActivity(activity);
        cdtefMobile.setContext(activity.getApplicationContext());

        promptXToUICallback = new PromptXToUICallback(uiCallback, true);
        delayMessageError = !promptXToUICallback.isViewMensagemErro();
        cdtefMobile.setPromptX(promptXToUICallback);
    }

    public static <T extends UICallback> MobileSDK init(Activity activity, T uiCallback) {
        mobileSDK = new MobileSDK<>(activity, uiCallback);
        return mobileSDK;
    }

    public void setDelayMessageError(boolean delayMessageError) {
        this.delayMessageError = delayMessageError;
    }


    /**
     * Runs CONSULTA_LOJA_DTEF with the credential's parameters on a new thread; success means code
     * 0. It loads the map directly, so DELAY_MENSAGEM_ERRO is not set on this path.
     */
    private void authenticate(Auth.Credential credential, Auth.Callback callback) {
        new Thread() {
            @Override
            public void run() {
                cdtefMobile.clearParameters();
                loadParameters(credential.getParameters());

                int res = cdtefMobile
                        .executeTransactionX(TransactionType.CONSULTA_LOJA_DTEF, promptXToUICallback);

                Auth.Result result = new Auth.Result(cdtefMobile, res);
                callback.onResult(res == 0, result);
            }
        }.start();
    }

    /**
     * Returns at once. The callback runs on the worker thread, not the caller's, with success
     * meaning code 0 and the result built from the parameters CDTEFMobile holds afterwards.
     */
    public void executeTransaction(Transaction transaction, TransactionCallback callback) {
        new Thread() {
            @Override
            public void run() {
                // Clearing first keeps parameters from an earlier operation out of this one.
                cdtefMobile.clearParameters();
                loadParameters(transaction);

                int res = cdtefMobile.executeTransactionX(transaction.getType(), promptXToUICallback);
                TransactionResult result = new TransactionResult(cdtefMobile.getParameters(), res, transaction.getType());
                callback.onResult(res == 0, result);
            }
        }.start();
    }

    /**
     * Same thread-and-callback flow as executeTransaction, but calling executeTransactionSpecial.
     */
    public void executeTransactionEspecial(Transaction transaction, TransactionCallback callback) {
        new Thread() {
            @Override
            public void run() {
                cdtefMobile.clearParameters();
                loadParameters(transaction);

                int res = cdtefMobile.executeTransactionSpecial(transaction.getType(), promptXToUICallback);
                TransactionResult result = new TransactionResult(cdtefMobile.getParameters(), res, transaction.getType());
                callback.onResult(res == 0, result);
            }
        }.start();
    }


    /**
     * Always reports success with code 0, whatever resumeTransaction does, and neither clears nor
     * loads parameters first.
     */
    public void resumeTransaction(Transaction transaction, TransactionCallback callback) {
        new Thread() {
            @Override
            public void run() {
                // The provider releases what it holds; the transaction's type is its argument.
                cdtefMobile.resumeTransaction(String.valueOf(transaction.getType().getValue()));
                TransactionResult result = new TransactionResult(cdtefMobile.getParameters(), 0, transaction.getType());
                callback.onResult(true, result);
            }
        }.start();
    }

    /**
     * Blocks until the worker finishes. Parameters are loaded without a clear, so the
     * transaction's values are added to whatever the last operation left in CDTEFMobile.
     */
    public int confirmTransaction(Transaction transaction) {
        final Semaphore semaphore = new Semaphore(0);
        final AtomicInteger atomicInteger = new AtomicInteger();

        new Thread() {
            @Override
            public void run() {
                loadParameters(transaction);

                int nsu = 0;
                String campoNsu = transaction.getParameter(ParameterType.NSU);

                // NSU must be empty or a decimal int. Empty sends 0; null or other text names no
                // transaction and ends with -1.
                if (!"".equals(campoNsu)) {
                    try {
                        // Example: "123" sends 123, while "12a" or "99999999999" (beyond int
                        // range) throws and returns -1.
                        nsu = Integer.parseInt(campoNsu);
                    } catch (NumberFormatException e) {
                        LOGGER.error(e.getMessage(), e);
                        atomicInteger.set(-1);
                        semaphore.release();
                        return;
                    }
                }

                cdtefMobile.setPromptX(promptXToUICallback);
                int res = cdtefMobile.confirmTransaction(nsu);

                atomicInteger.set(res);
                semaphore.release();
            }
        }.start();

        try {
            // The worker releases only after storing its code or -1. If this wait is interrupted,
            // the current AtomicInteger value is returned, which is 0 if the worker has not set it
            // yet.
            semaphore.acquire();
        } catch (InterruptedException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return atomicInteger.get();
    }

    /**
     * Same blocking pattern and NSU rules as confirmTransaction, calling undoTransaction instead.
     */
    public int undoTransaction(Transaction transaction) {
        final Semaphore semaphore = new Semaphore(0);
        final AtomicInteger atomicInteger = new AtomicInteger();

        new Thread() {
            @Override
            public void run() {
                loadParameters(transaction);

                int nsu = 0;
                String campoNsu = transaction.getParameter(ParameterType.NSU);

                if (!"".equals(campoNsu)) {
                    try {
                        nsu = Integer.parseInt(campoNsu);
                    } catch (NumberFormatException e) {
                        LOGGER.error(e.getMessage(), e);
                        atomicInteger.set(-1);
                        semaphore.release();
                        return;
                    }
                }

                cdtefMobile.setPromptX(promptXToUICallback);
                int res = cdtefMobile.undoTransaction(nsu);

                atomicInteger.set(res);
                semaphore.release();
            }
        }.start();

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            LOGGER.error(e.getMessage(), e);
        }

        return atomicInteger.get();
    }

    /**
     * Blocks like confirmTransaction, but loads no parameters and needs no NSU.
     */
    public int finalizeTransaction() {
        final Semaphore semaphore = new Semaphore(0);
        final AtomicInteger atomicInteger = new AtomicInteger();

        new Thread() {
            @Override
            public void run() {
                cdtefMobile.setPromptX(promptXToUICallback);
                int res = cdtefMobile.finalizeTransaction();

                atomicInteger.set(res);
                semaphore.release();
            }
        }.start();

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            LOGGER.error(e.getMessage(), e);
        }

        return atomicInteger.get();
    }

    private void loadParameters(Transaction transaction) {
        // Only this overload sets DELAY_MENSAGEM_ERRO; loading a bare map, as authenticate does,
        // leaves it unset.
        cdtefMobile.setParameter(ParameterType.DELAY_MENSAGEM_ERRO, this.delayMessageError ? "1" : "0");
        loadParameters(transaction.getParameters());
    }

    /**
     * Entries are added on top of what is already there, so keys absent from the map keep their
     * previous values.
     */
    private void loadParameters(Map<String, String> parameters) {
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            cdtefMobile.setParameter(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Same as getInfo(ctx) with no context, so the four fields read from CConfig stay unset.
     */
    @Deprecated
    public static Info getInfo() {
        return getInfo(null);
    }

    public static Info getInfo(Context ctx) {
        SimpleInfo simpleInfo = new SimpleInfo();

        // Each of the four values below comes from CConfig and defaults to an empty string when
        // its key is absent.
        if (ctx != null) {
            CConfig cfg = new CConfig(ctx);
            simpleInfo.setIdentifier(cfg.getString("CNPJESTAB", ""));
            simpleInfo.setCompanyCode(cfg.getString("NUMESTAB", ""));
            simpleInfo.setStoreCode(cfg.getString("NUMLOJA", ""));
            simpleInfo.setPointOfSale(cfg.getString("NUMPDV", ""));
        }

        simpleInfo.setSdkVersion(CDTEFMobile.getVersion());
        simpleInfo.setSdkExternalVersion(String.format("%s-%s-%s", "2.6.6", "2306141349", "release"));
        simpleInfo.setHardwareManufacturer(Build.MANUFACTURER);
        simpleInfo.setHardwareModel(Build.MODEL);
        simpleInfo.setSmartPOS(SmartUtil.isSmartPOS());
        simpleInfo.setPrintSupported(SmartUtil.isPrintSupported());
        simpleInfo.setBuildType("release");
        simpleInfo.setProfile("linx");

        return simpleInfo;
    }
}
