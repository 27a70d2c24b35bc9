/*
 * Thin wrappers over commons-lang3 padding. Each method returns exactly what the library method of
 * the same name returns, so a null str stays null, and a str already size characters long or
 * longer comes back unchanged.
 */
package com.belrelia.dtefmobile.util;

/**
 * Padding for receipt columns, as commons-lang3 does it.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static String center(String str, int size) {
        // Pads with spaces, putting the extra one on the right when the padding is odd:
        // center("AB", 5) gives one space, AB, then two spaces.
        return org.apache.commons.lang3.StringUtils.center(str, size);
    }

    public static String center(String str, int size, String padStr) {
        return org.apache.commons.lang3.StringUtils.center(str, size, padStr);
    }

    public static String leftPad(String str, int size, String padStr) {
        // For example, leftPad("7", 3, "0") gives "007".
        return org.apache.commons.lang3.StringUtils.leftPad(str, size, padStr);
    }

    public static String rightPad(String str, int size, String padStr) {
        return org.apache.commons.lang3.StringUtils.rightPad(str, size, padStr);
    }
}
