/*
 * Tests what PrintLayoutBuilder.build produces. In compatibility mode, consecutive text calls
 * merge into one PRINT_TEXT item placed where the first text stood, padded to the font's column
 * width (48 for SMALL). Without compatibility mode, text becomes PNG image items 384 pixels wide,
 * sized by line count. items decodes Base64 payloads so that layouts compare as readable strings.
 */
package com.belrelia.dtefmobile.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintLayoutBuilderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static List<String> items(PrintLayoutBuilder.PrintLayout layout) {
        List<String> items = new ArrayList<>();
        for (PrintLayoutBuilder.PrintItem item : layout.getItems()) {
            // Only text and QR payloads are Base64 and get decoded. Barcodes and feeds are
            // compared as they are stored.
            String data = item.getPrintType() == PrintType.PRINT_TEXT || item.getPrintType() == PrintType.PRINT_QRCODE
                    ? new String(Base64.decode(item.getData(), Base64.DEFAULT)) : item.getData();
            items.add(item.getPrintType() + ":" + data);
        }
        return items;
    }

    private PrintLayoutBuilder receipt(boolean compatibility) {
        // The empty text call sits between the QR code and the barcode, so it starts a separate
        // text block.
        return PrintLayoutBuilder.create(context, PrintLayoutBuilder.FontSize.SMALL)
                .withCompatibilityMode(compatibility)
                .withText("a\r\nb").withRightAlign("c").withQrCode("q")
                .withText("").withBarcode128("1").withCenterAlign("z", "*");
    }

    @Test
    public void consecutiveTextItemsMergeIntoOneBlockInPlace() {
        // "c" is right-aligned in 48 columns. "z" centred with '*' gets 23 stars before it and 24
        // after, which also makes 48, with the odd column going to the right.
        String c = String.format("%48s", "c");
        String z = "***********************z************************";
        // "a\r\nb" loses its carriage return, and the empty text still prints as one "\n".
        assertEquals(List.of("PRINT_TEXT:a\nb\n" + c + "\n", "PRINT_QRCODE:q", "PRINT_TEXT:\n",
                "PRINT_BARCODE_CODE_128:1", "PRINT_TEXT:" + z + "\n"), items(receipt(true).build()));

        // Rendered: one image line per text line, blank ones included.
        List<PrintLayoutBuilder.PrintItem> rendered = receipt(false).build().getItems();
        // Item 2 is the empty text, which still becomes an image one line tall.
        assertEquals(PrintType.PRINT_IMG_BMP, rendered.get(2).getPrintType());
        Bitmap first = bitmap(rendered.get(0));
        Bitmap blank = bitmap(rendered.get(2));
        assertEquals(384, first.getWidth());
        assertTrue(blank.getHeight() > 5);
        // The first image holds the three lines a, b and c, so it is about three blank lines tall,
        // to within 3 pixels.
        assertEquals(3 * blank.getHeight(), first.getHeight(), 3);
    }

    private static Bitmap bitmap(PrintLayoutBuilder.PrintItem item) {
        byte[] png = Base64.decode(item.getData(), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void automaticLineFeedTopsUpTheTrailingFeedToFour() {
        PrintLayoutBuilder builder = PrintLayoutBuilder.create(context).withCompatibilityMode(true);
        // An empty layout produces no items, even with automatic line feed on.
        assertEquals(List.of(), items(builder.withAutomaticLineFeed(true).build()));
        builder.withText("x");
        assertEquals(List.of("PRINT_TEXT:x\n"), items(builder.withAutomaticLineFeed(false).build()));
        // A text-only layout gets an automatic feed of 4 appended at build time. The builder keeps
        // none of it, since the next build does not repeat it.
        assertEquals(List.of("PRINT_TEXT:x\n", "PRINT_AUTOMATIC_LINE_FEED:4"),
                items(builder.withAutomaticLineFeed(true).build()));
        // After an explicit feed of 1, the top-up is 3, which brings the total to four.
        assertEquals(List.of("PRINT_TEXT:x\n", "PRINT_LINE_FEED:1", "PRINT_LINE_FEED:3"),
                items(builder.withLineFeed().build()));
        // The earlier top-up of 3 was not kept. The new feed of 4 already reaches four, so nothing
        // more is added.
        assertEquals(List.of("PRINT_TEXT:x\n", "PRINT_LINE_FEED:1", "PRINT_LINE_FEED:4"),
                items(builder.withLineFeed(4).build()));
    }
}
