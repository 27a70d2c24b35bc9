package com.alnolix.lar.larlib.format.body.bc;

import com.alnolix.lar.larlib.format.body.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * ABECS numeric data (N): a non-negative number of at most size decimal digits, written with
 * leading zeros to its full size. It is 0 until set.
 */
public final class DataNumber extends Data {

    private long value = 0;

    private DataNumber(int size) {
        super(size);
        if (size < 1 || size > 18)
            throw new IllegalArgumentException("Numeric size must be 1 to 18, not " + size);
    }

    public static DataNumber N(int size) {
        return new DataNumber(size);
    }

    /**
     * @throws IllegalArgumentException when the value is negative or has more digits than the size.
     */
    public DataNumber putInt(int value) {
        if (value < 0 || Integer.toString(value).length() > size)
            throw new IllegalArgumentException(value + " does not fit " + size + " digits");
        this.value = value;
        return this;
    }

    /**
     * @throws ArithmeticException when the value does not fit an int.
     */
    public Integer getInt() {
        return Math.toIntExact(value);
    }

    @Override
    public String text() {
        return StringUtils.leftPad(Long.toString(value), size, '0');
    }

    /**
     * Digits only; an empty text (a field that was all padding) is 0.
     */
    @Override
    public void parse(String text) {
        if (text.length() > size)
            throw new IllegalArgumentException("'" + text + "' is longer than " + size);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9')
                throw new IllegalArgumentException("Not a number: '" + text + "'");
        }
        value = text.isEmpty() ? 0 : Long.parseLong(text);
    }
}
