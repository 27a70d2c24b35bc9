/*
 * Identifies the terminal maker by substring matches on the upper-cased Build.MANUFACTURER and
 * Build.MODEL. Each brand check reads these two fields fresh. isSmartPOS is true when any of the
 * five brand checks matches, and isPrintSupported answers exactly the same.
 */
package com.belrelia.dtefmobile.smartpos;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * Tells which smart POS terminal this is, from Build's manufacturer and model.
 */
public final class SmartUtil {

    private SmartUtil() {
    }

    private static String manufacturer() {
        // String.valueOf turns a null field into the text "null" instead of throwing, and
        // Locale.ROOT keeps the upper-casing independent of the device language.
        return String.valueOf(Build.MANUFACTURER).toUpperCase(Locale.ROOT);
    }

    private static String model() {
        return String.valueOf(Build.MODEL).toUpperCase(Locale.ROOT);
    }

    public static boolean isPOSLinxPay(Context context) {
        return manufacturer().contains("LINX") || model().contains("LINXPAY");
    }

    public static boolean isPOSCieloLio() {
        return manufacturer().contains("CIELO") || model().startsWith("LIO");
    }

    public static boolean isPOSIngenico() {
        // A device that matches the LIO check is never reported as Ingenico, even with an INGENICO
        // or LANDI maker or an APOS model.
        return !isPOSCieloLio() && (manufacturer().contains("INGENICO") || manufacturer().contains("LANDI")
                || model().startsWith("APOS"));
    }

    public static boolean isPOSGertec() {
        return manufacturer().contains("GERTEC") || model().startsWith("GPOS");
    }

    public static boolean isPOSSunmi() {
        return manufacturer().contains("SUNMI");
    }

    public static boolean isSmartPOS() {
        // isPOSLinxPay does not read its Context argument, so null is enough here.
        return isPOSIngenico() || isPOSGertec() || isPOSCieloLio() || isPOSSunmi()
                || isPOSLinxPay(null);
    }

    public static boolean isPrintSupported() {
        return isSmartPOS();
    }
}
