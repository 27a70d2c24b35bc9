package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * A field as wide as its data can be. Without a pad character the data must fill it; with one, the
 * data is padded on one side when printed and the padding is removed from that side when parsed.
 */
public final class FixedField extends Field {

    private final Data data;
    private final String pad;
    private final boolean padLeft;

    private FixedField(Data data, String pad, boolean padLeft) {
        this.data = data;
        this.pad = pad;
        this.padLeft = padLeft;
    }

    public static FixedField field(Data data) {
        return new FixedField(data, null, false);
    }

    /**
     * The data, then padding.
     */
    public static FixedField field(Data data, char pad) {
        return new FixedField(data, String.valueOf(pad), false);
    }

    /**
     * Padding, then the data.
     */
    public static FixedField field(char pad, Data data) {
        return new FixedField(data, String.valueOf(pad), true);
    }

    @Override
    void print(StringBuilder out) {
        String text = data.text();
        if (pad != null)
            text = padLeft ? StringUtils.leftPad(text, data.width(), pad) : StringUtils.rightPad(text, data.width(), pad);
        if (text.length() != data.width())
            throw new IllegalStateException("'" + text + "' does not fill " + data.width() + " characters");
        out.append(text);
    }

    @Override
    int parse(String input, int pos) {
        String text = take(input, pos, data.width());
        if (pad != null)
            text = padLeft ? StringUtils.stripStart(text, pad) : StringUtils.stripEnd(text, pad);
        data.parse(text);
        return pos + data.width();
    }
}
