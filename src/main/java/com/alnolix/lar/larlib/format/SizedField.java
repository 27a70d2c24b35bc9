/*
 * Writes the data's length as a zero-padded decimal prefix, then the data right-padded with pad to
 * its full width; parse reverses this. The length DataNumber is scratch shared by print and parse,
 * and parse rejects a prefix above the width or any non-pad character past the stated length.
 */
package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;

import org.apache.commons.lang3.StringUtils;

/**
 * A length-prefixed field: the length of the data, in as many digits as its size needs (76: two,
 * 104: three), then the data padded after it to its full size.
 */
public final class SizedField extends Field {

    private final DataString data;
    private final char pad;
    private final DataNumber length;

    private SizedField(DataString data, char pad) {
        this.data = data;
        this.pad = pad;
        this.length = DataNumber.N(Integer.toString(data.width()).length());
    }

    public static SizedField fieldWithSize(DataString data, char pad) {
        return new SizedField(data, pad);
    }

    @Override
    void print(StringBuilder out) {
        String text = data.text();
        // Text "ABC" in a width of 76 prints as "03ABC" followed by 73 pad characters.
        out.append(length.putInt(text.length()).text());
        out.append(StringUtils.rightPad(text, data.width(), pad));
    }

    @Override
    int parse(String input, int pos) {
        pos = FixedField.field(length).parse(input, pos);
        int n = length.getInt();
        String text = take(input, pos, data.width());
        if (n > data.width())
            throw new IllegalArgumentException("Length " + n + " exceeds " + data.width());
        // Pad characters inside the first n are kept as data; only the tail past n must be all
        // pad.
        for (int i = n; i < text.length(); i++) {
            if (text.charAt(i) != pad)
                throw new IllegalArgumentException("Data longer than its length " + n + ": '" + text + "'");
        }
        data.putString(text.substring(0, n));
        return pos + data.width();
    }
}
