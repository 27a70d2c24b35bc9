package com.alnolix.lar.larlib.format;

import static com.alnolix.lar.larlib.format.FixedField.field;
import static com.alnolix.lar.larlib.format.SizedField.fieldWithSize;
import static com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric.A;
import static com.alnolix.lar.larlib.format.body.bc.DataNumber.N;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;

import org.junit.Test;

public class FormatTest {

    private static String spaces(int n) {
        return " ".repeat(n);
    }

    @Test
    public void fixedFieldsPaddedOnEitherSideParseAndPrint() {
        DataNumber keys = N(1);
        DataNumber amount = N(3);
        DataString name = A(5);
        DataString code = A(4);
        Format format = new Format(field(keys, '0'), field('0', amount), field(name, ' '), field(' ', code));

        format.feed("0007ab     xy");
        assertEquals(0, (int) keys.getInt());
        assertEquals(7, (int) amount.getInt());
        assertEquals("ab", name.text());
        assertEquals("xy", code.text());
        assertEquals("0007ab     xy", format.toString());

        keys.putInt(1);
        amount.putInt(120);
        name.putString("abcde");
        assertEquals("1120abcde  xy", format.toString());
    }

    @Test
    public void lengthPrefixedFieldsParseAndPrint() {
        DataString track1 = A(76);
        DataString track3 = A(104);
        track1.putString("B4111^X");
        Format tracks = new Format(field(N(1).putInt(1)), fieldWithSize(track1, ' '), fieldWithSize(track3, ' '));
        String text = "107B4111^X" + spaces(69) + "000" + spaces(104);
        assertEquals(text, tracks.toString());

        track1.putString("other");
        track3.putString("left over");
        tracks.feed(text);
        assertEquals("B4111^X", track1.text());
        assertEquals("", track3.text());

        // Data sized by a number of bytes given before it.
        DataNumber size = N(3);
        DynamicField response = new DynamicField(size);
        Format chip = new Format(response);
        size.putInt(3);
        ((DataHex) response.build().getData()).putHex(new byte[]{0x3B, (byte) 0x8F, 0x01});
        assertEquals("0033B8F01", chip.toString());

        chip.feed("002a1B2");
        assertEquals(2, (int) size.getInt());
        assertArrayEquals(new byte[]{(byte) 0xA1, (byte) 0xB2}, ((DataHex) response.getData()).getHex());
    }

    @Test
    public void badValuesAndInputAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> A(3).putString("abcd"));
        assertThrows(IllegalArgumentException.class, () -> A(3).putString("a\u0001"));
        assertThrows(IllegalArgumentException.class, () -> N(1).putInt(10));
        assertThrows(IllegalArgumentException.class, () -> N(2).putInt(-1));
        assertThrows(IllegalArgumentException.class, () -> DataHex.H(1).putHex(new byte[2]));

        Format check = new Format(field(N(1), '0'), field(N(1), '0'), field('0', N(1)));
        check.feed("100");
        for (String bad : new String[]{"", "10", "1x0", "1000"})
            assertThrows(bad, IllegalArgumentException.class, () -> check.feed(bad));

        Format sized = new Format(fieldWithSize(A(5), ' '));
        for (String bad : new String[]{"6abcde", "2abcde", "xab   ", "2ab"})
            assertThrows(bad, IllegalArgumentException.class, () -> sized.feed(bad));

        DataNumber size = N(3);
        DynamicField data = new DynamicField(size);
        Format chip = new Format(data);
        for (String bad : new String[]{"002A1B", "001ZZ", "00AA1"})
            assertThrows(bad, IllegalArgumentException.class, () -> chip.feed(bad));

        // Printing what does not fill its field.
        size.putInt(2);
        ((DataHex) data.build().getData()).putHex(new byte[1]);
        assertThrows(IllegalStateException.class, chip::toString);
        DataString unpadded = A(3);
        unpadded.putString("ab");
        assertThrows(IllegalStateException.class, () -> new Format(field(unpadded)).toString());
    }
}
