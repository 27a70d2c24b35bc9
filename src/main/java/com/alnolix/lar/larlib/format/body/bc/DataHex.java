/*
 * Holds a byte array and converts it to and from uppercase hex text, two digits per byte, high
 * nibble first. getHex and putHex copy arrays in and out, and parse decodes the text before
 * handing the bytes to putHex, which applies the size limit.
 */
package com.alnolix.lar.larlib.format.body.bc;

import com.alnolix.lar.larlib.format.body.Data;

/**
 * ABECS binary data (H): at most size bytes, written as two hexadecimal digits per byte.
 */
public final class DataHex extends Data {

    private byte[] value = new byte[0];

    private DataHex(int size) {
        super(size);
    }

    /**
     * @param size the most bytes it holds.
     */
    public static DataHex H(int size) {
        return new DataHex(size);
    }

    public byte[] getHex() {
        return value.clone();
    }

    /**
     * @throws IllegalArgumentException when there are more bytes than the size.
     */
    public void putHex(byte[] bytes) {
        if (bytes == null)
            bytes = new byte[0];
        if (bytes.length > size)
            throw new IllegalArgumentException(bytes.length + " bytes do not fit " + size);
        value = bytes.clone();
    }

    @Override
    public int width() {
        // A size of 8 bytes gives a 16-character field.
        return 2 * size;
    }

    @Override
    public String text() {
        StringBuilder sb = new StringBuilder(2 * value.length);
        for (byte b : value) {
            // Byte 0xAF (-81 as a Java byte): (b >> 4) & 0xF masks off the sign extension to give
            // A, then b & 0xF gives F.
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
        }
        return sb.toString();
    }

    @Override
    public void parse(String text) {
        // An odd count fails before decoding, so the stored value stays as it was.
        if (text.length() % 2 != 0)
            throw new IllegalArgumentException("Odd number of hexadecimal digits: '" + text + "'");
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(text.charAt(2 * i), 16);
            int lo = Character.digit(text.charAt(2 * i + 1), 16);
            // Character.digit takes both cases, so "af" decodes like "AF".
            if (hi < 0 || lo < 0)
                throw new IllegalArgumentException("Not hexadecimal: '" + text + "'");
            bytes[i] = (byte) (hi << 4 | lo);
        }
        putHex(bytes);
    }
}
