/*
 * Narrows DataString to characters 0x20 through 0x7E, space to tilde, so putString and parse
 * reject anything else, accented letters included.
 */
package com.alnolix.lar.larlib.format.body.bc;

import com.alnolix.lar.larlib.format.body.DataString;

/**
 * ABECS alphanumeric data (A): printable ASCII characters.
 */
public final class DataAlphaNumeric extends DataString {

    private DataAlphaNumeric(int size) {
        super(size);
    }

    public static DataString A(int size) {
        return new DataAlphaNumeric(size);
    }

    @Override
    protected boolean accepts(char c) {
        return c >= 0x20 && c <= 0x7E;
    }
}
