package br.com.gertec.ppcomp;

/**
 * Stand-in for Gertec's PPComp library: what the pinpad shows on the terminal's screen while a
 * command runs (prompts, PIN entry echo, the idle message).
 */
public interface PPCompDspCallbacks {

    void Text(long lFlags, String sTxt);
}
