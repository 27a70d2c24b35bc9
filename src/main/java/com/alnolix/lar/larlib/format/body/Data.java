package com.alnolix.lar.larlib.format.body;

/**
 * The value of one field: at most size units (characters, or bytes for binary data) and its text.
 */
public abstract class Data {

    protected final int size;

    protected Data(int size) {
        if (size < 0)
            throw new IllegalArgumentException("Negative size " + size);
        this.size = size;
    }

    /**
     * Characters the value takes when it is as long as its size allows.
     */
    public int width() {
        return size;
    }

    /**
     * The value as text, without padding.
     */
    public abstract String text();

    /**
     * Sets the value from its text (padding already removed).
     *
     * @throws IllegalArgumentException when the text is not a valid value of this size.
     */
    public abstract void parse(String text);
}
