package com.belrelia.dtefmobile.smartpos;

/**
 * A smart POS terminal's built-in pinpad, driven with ABECS commands: inputs and outputs are the
 * commands' fields as text, answers are ABECS return codes (0 = PP_OK).
 */
public interface PinpadProtocol {

    boolean initialize();

    void cancel();

    int open();

    int open(String sInput);

    int close(String sMensagem);

    void finalizeComm();

    int abort();

    int display(String sMensagem);

    int displayEx(String messageId);

    int getPin(String sInput, byte[] output, byte[] sKSN);

    int encryptBuffer(String sInput, byte[] output);

    int getDUKPT(String sInput, byte[] output);

    int removeCard(String sMensagem);

    int getInfo(String sInput, byte[] output);

    int getCard(String sMensagem, byte[] output);

    int goOnChip(String sInput, String sTags, String sTagsOpt, byte[] output);

    int finishChip(String sInput, String sTags, byte[] output);

    int defineWKPAN(String sInput, byte[] output);

    int tableLoadInit(String sInput);

    int tableLoadRec(String sInput);

    int tableLoadEnd();

    int getTimeStamp(String sInput, byte[] output);

    int genericCmd(String sInput, byte[] output);

    int chipDirect(String sInput, byte[] output);

    int changeParameter(String sInput);

    int checkEvent(String sInput, byte[] output);
}
