package com.belrelia.dtefmobile.smartpos.gertec;

import br.com.gertec.ppcomp.PPCompDspCallbacks;

import com.belrelia.dtefmobile.CDTEFMobile;

/**
 * PPComp's display callbacks: what the Gertec pinpad shows while a command runs (prompts, the PIN
 * entry echo, the idle message) goes to the operator through CDTEFMobile.mensagem.
 */
public class CallbackPinpadGertec implements PPCompDspCallbacks {

    private final CDTEFMobile oDTEFMobile;

    public CallbackPinpadGertec(CDTEFMobile lpDTEFMobile) {
        this.oDTEFMobile = lpDTEFMobile;
    }

    @Override
    public void Text(long lFlags, String sTxt) {
        oDTEFMobile.mensagem(sTxt);
    }
}
