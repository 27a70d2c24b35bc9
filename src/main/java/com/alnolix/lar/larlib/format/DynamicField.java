package com.alnolix.lar.larlib.format;

import com.alnolix.lar.larlib.format.body.Data;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;

/**
 * A field sized by another: the size number (bytes), then binary data of exactly that size.
 */
public final class DynamicField extends Field {

    private final DataNumber size;
    private DataHex data;

    public DynamicField(DataNumber size) {
        this.size = size;
    }

    /**
     * Makes new, empty data of the size the number holds now.
     */
    public DynamicField build() {
        data = DataHex.H(size.getInt());
        return this;
    }

    /**
     * The data made by the last build, or null before any.
     */
    public Data getData() {
        return data;
    }

    @Override
    void print(StringBuilder out) {
        String hex = data == null ? "" : data.text();
        if (hex.length() != 2 * size.getInt())
            throw new IllegalStateException("Data '" + hex + "' is not " + size.getInt() + " bytes");
        out.append(size.text()).append(hex);
    }

    @Override
    int parse(String input, int pos) {
        pos = FixedField.field(size).parse(input, pos);
        return FixedField.field(build().data).parse(input, pos);
    }
}
