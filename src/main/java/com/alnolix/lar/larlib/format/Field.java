package com.alnolix.lar.larlib.format;

/**
 * One field of a Format: prints its data and parses it back from the input.
 */
public abstract class Field {

    Field() {
    }

    abstract void print(StringBuilder out);

    /**
     * Reads the field from input at pos.
     *
     * @return the position after the field.
     * @throws IllegalArgumentException when the input is not a valid field.
     */
    abstract int parse(String input, int pos);

    static String take(String input, int pos, int length) {
        if (pos + length > input.length())
            throw new IllegalArgumentException("Input ends inside a field: '" + input + "'");
        return input.substring(pos, pos + length);
    }
}
