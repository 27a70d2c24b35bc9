/*
 * Bridges the PinpadProtocol interface to a Pinpad from the com.alnolix.lar.bc library, and also
 * serves as that Pinpad's PinpadCallbacks, so prompts, PIN masks and menus raised by the device
 * reach the user through the CDTEFMobile object given to the constructor. initialize() must
 * succeed before any other pinpad call, because each of them goes through ppIngenico, which is
 * built there. Short commands return the library's PinpadOutput at once and copy its text into the
 * caller's buffer. Long commands finish through a PinpadOutputHandler. Their calling thread resets
 * iResPP and mCancelled, then sleeps in 10 ms steps until the handler, cancel() or a user
 * cancellation ends the wait.
 */
package com.belrelia.dtefmobile.smartpos.ingenico;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.alnolix.lar.apos.DeviceHelper;
import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.PinpadCallbacks;
import com.alnolix.lar.bc.PinpadOutput;
import com.alnolix.lar.bc.PinpadOutputHandler;
import com.belrelia.dtefmobile.CDTEFMobile;
import com.belrelia.dtefmobile.CFuncoesComuns;
import com.belrelia.dtefmobile.CRetorno;
import com.belrelia.dtefmobile.smartpos.PinpadProtocol;
import com.belrelia.mobile.logger.Log;
import com.belrelia.mobile.logger.Logger;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CDTEFMobilePinpadIngenico implements PinpadProtocol, PinpadCallbacks {

    /**
     * Sleep in milliseconds between checks of mCancelled in each wait loop.
     */
    private static final int POLL_INTERVAL = 10;
    private static final Logger LOGGER = Log.getLogger(CDTEFMobilePinpadIngenico.class);
    private CDTEFMobile oDTEFMobile;
    /**
     * Result code of the running asynchronous command, written by its handler and read by the
     * waiting thread, hence volatile; reset to 0 before each such command.
     */
    private volatile int iResPP=0;
    /**
     * False until the first PIN-entry callback, so the first mask is shown silently and later ones
     * beep; nothing in this class sets it back to false.
     */
    private boolean startBeep=false;
    /**
     * Null until initialize() builds it; all pinpad methods except close() dereference it
     * directly.
     */
    private Pinpad ppIngenico;
    /**
     * Class loader of the provider class found in initialize(), handed to Pinpad.build as
     * "class-loader"; stays null if that class cannot be loaded.
     */
    private ClassLoader cLoaderClassPPIngenico;
    /**
     * Completion flag for the wait loops despite its name: handlers and cancel() set it, and each
     * asynchronous command clears it first, so these commands share it and must not overlap.
     */
    private volatile boolean mCancelled;

    @Override
    public int onShowMessage(int messageId, String s) {
        // Device message callback: maps a message id to text for oDTEFMobile.mensagem and always
        // returns 0.
        LOGGER.debug("messageId=[" + messageId + "], parameter=[" + s + "]");

        String message = "";
        boolean shouldSleep = false;

        // Ids without a case, such as 1, 4 or 10, leave message empty, so nothing is displayed for
        // them.
        switch (messageId) {
            case 0:
                // Id 0 shows the device's own text, with null treated as empty so nothing is
                // displayed.
                message = s != null ? s : "";
                break;
            case 2:
                //TODO colocar msgs nos resources para permitir personalizacao
                message = "INSIRA OU PASSE O CARTAO";
                break;
            case 3:
                //TODO colocar msgs nos resources para permitir personalizacao
                message = "APROXIME, INSIRA OU PASSE O CARTAO";
                break;
            case 5:
                // Cases that set shouldSleep are one-off notices such as a selected application or
                // a wrong PIN; the pause below keeps each on screen before the next message
                // replaces it.
                shouldSleep = true;
                message = "SELECIONADO: " + s;
                break;
            case 6:
                shouldSleep = true;
                message = "APLICACAO INVALIDA";
                break;
            case 7:
                shouldSleep = true;
                message = "SENHA INVALIDA. RESTAM " + s + " TENTATIVAS";
                break;
            case 8:
                shouldSleep = true;
                message = "SENHA INVALIDA. ULTIMA TENTATIVA";
                break;
            case 9:
                shouldSleep = true;
                message = "SENHA BLOQUEADA";
                break;
            case 11:
                shouldSleep = true;
                message = "CARTAO BLOQUEADO";
                break;
            case 12:
                message = "RETIRE O CARTAO";
                break;
            case 13:
            case 14:
                //TODO colocar msgs nos resources para permitir personalizacao
                message = "ATUALIZANDO TABELAS";
                break;
            case 15:
                //TODO colocar msgs nos resources para permitir personalizacao
                message = "DIGITE A SENHA";
                break;
            default:
                break;
        }

        if (!"".equals(message)) {
            oDTEFMobile.mensagem(message);

            // mensagens informativas ficam visiveis por um segundo
            if (shouldSleep) {
                try {
                    // Blocks the thread that delivered the callback for one second, delaying the
                    // device flow by that much.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    LOGGER.error(e.getMessage());
                }
            }
        }

        return 0;
    }



    @Override
    public int onShowPinEntry(String s, long l, int length) {
        /* TODO adicionar string no resource e permitir personalizacao
         *  O sinal "*" nao pode ser alterado
         *  s = mensagem default
         *  l = valor
         *  length = comprimento da senha
         */

        LOGGER.debug("message=[" + s + "], amount=[" + l + "], numDigits=[" + length + "]");
        if(s!=null){
            for(int i = 0; i< length; i++)
                s+="*";
            oDTEFMobile.mensagem(s);
        }else{
            s = "VALOR: " + formatStringValor(String.valueOf(l)) + " SENHA: ";
            for (int i = 0; i < length; i++) {
                s += "*";
            }

            oDTEFMobile.mensagem(s);
        }
        // The first callback of the object's life skips the beep; every later one beeps for 100
        // via the device beeper.
        if(startBeep){
            try {
                DeviceHelper.me().getBeeper().startBeep(100);
            } catch (RemoteException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        startBeep=true;
        return 0;
    }

    @Override
    public void onAbort() {
        LOGGER.debug("onAbort");
        // Marks the shared operation as cancelled, which the wait loops below read through
        // operacaoCancelada().
        oDTEFMobile.setaOperacaoCancelada(true);
    }

    @Override
    public void onShowMenu(int titleId, String title, String[] items, MenuResult result) {
        // Builds the option list as "(n,\"text\")" entries joined by '#', numbered from 1. An
        // entry other than the last is always counted and listed, even if null; the last only when
        // non-null.
        LOGGER.debug(" onShowMenutitle=[" + title + "], items=" + Arrays.toString(items));
        String lstOpcoes = "";
        int opcoesValidas = 0;
        // Example: items {"CREDITO","DEBITO",null} gives "(1,\"CREDITO\")#(2,\"DEBITO\")#" and
        // opcoesValidas 2, so the user is asked to choose.
        for (int iOpcao = 1; iOpcao <= items.length; iOpcao++) {
            if (iOpcao == items.length) {
                if (items[iOpcao - 1] != null) {
                    opcoesValidas++;
                    lstOpcoes = lstOpcoes.concat(String.format(Locale.getDefault(), "(%d,\"%s\")", iOpcao, items[iOpcao - 1]));
                }
            } else {
                opcoesValidas++;
                lstOpcoes = lstOpcoes.concat(String.format(Locale.getDefault(), "(%d,\"%s\")#", iOpcao, items[iOpcao - 1]));
            }
        }

        // With a single item, or a single counted option, the first entry (index 0) is chosen
        // without asking the user.
        if (items.length == 1 || opcoesValidas ==1) {
            result.setResult(0, 0);
        } else {
            CRetorno oRet = oDTEFMobile.selecionaOpcao("SELECIONE: ", lstOpcoes, 0);

            // The user's choice is 1-based and the menu result 0-based, so option 2 becomes index
            // 1. A result of -1 aborts the pinpad; any other result leaves the menu result unset.
            if (oRet.getResultado() == 0) {
                result.setResult(0, oRet.getIntRetorno() - 1);
            } else if (oRet.getResultado() == -1) {
                //cancel operation
                ppIngenico.abort();
            }

        }
    }

    @Override
    public boolean initialize() {
        LOGGER.debug("initialize=[" + ppIngenico + "]");
        // Builds the pinpad once; later calls return true without rebuilding.
        if (ppIngenico == null) {

            // Looks up the provider class by name only to get its class loader for the build
            // parameters; the service resource URL found from it is only logged.
            try {
                Class<?> cls = Class.forName("com.alnolix.lar.bc.apos.PinpadProviderAPOS");
                if (cls == null) {
                    System.out.println("cls == null");
                }
                LOGGER.debug("cls=[ " + cls + "]");
                if (cls != null) {
                    cLoaderClassPPIngenico = cls.getClassLoader();
                    LOGGER.debug("cLoader=[ " + cLoaderClassPPIngenico + "]");
                    if (cLoaderClassPPIngenico == null) {
                        System.out.println("The default system class was used.");
                    } else {
                        Class<?> loaderClass = cLoaderClassPPIngenico.getClass();
                        LOGGER.debug("loaderClass=[ " + loaderClass + "]");
                        URL urlPP = loaderClass.getResource("/META-INF/services/com.alnolix.lar.bc.Pinpad");
                        LOGGER.debug("urlPP=[ " + urlPP + "]");
                        LOGGER.debug("Class associated with ClassLoader = " + loaderClass.getName());
                    }
                }

            } catch (ClassNotFoundException e) {
                LOGGER.error(e.getMessage(), e);
            }
            LOGGER.debug("ppIngenico == null");
            // Broadcasts pin-entry display settings: no key disorder, input shown, skin
            // "SKIN_LIGHT".
            Intent intent = new Intent("com.landicorp.pinpad.pinentry.server.SET_SKIN");
            intent.putExtra("disorder", false);
            intent.putExtra("skin_name", "");
            intent.putExtra("show_input", true);
            intent.putExtra("skin_name", "SKIN_LIGHT");
            Context context = oDTEFMobile.getContext();
            context.sendBroadcast(intent);
            oDTEFMobile.setContext(context);

            boolean connected = false;
            Map<String, Object> params = new HashMap<>();
            params.put("context", oDTEFMobile.getContext());
            params.put("bypass-allowed", true);
            params.put("device-type", Pinpad.TYPE_AUTO);
            params.put("class-loader", cLoaderClassPPIngenico);
            String transacaoEmAndamento = oDTEFMobile.getParameter("TransacaoEmAndamento");
            LOGGER.debug("getParameter: TransacaoEmAndamento=["+transacaoEmAndamento+"]");
            // "clss-ms-disabled" is true only when TransacaoEmAndamento is a number equal to
            // TRANSACAO_CARTAO_DEBITO; a missing value gives false, a non-numeric one makes
            // parseInt throw NumberFormatException.
            if(transacaoEmAndamento != null && Integer.parseInt(transacaoEmAndamento) == CDTEFMobile.TRANSACAO_CARTAO_DEBITO) {
                params.put("clss-ms-disabled", true);
                LOGGER.debug("TransacaoEmAndamento = debito, setando CLSS_MS_DISABLED true");
            } else {
                params.put("clss-ms-disabled", false);
                LOGGER.debug("TransacaoEmAndamento != debito, setando CLSS_MS_DISABLED false");
            }

            // Up to five build attempts (i = 0 to 4) with 250 ms pauses between them, about one
            // second of waiting; at i = 5 the method gives up and returns false.
            for (int i = 0; !connected; i++) {
                LOGGER.debug("conexao apos, tentativa: "+i);
                if (i > 4) {
                    LOGGER.error("nao foi possivel conectar no apos");
                    return false;
                }
                if (i != 0) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException ex1) {
                        LOGGER.error("erro no sleep do conecte apos");
                    }
                }
                // This object is passed as the PinpadCallbacks, so device messages, PIN masks and
                // menus come back to the methods above.
                ppIngenico = Pinpad.build(params, this);
                connected = ppIngenico != null;
            }
        }

        return true;
    }

    @Override
    public void cancel() {
        // Ends whichever wait loop is running; that command then returns the current iResPP, which
        // is 0 if its handler has not run yet.
        mCancelled = true;
    }


    @Override
    public int open() {
        // Throws NullPointerException if initialize() has not built the pinpad.
        return ppIngenico.open();
    }

    @Override
    public int close(String s) {
        // Returns -1 instead of failing when the pinpad was never built.
        if (ppIngenico != null) {
            return ppIngenico.close();
        }

        return -1;
    }

    @Override
    public void finalizeComm() {
        //Sem implementacao
    }

    @Override
    public int abort() {
        // Reports 0 whatever the abort call does.
        ppIngenico.abort();
        return 0;
    }

    @Override
    public int display(String message) {
        int iRet;
        // Text longer than 16 characters goes through CFuncoesComuns.quebrar16 before display; 16
        // characters or fewer are sent unchanged.
        if (message.length() > 16)
            iRet = ppIngenico.display(CFuncoesComuns.quebrar16(message));
        else
            iRet = ppIngenico.display(message);

        LOGGER.debug("display: "+iRet+", input=[" + message + "]");
        return iRet;
    }

    @Override
    public int displayEx(String s) {
        int iRet = ppIngenico.displayEx(s);
        LOGGER.debug("displayEx: "+iRet+", input=[" + s + "]");
        return iRet;
    }

    @Override
    public int getPin(String message, final byte[] btOutput, byte[] btBuffer) {
        // Clears the shared result and flag before the call, so a result left by an earlier
        // command cannot end this wait.
        iResPP=0;
        mCancelled = false;
        int iRet = ppIngenico.getPIN(message, new PinpadOutputHandler() {
            @Override
            public void onPinpadResult(PinpadOutput pinpadOutput) {
                LOGGER.debug("getPin=" + pinpadOutput.getResultCode() + ", output=[" + pinpadOutput.getOutput().length() + "]");
                iResPP=pinpadOutput.getResultCode();
                // Copies the whole output text whatever the result code; btOutput must hold at
                // least getOutput().length() bytes or arraycopy throws.
                System.arraycopy(pinpadOutput.getOutput().getBytes(), 0, btOutput, 0, pinpadOutput.getOutput().length());
                mCancelled = true;
            }
        });
        LOGGER.debug("startGetPin: "+iRet+", input=[" + message + "]");
        // A non-zero start code means no handler result will follow, so it is returned at once
        // without waiting.
        if (iRet != 0) return iRet;

        // This loop ends when the handler or cancel() sets mCancelled, or when a cancellation is
        // confirmed: the pinpad is then aborted and PP_CANCEL returned.
        while(!mCancelled) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                LOGGER.error(e.getMessage());
            }
            // Checked after each 10 ms sleep: a pending cancellation asks the user to confirm. A
            // denial clears the flag so the same request is not asked again, and the wait goes on.
            if(oDTEFMobile.operacaoCancelada()== 1){
                if(oDTEFMobile.solicitaConfirmacao("OPERACAO CANCELADA?")==1){
                    oDTEFMobile.setaOperacaoCancelada(true);
                    ppIngenico.abort();
                    iResPP=Pinpad.PP_CANCEL;
                    break;
                }else{
                    oDTEFMobile.setaOperacaoCancelada(false);
                }
            }
        }
        return iResPP;
    }

    @Override
    public int encryptBuffer(String s, byte[] btBuffer) {
        // Synchronous: the output is copied only when the result code is 0 and must fit in
        // btBuffer.
        PinpadOutput ppOutput = ppIngenico.encryptBuffer(s);
        int iRet = ppOutput.getResultCode();
        if (iRet == 0) {
            System.arraycopy(ppOutput.getOutput().getBytes(), 0, btBuffer, 0, ppOutput.getOutput().length());
        }
        LOGGER.debug("encryptBuffer: "+iRet+", input=[" + s + "]");
        return iRet;
    }

    @Override
    public int getDUKPT(String s, byte[] btBuffer) {
        // Same pattern as encryptBuffer: a synchronous call, with output copied only on result 0.
        PinpadOutput ppOutput = ppIngenico.getDUKPT(s);
        int iRet = ppOutput.getResultCode();
        if (iRet == 0) {
            System.arraycopy(ppOutput.getOutput().getBytes(), 0, btBuffer, 0, ppOutput.getOutput().length());
        }
        LOGGER.debug("getDUKPT: "+iRet);
        return iRet;
    }

    @Override
    public int removeCard(String s) {
        iResPP=0;
        mCancelled = false;
        // This wait has no check of the user-cancellation flag; only the handler or cancel() ends
        // it.
        int iRet = ppIngenico.removeCard(s, new PinpadOutputHandler() {
            @Override
            public void onPinpadResult(PinpadOutput pinpadOutput) {
                LOGGER.debug("removeCard=" + pinpadOutput.getResultCode() + ", output=[" + pinpadOutput.getOutput() + "]");
                // Any result, an error or timeout too, ends the wait below and is returned.
                iResPP=pinpadOutput.getResultCode();
                mCancelled = true;
            }
        });
        LOGGER.debug("startRemoveCard: "+iRet+", input=[" + s + "]");
        if (iRet != 0) return iRet;
        while(!mCancelled) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                LOGGER.error(e.getMessage());
            }
        }
        return iResPP;
    }

    @Override
    public int getInfo(String s, byte[] btBuffer) {
        // On result 0 exactly 100 bytes of the output text are copied, so both the output bytes
        // and btBuffer must have at least 100.
        PinpadOutput ppOutput = ppIngenico.getInfo(s);
        int iRet = ppOutput.getResultCode();
        if (iRet == 0) {
            System.arraycopy(ppOutput.getOutput().getBytes(), 0, btBuffer, 0, 100);
        }
        LOGGER.debug("getInfo=" + ppOutput.getResultCode() + ", input=[" + s + "], output=[" + ppOutput.getOutput() + "]");
        return iRet;
    }

    @Override
    public int getCard(String s, final byte[] btOutput) {
        iResPP=0;
        mCancelled = false;
        // The card data is copied only on result 0; other codes are still returned through iResPP.
        int iRet = ppIngenico.getCard(s, new PinpadOutputHandler() {
            @Override
            public void onPinpadResult(PinpadOutput pinpadOutput) {
                LOGGER.debug("getCard=" + pinpadOutput.getResultCode() + ", output=[" + pinpadOutput.getOutput().length() + "]");
                iResPP=pinpadOutput.getResultCode();
                if(pinpadOutput.getResultCode() == 0)
                    System.arraycopy(pinpadOutput.getOutput().getBytes(), 0, btOutput, 0, pinpadOutput.getOutput().length());
                mCancelled = true;
            }
        });
        LOGGER.debug("startGetCard: "+iRet+", input=[" + s + "]");
        if (iRet != 0) return iRet;
        while(!mCancelled) {
            // A pending cancellation ends the wait at once, without confirmation or abort, and
            // returns iResPP: 0 if the handler has not run yet.
            if(oDTEFMobile.operacaoCancelada() != 0){
                break;
            }
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                LOGGER.error(e.getMessage());
            }
        }
        return iResPP;
    }

    @Override
    public int goOnChip(String s, String s1, String s2, final byte[] btOutput) {
        iResPP=0;
        mCancelled = false;
        // Three string inputs are passed to the device as given; only the first is logged.
        int iRet = ppIngenico.goOnChip(s, s1, s2, new PinpadOutputHandler() {
            @Override
            public void onPinpadResult(PinpadOutput pinpadOutput) {
                LOGGER.debug("goOnChip=" + pinpadOutput.getResultCode() + ", output=[" + pinpadOutput.getOutput().length() + "]");
                iResPP=pinpadOutput.getResultCode();
                if(pinpadOutput.getResultCode() == 0)
                    System.arraycopy(pinpadOutput.getOutput().getBytes(), 0, btOutput, 0, pinpadOutput.getOutput().length());
                mCancelled = true;
            }
        });
        LOGGER.debug("startGoOnChip: "+iRet+", input=[" + s + "]");
        if (iRet != 0) return iRet;
        while(!mCancelled) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                LOGGER.error(e.getMessage());
            }
            // Same cancellation handling as getPin. A confirmed cancellation aborts the pinpad and
            // returns PP_CANCEL; a denied one keeps waiting.
            if(oDTEFMobile.operacaoCancelada()== 1){
                if(oDTEFMobile.solicitaConfirmacao("OPERACAO CANCELADA?")==1){
                    oDTEFMobile.setaOperacaoCancelada(true);
                    ppIngenico.abort();
                    iResPP=Pinpad.PP_CANCEL;
                    break;
                }else{
                    oDTEFMobile.setaOperacaoCancelada(false);
                }
            }
        }
        return iResPP;
    }

    @Override
    public int finishChip(String s, String s1, byte[] btBuffer) {
        // Synchronous, and unlike the other synchronous calls here it copies the output into
        // btBuffer whatever the result code.
        PinpadOutput ppOutput = ppIngenico.finishChip(s, s1);
        int iRet = ppOutput.getResultCode();
        System.arraycopy(ppOutput.getOutput().getBytes(), 0, btBuffer, 0, ppOutput.getOutput().length());
        LOGGER.debug("finishChip=" + ppOutput.getResultCode() + ", input=[" + s + "], output=[" + ppOutput.getOutput() + "]");
        return iRet;
    }

    @Override
    public int defineWKPAN(String s, byte[] btBuffer) {
        // Synchronous: the output is copied only on result 0 and must fit in btBuffer.
        PinpadOutput ppOutput = ppIngenico.defineWKPAN(s);
        int iRet = ppOutput.getResultCode();
        if (iRet == 0) {
            System.arraycopy(ppOutput.getOutput().getBytes(), 0, btBuffer, 0, ppOutput.getOutput().length());
        }
        LOGGER.debug("defineWKPAN=" + ppOutput.getResultCode() + ", input=[" + s + "], output=[" + ppOutput.getOutput() + "]");
        return iRet;
    }

    @Override
    public int tableLoadInit(String s) {
        // Each table-load step passes straight through, and its result is logged and returned.
        int iRet=ppIngenico.tableLoadInit(s);
        LOGGER.debug("tableLoadInit: "+iRet);
        return iRet;
    }

    @Override
    public int tableLoadRec(String s) {
        int iRet=ppIngenico.tableLoadRec(s);
        LOGGER.debug("tableLoadRec: "+iRet);
        return iRet;
    }

    @Override
    public int tableLoadEnd() {
        int iRet=ppIngenico.tableLoadEnd();
        LOGGER.debug("tableLoadEnd: "+iRet);
        return iRet;
    }

    @Override
    public int getTimeStamp(String s, byte[] btBuffer) {
        // Synchronous: the timestamp output is copied only on result 0.
        PinpadOutput ppOutput = ppIngenico.getTimeStamp(s);
        int iRet= ppOutput.getResultCode();
        if (iRet == 0) {
            System.arraycopy(ppOutput.getOutput().getBytes(), 0, btBuffer, 0, ppOutput.getOutput().length());
        }
        LOGGER.debug("getTimeStamp=" + ppOutput.getResultCode() + ", input=[" + s + "], output=[" + ppOutput.getOutput() + "]");
        return iRet;
    }

    @Override
    public int genericCmd(String s, final byte[] btBuffer) {
        iResPP=0;
        mCancelled=false;
        // Same wait pattern as removeCard: no user-cancellation check, so only the handler or
        // cancel() ends it.
        int iRet = ppIngenico.genericCmd(s, new PinpadOutputHandler() {
            @Override
            public void onPinpadResult(PinpadOutput pinpadOutput) {
                LOGGER.debug("genericCmd=" + pinpadOutput.getResultCode() + ", output=[" + pinpadOutput.getOutput() + "]");
                iResPP=pinpadOutput.getResultCode();
                // The output is copied whatever the result code, so btBuffer must fit the longest
                // reply.
                System.arraycopy(pinpadOutput.getOutput().getBytes(), 0, btBuffer, 0, pinpadOutput.getOutput().length());
                mCancelled = true;
            }
        });
        LOGGER.debug("startGenericCmd: "+iRet+", input=[" + s + "]");
        if (iRet != 0) return iRet;
        while(!mCancelled) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                LOGGER.error(e.getMessage());
            }
        }
        return iResPP;
    }

    @Override
    public int chipDirect(String s, final byte[] btBuffer) {
        iResPP=0;
        mCancelled = false;
        // Output is copied whatever the result code; only the handler or cancel() ends the wait.
        int iRet = ppIngenico.chipDirect(s, new PinpadOutputHandler() {
            @Override
            public void onPinpadResult(PinpadOutput pinpadOutput) {
                LOGGER.debug("resultCode=" + pinpadOutput.getResultCode() + ", chipDirect=[" + pinpadOutput.getOutput() + "]");
                iResPP=pinpadOutput.getResultCode();
                System.arraycopy(pinpadOutput.getOutput().getBytes(), 0, btBuffer, 0, pinpadOutput.getOutput().length());
                mCancelled = true;
            }
        });
        LOGGER.debug("startChipDirect: "+iRet+", input=[" + s + "]");
        if (iRet != 0) return iRet;

        while(!mCancelled) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                LOGGER.error(e.getMessage());
            }
        }

        return iResPP;
    }

    @Override
    public int changeParameter(String s) {
        // Passes the parameter string straight to the device and returns its code.
        return ppIngenico.changeParameter(s);
    }

    @Override
    public int checkEvent(String s, final byte[] btBuffer) {
        iResPP=0;
        mCancelled = false;
        // Ends like getCard: on the handler's result, on cancel(), or at once on a pending
        // cancellation, returning iResPP (0 if no result arrived).
        int iRet = ppIngenico.checkEvent(s, new PinpadOutputHandler() {
            @Override
            public void onPinpadResult(PinpadOutput pinpadOutput) {
                LOGGER.debug("checkEvent=" + pinpadOutput.getResultCode() + ", output=[" + pinpadOutput.getOutput() + "]");
                iResPP=pinpadOutput.getResultCode();
                System.arraycopy(pinpadOutput.getOutput().getBytes(), 0, btBuffer, 0, pinpadOutput.getOutput().length());
                mCancelled = true;
            }
        });
        LOGGER.debug("checkEvent: "+iRet+", input=[" + s + "]");
        if (iRet != 0) return iRet;
        while(!mCancelled) {
            if(oDTEFMobile.operacaoCancelada() != 0){
                break;
            }
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                LOGGER.error(e.getMessage());
            }
        }
        return iResPP;
    }

    /**
     * Turns an amount in cents into text with two decimals and a comma separator. Example: "1550"
     * is 15.5, formatted as "15.50" and returned as "15,50".
     */
    private String formatStringValor(String s) {
        // Double.valueOf throws NumberFormatException on non-numeric text; from onShowPinEntry the
        // input is always a long's digits.
        Double v = Double.valueOf(s) / 100;
        DecimalFormat f = new DecimalFormat("#0.00");
        f.setMinimumIntegerDigits(1);
        f.setMaximumIntegerDigits(10);
        f.setMaximumFractionDigits(2);
        f.setMinimumFractionDigits(2);
        // DecimalFormat uses the default locale's symbols; the replace turns a dot separator into
        // a comma, and a comma separator is left as it is.
        return f.format(v).replace(".", ",");
    }

    @Override
    public int open(String s) {
        // Returns 0 without touching the pinpad; only open() without arguments opens the device.
        return 0;
    }

    public CDTEFMobilePinpadIngenico(CDTEFMobile oMobile){
        // The CDTEFMobile given here serves every callback and the parameter and context lookups
        // in initialize(), so it must not be null.
        oDTEFMobile=oMobile;
    }
}
