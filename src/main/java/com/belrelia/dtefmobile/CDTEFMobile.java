package com.belrelia.dtefmobile;

import android.app.Activity;
import android.content.Context;

import com.belrelia.dtefmobile.config.CConfig;
import com.belrelia.dtefmobile.config.Configuration;
import com.belrelia.dtefmobile.model.ParameterType;
import com.belrelia.dtefmobile.model.TransactionType;
import com.belrelia.dtefmobile.pinpad.PinpadUsbService;
import com.belrelia.dtefmobile.provider.BaseTransactionProvider;
import com.belrelia.dtefmobile.provider.TransactionProviderType;
import com.belrelia.dtefmobile.provider.dtef.DTefProvider;
import com.belrelia.dtefmobile.provider.sitef.SitefProvider;
import com.belrelia.dtefmobile.smartpos.PinpadProtocol;
import com.belrelia.dtefmobile.smartpos.SmartUtil;
import com.belrelia.dtefmobile.smartpos.gertec.CDTEFMobilePinpadGertec;
import com.belrelia.dtefmobile.smartpos.ingenico.CDTEFMobilePinpadIngenico;
import com.belrelia.mobile.logger.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The SDK core: the transaction parameters, the app's context and activity, the operator prompts
 * (through CDTEFMobilePromptX), the cancellation flag, the provider the configuration names and
 * the smart POS pinpad it uses, and the engine calls the DTEF provider makes.
 */
public class CDTEFMobile {

    private static final String TAG = "CDTEFMobile";
    private static final String VERSAO = "2.6.6";

    public static final int TRANSACAO_CARTAO_DEBITO = TransactionType.CARTAO_DEBITO.getValue();

    private Activity activity;
    private Context context;
    private CDTEFMobilePromptX promptX;
    private final Map<String, String> parameters = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile boolean operacaoCancelada;
    private volatile String pinpadCommand = "";
    private PinpadProtocol smartPinpad;
    private BaseTransactionProvider<String> provider;
    /** The engine (a native library in a shipped product); alive between Init and Release. */
    private CDTEFMobileEngine engine;

    public static String getVersion() {
        return VERSAO;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setPromptX(CDTEFMobilePromptX promptX) {
        this.promptX = promptX;
    }

    // ---- parameters ----

    public void clearParameters() {
        parameters.clear();
    }

    public void setParameter(ParameterType type, String value) {
        setParameter(type.getValue(), value);
    }

    /** A null value removes the parameter. */
    public void setParameter(String key, String value) {
        if (value == null) {
            parameters.remove(key);
        } else {
            parameters.put(key, value);
        }
    }

    public String getParameter(ParameterType type) {
        return getParameter(type.getValue());
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }

    public String getParameter(ParameterType type, String defaultValue) {
        String value = getParameter(type);
        return value != null ? value : defaultValue;
    }

    /** A copy of the parameters now set. */
    public Map<String, String> getParameters() {
        synchronized (parameters) {
            return new HashMap<>(parameters);
        }
    }

    // ---- transactions (run the configured provider) ----

    public int executeTransactionX(TransactionType type, CDTEFMobilePromptX promptX) {
        int res = startProvider(type, promptX);
        // A sale's data is its amount.
        return res != 0 ? res : provider.executeTransactionX(new CConfig(context), type,
                getParameter(ParameterType.VALOR_TRANSACAO, ""));
    }

    public int executeTransactionSpecial(TransactionType type, CDTEFMobilePromptX promptX) {
        int res = startProvider(type, promptX);
        return res != 0 ? res : provider.executeTransactionEspecial(new CConfig(context), type);
    }

    public int confirmTransaction(int nsu) {
        int res = startProvider(null, promptX);
        return res != 0 ? res : provider.confirmTransaction(nsu);
    }

    public int undoTransaction(int nsu) {
        int res = startProvider(null, promptX);
        return res != 0 ? res : provider.undoTransaction(nsu);
    }

    public int finalizeTransaction() {
        int res = startProvider(null, promptX);
        return res != 0 ? res : provider.finalizeTransaction();
    }

    /** Lets the provider drop what it holds (the engine and its context) when the app pauses. */
    public void resumeTransaction(String data) {
        provider().resumeTransaction(data);
    }

    /**
     * Picks and initializes the provider; a failure's code is returned and, when the provider
     * left none, stored as CODIGO_RESPOSTA.
     */
    private int startProvider(TransactionType type, CDTEFMobilePromptX promptX) {
        setPromptX(promptX);
        setaOperacaoCancelada(false);
        int res = provider().initialize(promptX, ConfigurationLoader.get());
        if (res != 0) {
            if (getParameter(ParameterType.CODIGO_RESPOSTA) == null) {
                setParameter(ParameterType.CODIGO_RESPOSTA, String.format(Locale.ROOT, "%02d", res));
            }
        } else if (type != null) {
            setParameter(ParameterType.TRANSACAO_EM_ANDAMENTO, String.valueOf(type.getValue()));
        }
        return res;
    }

    /**
     * The provider the stored configuration names, kept while the configuration keeps naming it
     * (a provider may hold a session from the sale to its confirmation).
     */
    private BaseTransactionProvider<String> provider() {
        Configuration configuration = ConfigurationLoader.load(context);
        if (provider == null || provider.getType() != configuration.getProviderType()) {
            provider = createProvider(configuration.getProviderType());
            Log.d(TAG, "provider=[" + provider.getType() + "]");
        }
        return provider;
    }

    /** The one place a provider is chosen. */
    private BaseTransactionProvider<String> createProvider(TransactionProviderType type) {
        switch (type) {
            case SITEF:
                return new SitefProvider(this);
            case DTEF:
            default:
                return new DTefProvider(this);
        }
    }

    // ---- pinpad ----

    /** This is a release build. */
    public boolean POSDebug() {
        return false;
    }

    /** Whether a USB pinpad that PinpadUsbService lists is plugged. */
    public boolean shouldUsePinpadUsb() {
        return PinpadUsbService.getInstance(this).haveUsbPinpadPlugged();
    }

    /**
     * The smart POS's built-in pinpad, created and initialized on first use; null on a terminal
     * without one (or when it failed to start).
     */
    public synchronized PinpadProtocol getSmartPinpad() {
        if (smartPinpad == null) {
            PinpadProtocol pinpad = createSmartPinpad();
            if (pinpad != null && pinpad.initialize()) {
                smartPinpad = pinpad;
            }
        }
        return smartPinpad;
    }

    /** The one place the smart POS pinpad is chosen from the terminal (SmartUtil). */
    private PinpadProtocol createSmartPinpad() {
        if (SmartUtil.isPOSGertec()) {
            return new CDTEFMobilePinpadGertec(this);
        }
        if (SmartUtil.isPOSIngenico()) {
            return new CDTEFMobilePinpadIngenico(this);
        }
        return null;
    }

    /** Releases the smart POS pinpad created by getSmartPinpad. */
    public synchronized void ReleaseFuncoesPinpad() {
        if (smartPinpad != null) {
            if (smartPinpad instanceof CDTEFMobilePinpadIngenico) {
                // The BC pinpad is built per session: close it (Gertec's ends with the CLO).
                smartPinpad.close(null);
            }
            smartPinpad.finalizeComm();
            smartPinpad = null;
        }
    }

    /** The ABECS command the pinpad is running (OPN, GCR, GOC, GPN, FNC, RMC, CLO...). */
    public String getPinpadCommand() {
        return pinpadCommand;
    }

    public void setPinpadCommand(String pinpadCommand) {
        this.pinpadCommand = pinpadCommand;
    }

    // ---- prompts ----

    public void mensagem(String mensagem) {
        if (promptX != null) {
            promptX.mensagem(mensagem);
        }
    }

    /** @return 1 = yes. */
    public int solicitaConfirmacao(String mensagem) {
        return promptX != null ? promptX.solicitaConfirmacao(mensagem) : 0;
    }

    public CRetorno selecionaOpcao(String titulo, String opcoes, int opcaoPadrao) {
        return promptX != null ? promptX.selecionaOpcao(titulo, opcoes, opcaoPadrao) : new CRetorno(-1, 0, "");
    }

    public CRetorno solicitaDado(String titulo, int tipo, int tamanhoMinimo, int tamanhoMaximo, String valorPadrao) {
        return promptX != null ? promptX.solicitaDado(titulo, tipo, tamanhoMinimo, tamanhoMaximo, valorPadrao)
                : new CRetorno(-1, 0, "");
    }

    public CKeyMapButtons solicitaPinCartao() {
        return promptX != null ? promptX.solicitaPinCartao() : null;
    }

    public void closePinCartao() {
        if (promptX != null) {
            promptX.closePinCartao();
        }
    }

    /** @return 1 when the operation was cancelled. */
    public int operacaoCancelada() {
        return operacaoCancelada ? 1 : 0;
    }

    public void setaOperacaoCancelada(boolean cancelada) {
        this.operacaoCancelada = cancelada;
    }

    public void Sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- engine ----

    public int InitDTEFMobile(Context context, CDTEFMobile cdtefMobile) {
        engine = new CDTEFMobileEngine(context, cdtefMobile);
        return 0;
    }

    public void ReleaseDTEFMobile() {
        engine = null;
    }

    private CDTEFMobileEngine engine() {
        if (engine == null) {
            InitDTEFMobile(context, this);
        }
        return engine;
    }

    public int setParameterC(int parameter, String value, int length) {
        return engine().setParameter(parameter, value, length);
    }

    /** Never null: "" when the engine holds nothing under that number. */
    public String getParameterC(int parameter) {
        return engine().getParameter(parameter);
    }

    public int ExecutaTransacao(int type, String data, String cupom, String control) {
        return engine().executaTransacao(type, data, cupom, control);
    }

    public int ExecutaTransacaoEspecial(int type, String data) {
        return engine().executaTransacaoEspecial(type, data);
    }

    public int ConfirmaCartao(String control) {
        return engine().confirmaCartao(control);
    }

    public int DesfazCartao(String control) {
        return engine().desfazCartao(control);
    }

    public int FinalizaTransacao(int action) {
        return engine().finalizaTransacao(action);
    }
}
