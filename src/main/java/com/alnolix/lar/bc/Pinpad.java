/*
 * Defines the common contract for pinpad access classes and the factory that produces one. build
 * always creates the APOS provider and hands it the parameter map and callbacks through init. It
 * then calls check and returns the instance only when check passes, otherwise null. The base class
 * keeps the map and callbacks set by init, and subclasses read them through getProperties,
 * getPropertiesBoolean and getCallbacks. Most operations return an int status, for which this
 * class declares the PP_ codes; queries such as getInfo return a PinpadOutput instead, and several
 * operations also receive a PinpadOutputHandler.
 */
package com.alnolix.lar.bc;

import com.alnolix.lar.bc.apos.PinpadProviderAPOS;

import java.util.Map;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * É a classe básica para todas as classes de acesso ao pinpad.
 */
public abstract class Pinpad {

    /**
     * Logger named "Pinpad" rather than by class, shared by build and getPropertiesBoolean.
     */
    private static final Logger LOG = LoggerFactory.getLogger("Pinpad");

    private static ServiceLoader<Pinpad> pinpadLoader =
            ServiceLoader.load(Pinpad.class);

    /**
     * String names for settings; the parameter map passed to build and init is keyed by String,
     * and getPropertiesBoolean and setProperties take such a name.
     */
    public static final String PARAM_BYPASS_ALLOWED = "bypass-allowed";
    public static final String PARAM_CONTEXT = "context";
    public static final String PARAM_DEVICE_TYPE = "device-type";
    public static final String PARAM_CLASSLOADER = "class-loader";
    public static final String PARAM_IMPLEMENTATION = "pin-impl";
    public static final String PARAM_KAP = "kap";
    public static final String PARAM_KEYMAP = "keymap";
    public static final String PARAM_LOOP_SEARCH_RF_CARD = "loop-search-rf-card";
    public static final String PARAM_REGION = "region";
    public static final String PARAM_ST_TIMEOUT = "st-timeout";
    public static final String PARAM_PIN_EXTRA_CONFIG = "pin-extra-config";
    public static final String PARAM_CLSS_MS_DISABLED = "clss-ms-disabled";

    // --------------------------------------------------------

    /**
     * Códigos de retorno da classe.
     */

    public static final int PP_INTERR = 40;

    /**
     * Error codes are not grouped by range (PP_CTLSSMULTIPLE is 80 while PP_ERRCTLSS is 81), so
     * match on the constants themselves rather than on numeric intervals.
     */
    public static final int PP_PINBUSY = 44;
    public static final int PP_NOAPPLIC = 22;
    public static final int PP_ALREADYOPEN = 14;
    public static final int PP_PORTERR = 30;
    public static final int PP_COMMERR = 31;
    public static final int PP_UNKNOWNSTAT = 32;
    public static final int PP_RSPERR = 33;
    public static final int PP_COMMTOUT = 34;
    public static final int PP_MCDATAERR = 41;
    public static final int PP_NOCARD = 43;
    public static final int PP_SAMERR = 50;
    public static final int PP_NOSAM = 51;
    public static final int PP_SAMINV = 52;
    public static final int PP_DUMBCARD = 60;
    public static final int PP_ERRCARD = 61;
    public static final int PP_CARDINV = 62;
    public static final int PP_CARDBLOCKED = 63;
    public static final int PP_CARDNAUTH = 64;
    public static final int PP_CARDEXPIRED = 65;
    public static final int PP_CARDERRSTRUCT = 66;
    public static final int PP_CARDINVALIDAT = 67;
    public static final int PP_CARDPROBLEMS = 68;
    public static final int PP_CARDINVDATA = 69;
    public static final int PP_CARDAPPNAV = 70;
    public static final int PP_CARDAPPNAUT = 71;
    public static final int PP_NOBALANCE = 72;
    public static final int PP_LIMITEXC = 73;
    public static final int PP_CARDNOTEFFECT = 74;
    public static final int PP_VCINVCURR = 75;
    public static final int PP_ERRFALBACK = 76;
    public static final int PP_ERRCTLSS = 81;
    public static final int PP_CTLSSMULTIPLE = 80;
    public static final int PP_CTLSSINVALIDAT = 82;
    public static final int PP_CTLSSPROBLEMS = 83;
    public static final int PP_CTLSSAPPNAV = 84;
    public static final int PP_CTLSSAPPNAUT = 85;
    public static final int PP_CTLSSEXTCVM = 86;
    public static final int PP_CTLSFALLBACK = 87;

    public static final int PP_LOCKED = 777;

    /**
     * PP_OK signals success; setProperties always returns it, and APOSChipController maps
     * successful chip statuses to it.
     */
    public static final int PP_OK = 0;
    public static final int PP_PROCESSING = 1;
    public static final int PP_NOTIFY = 2;
    public static final int PP_BACKSP = 8;
    public static final int PP_F1 = 4;
    public static final int PP_F2 = 5;
    public static final int PP_F3 = 6;
    public static final int PP_F4 = 7;
    public static final int PP_CANCEL = 13;
    public static final int PP_TIMEOUT = 12;
    public static final int PP_INVPARM = 11;
    public static final int PP_INVCALL = 10;
    public static final int PP_NOTOPEN = 15;
    public static final int PP_EXECERR = 16;
    public static final int PP_INVMODEL = 17;
    public static final int PP_NOFUNC = 18;
    public static final int PP_TABEXP = 20;
    public static final int PP_TABERR = 21;
    public static final int PP_ERRPIN = 42;

    // --------------------------------------------------------
    // Types of operation
    public static final int TYPE_AUTO = 0;
    public static final int TYPE_APOS = 1;
    public static final int TYPE_MPOS = 2;

    /**
     * Holds the caller's own map, not a copy, so setProperties writes into the map the caller
     * passed and the caller's later changes are visible here; it stays null until init runs.
     */
    private Map<String, Object> mProps;
    /**
     * Callbacks given to build, exposed to subclasses through getCallbacks; null until init runs.
     */
    private PinpadCallbacks mCallbacks = null;

    /**
     * Cria o pinpad APOS e retorna-o somente se a verificação for bem sucedida; caso contrário retorna null.
     */
    public static Pinpad build(Map<String, Object> params, final PinpadCallbacks callbacks) {
        // rv stays null unless check succeeds, so every caller of build must handle a null Pinpad.
        Pinpad rv = null;
        LOG.info("Pinpad.build(params = [{}], callbacks = [{}])",
                params, callbacks);

        // The implementation is fixed to the APOS provider and no other type is tried; check is
        // called on whatever init returns.
        final Pinpad pp = new PinpadProviderAPOS().init(params, callbacks);
        LOG.info("Pinpad.build: pp.init = {}", pp);

        // Assigns and tests in one step: rv is pp when check returns true and null otherwise, and
        // only the log message differs between the branches.
        if ((rv = (pp.check() ? pp : null)) == null) {
            LOG.info("Pinpad.build: pinpad = {}, check FAILED", pp);
        } else {
            LOG.info("Pinpad.build: pinpad = {}, check OK", pp);
        }
        return rv;
    }

    /**
     * Verifica se esta implementação pode ser utilizada.
     */
    public abstract boolean check();

    /**
     * Stores the map and callbacks and returns this so creation and setup can be chained, as build
     * does; it must run before any property access, since those methods use mProps directly.
     */
    protected Pinpad init(Map<String, Object> params, PinpadCallbacks callbacks) {
        mProps = params;
        mCallbacks = callbacks;
        return this;
    }

    public Map<String, Object> getProperties() {
        return mProps;
    }

    protected PinpadCallbacks getCallbacks() {
        return mCallbacks;
    }

    /**
     * Adds or replaces an entry in the shared map, so a duplicate name overwrites the previous
     * value; always returns PP_OK.
     */
    public int setProperties(String n, Object v) {
        mProps.put(n, v);
        return PP_OK;
    }

    public boolean getPropertiesBoolean(String prop, boolean def) {
        // Falls back to the default when the parameter is absent or not a Boolean
        try {
            // Checked first because get would return null for an absent key, and unboxing that
            // null would throw NullPointerException, which the catch below does not handle.
            if (!mProps.containsKey(prop)) {
                return def;
            }
            // Example: a stored Boolean.TRUE returns true, while a stored String "true" fails the
            // cast and yields def.
            return (Boolean) mProps.get(prop);
        } catch (ClassCastException cce) {
            LOG.error("Accessing parameter '" + prop + "'", cce);
            return def;
        }
    }

    /**
     * Abre a classe de acesso ao pinpad.
     */
    public abstract int open();

    /**
     * Fecha a classe de acesso ao pinpad.
     */
    public abstract int close();

    /**
     * Fecha a classe de acesso ao pinpad.
     */
    public abstract int close(String opcao);

    /**
     * Solicita o valor do timestamp.
     */
    public abstract PinpadOutput getTimeStamp(String input);

    /**
     * Solicita as informações sobre o pinpad.
     */
    public abstract PinpadOutput getInfo(String buffer);

    public abstract PinpadOutput defineWKPAN(String input);

    public abstract int checkEvent(String event, final PinpadOutputHandler outputHandler);

    /**
     * Exibe uma mensagem padrão.
     * 
     * @param messageID O identicador da mensagem padrão a ser exibida.
     */
    public abstract int display(String messageID);

    /**
     * Exibe a mensagem enviada.
     * 
     * @param msg A mensagem a ser exibida.
     */
    public abstract int displayEx(String msg);

    public abstract int getPIN(String input, final PinpadOutputHandler outputHandler);

    public abstract int getKey(final PinpadOutputHandler outputHandler);

    public abstract int genericCmd(String command, final PinpadOutputHandler outputHandler);

    public abstract void abort();

    public abstract int goOnChip(String input, String tags, String optionalTags, final PinpadOutputHandler outputHandler);

    public abstract int goOnChip(String input, final PinpadOutputHandler outputHandler);

    public abstract PinpadOutput finishChip(String input);

    public abstract PinpadOutput finishChip(String input, String tags);

    public abstract int chipDirect(String iso7816, final PinpadOutputHandler outputHandler);

    public abstract int changeParameter(String param);

    public abstract int ownerLock1(String ownerLockAble);

    public abstract int ownerLock2(final PinpadOutputHandler outputHandler);

    public abstract int ownerLock3(String oldOwnerLockAble);

    public abstract int resumeGetCard();

    public abstract int getCard(String input, final PinpadOutputHandler outputHandler);

    public abstract int removeCard(String message, final PinpadOutputHandler outputHandler);

    public abstract int tableLoadInit(String table);

    public abstract int tableLoadRec(String rec);

    public abstract int tableLoadEnd();

    public abstract PinpadOutput encryptBuffer(String buffer);

    public abstract PinpadOutput getDUKPT(String input);

}
