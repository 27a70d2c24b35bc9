package com.alnolix.lar.larlib.format.body;

/**
 * Text of at most size characters.
 */
public class DataString extends Data {

    private String value = "";

    protected DataString(int size) {
        super(size);
    }

    /**
     * Sets the text; null stands for no text.
     *
     * @throws IllegalArgumentException when the text is longer than the size or holds a character
     *                                  this kind of data does not allow; the value is then kept.
     */
    public void putString(String s) {
        if (s == null)
            s = "";
        if (s.length() > size)
            throw new IllegalArgumentException("'" + s + "' is longer than " + size);
        for (int i = 0; i < s.length(); i++) {
            if (!accepts(s.charAt(i)))
                throw new IllegalArgumentException("Invalid character at " + i + " in '" + s + "'");
        }
        value = s;
    }

    protected boolean accepts(char c) {
        return true;
    }

    @Override
    public String text() {
        return value;
    }

    @Override
    public void parse(String text) {
        putString(text);
    }
}
