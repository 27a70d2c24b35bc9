/*
 * Tests StringUtils on magnetic-track text. extractPAN takes the digits after "%B" up to '^' on
 * track 1, takes the digits up to '=' on tracks 2 and 3, and returns the input unchanged for track
 * 0. extractExpiration turns YYMM into YYMMDD with the last day of that month.
 */
package com.alnolix.lar.larlib;

import static com.alnolix.lar.larlib.StringUtils.extractExpiration;
import static com.alnolix.lar.larlib.StringUtils.extractPAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void extractsPanAndExpiryFromTracks() {
        assertEquals("4111111111111111", extractPAN("%B4111111111111111^SILVA/JOAO^25121010000000000000?", 1));
        assertEquals("4111111111111111", extractPAN(";4111111111111111=25121010000000000000?", 2));
        assertEquals("5502999900001111", extractPAN(";5502999900001111=9912?", 3));
        assertEquals("4111111111111111", extractPAN("4111111111111111", 0));

        // The expiry gets the last day of its month: 2512 gives 251231, 2402 gives 240229 in a
        // leap year, and 2502 gives 250228. 'D' works as a separator just like '='.
        assertEquals("251231", extractExpiration(";4111111111111111=25121010000000000000?"));
        assertEquals("240229", extractExpiration("4111111111111111D24021010"));
        assertEquals("250228", extractExpiration("4111111111111111=2502"));
    }

    @Test
    public void answersTracksWithoutSeparatorAsDocumented() {
        // With no separator, or no digit before the separator, the result is null. A track number
        // of 4 throws instead.
        assertNull(extractPAN(";4111111111111111?", 2));
        assertNull(extractPAN("%B4111111111111111?", 1));
        // Separator before the first digit.
        assertNull(extractPAN(";=2512?", 2));
        assertThrows(IllegalArgumentException.class, () -> extractPAN(";4111=2512?", 4));

        // Neither '=' nor 'D': the first four characters are the expiry.
        assertEquals("250430", extractExpiration("2504111111"));
        // Fewer than four characters after '=' makes the substring fail, and non-digits make the
        // number parse fail.
        assertThrows(StringIndexOutOfBoundsException.class, () -> extractExpiration("4111=251"));
        assertThrows(NumberFormatException.class, () -> extractExpiration("4111=25AB"));
    }
}
