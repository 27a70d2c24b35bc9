package br.com.gertec.ppcomp.enums;

/**
 * Stand-in for Gertec's PPComp library: the language of the pinpad's own messages.
 */
public enum LANGUAGE {
    PT
}
