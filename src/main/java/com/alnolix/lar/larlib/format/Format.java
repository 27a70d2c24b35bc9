package com.alnolix.lar.larlib.format;

/**
 * A sequence of fields: parses an ABECS message into their data, or prints their data as one.
 */
public final class Format {

    private final Field[] fields;

    public Format(Field... fields) {
        this.fields = fields;
    }

    /**
     * Parses input into the fields' data, in order; the fields before a bad one keep what they read.
     *
     * @throws IllegalArgumentException when a field is invalid or the input is shorter or longer
     *                                  than the fields.
     */
    public void feed(String input) {
        int pos = 0;
        for (Field field : fields)
            pos = field.parse(input, pos);
        if (pos != input.length())
            throw new IllegalArgumentException("Unexpected data after the fields: '" + input.substring(pos) + "'");
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        for (Field field : fields)
            field.print(out);
        return out.toString();
    }
}
