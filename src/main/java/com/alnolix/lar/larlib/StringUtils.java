package com.alnolix.lar.larlib;

import java.util.Calendar;
import java.util.Locale;

/**
 * Static utility methods that are absent from standard C string library.
 * Some functions were added for convenience only.
 */
public class StringUtils {
    private StringUtils() {

    }

    /**
     * CSPN reimplementation for string primitives.
     * (CSPN) Returns the length of the maximum leading substring of s1 that consists only of the
     * characters not in s2.
     *
     * @param s1 arbitrary string
     * @param s2 constant string
     * @return A length of the maximum leading substring of s1 that consists only of the characters
     * not in s2.
     */
    public static int strcspn(String s1, String s2) {
        // Works on the bytes of the default charset, so for non-ASCII text the count is in bytes.
        // Bytes above 0x7F become negative ints and never match s2. Example: strcspn("B4111",
        // "0123456789 ") is 1.
        byte[] temp = s1.getBytes();
        int result = 0;

        for (byte ch : temp) {
            if (s2.indexOf(ch) != -1) {
                return result;
            }

            result++;
        }

        return result;
    }

    /**
     * Extract PAN from the specified track.
     *
     * @param track       Track data.
     * @param trackNumber Track number (1-3), or 0 to take the data up to the end of the track.
     * @return PAN, or null if it cannot be found.
     */
    public static String extractPAN(String track, int trackNumber) {
        // Start is the first digit or space. Example: track 2 "4111111111111111=2512..." gives
        // start 0, end 16, and a 16-digit PAN.
        int startPos = strcspn(track, "0123456789 ");
        int endPos;
        switch (trackNumber) {
            case 0:
                endPos = 0; // Use the end of the track.
                break;

            case 1:
                endPos = track.indexOf('^');
                break;
            case 2:
            case 3:
                endPos = track.indexOf('=');
                break;

            default:
                // Track number is not supported.
                throw new IllegalArgumentException("Invalid track number!");
        }

        if (endPos == 0) {
            endPos = track.length();
        }

        // A missing separator makes endPos -1, so null is returned; so too when the separator
        // comes before the first digit.
        if (startPos > endPos) {
            return null;
        }

        return track.substring(startPos, endPos);
    }


    /**
     * Extract expiry date from the specified track.
     *
     * @param track2 One of the track 2.
     * @return expiry date in format 'YYMMDD'. Day is always considered to be the last day of the
     * month.
     */
    public static String extractExpiration(String track2) {
        int separatorPos = track2.indexOf('=');
        if (separatorPos < 0) {
            // Falls back to 'D' as separator. With neither present, separatorPos stays -1 and the
            // first four characters are read.
            separatorPos = track2.indexOf('D');
        }

        // The four characters after the separator are YYMM. Example: "=2512" gives exp "2512",
        // month 12, 31 days, so "251231". Fewer than four characters throw
        // StringIndexOutOfBoundsException; non-digits throw NumberFormatException.
        String exp    = track2.substring(separatorPos + 1, separatorPos + 5);
        int    year   = Integer.parseInt(exp.substring(0, 2));
        int    month  = Integer.parseInt(exp.substring(2, 4));
        Calendar cal  = Calendar.getInstance();

        // Avoid rolling over into the next month when the current day does not exist in it
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month - 1);
        int dayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        return String.format(Locale.US, "%s%02d", exp, dayOfMonth);
    }
}
