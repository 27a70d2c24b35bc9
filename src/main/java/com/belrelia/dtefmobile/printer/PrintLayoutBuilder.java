/*
 * Collects receipt content as an ordered list of typed print items and turns it into a PrintLayout
 * for a printer. Alignment methods pad text to the column width that create() derives from the
 * chosen font size. QR codes and images are stored Base64-encoded and flagged as encoded. build()
 * merges each run of consecutive text items into one newline-joined block and copies every
 * non-text item through in order. In compatibility mode a block is emitted as Base64 text;
 * otherwise it becomes a Base64 bitmap rendered by PrintUtils. With automatic line feed on,
 * build() also makes sure the layout ends with enough paper feed.
 */
package com.belrelia.dtefmobile.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.belrelia.dtefmobile.util.BitmapUtils;
import com.belrelia.dtefmobile.util.PrintUtils;
import com.belrelia.dtefmobile.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import static com.belrelia.dtefmobile.printer.PrintType.PRINT_AUTOMATIC_LINE_FEED;
import static com.belrelia.dtefmobile.printer.PrintType.PRINT_BARCODE_CODE_128;
import static com.belrelia.dtefmobile.printer.PrintType.PRINT_CUT_PAPER;
import static com.belrelia.dtefmobile.printer.PrintType.PRINT_IMG;
import static com.belrelia.dtefmobile.printer.PrintType.PRINT_IMG_BMP;
import static com.belrelia.dtefmobile.printer.PrintType.PRINT_LINE_FEED;
import static com.belrelia.dtefmobile.printer.PrintType.PRINT_QRCODE;
import static com.belrelia.dtefmobile.printer.PrintType.PRINT_TEXT;

public class PrintLayoutBuilder {

    /**
     * Number of feed lines build() guarantees at the end of the layout when automatic line feed is
     * on.
     */
    private final int defaultLineFeed = 4;

    /**
     * Items in the order they were added. build() reads this list without clearing it, so calling
     * build() twice yields two layouts with the same content.
     */
    private List<PrintItem> lines;
    /**
     * Character width used for padding and centering; only create() sets it, from the font size.
     */
    private int columns;
    /**
     * Appended after every text item when build() joins a run; create() sets it to a newline.
     */
    private String breakLine;
    private boolean automaticLineFeed;
    /**
     * When true, build() emits text runs as Base64 text; when false, it renders them to bitmaps.
     * The flag is also copied into the layout.
     */
    private boolean compatibilityMode;

    /**
     * Passed to PrintUtils when build() renders text runs into bitmaps.
     */
    private Context context;
    private FontSize fontSize;

    /**
     * Leaves lines null, so adding an item or building on an instance made here throws; use
     * create() instead.
     */
    public PrintLayoutBuilder() {
    }

    /**
     * Uses NORMAL, which gives 38 columns.
     */
    public static PrintLayoutBuilder create(Context context) {
        return create(context, FontSize.NORMAL);
    }

    public static PrintLayoutBuilder create(Context context, FontSize fontSize) {
        PrintLayoutBuilder printLayoutBuilder = new PrintLayoutBuilder();
        printLayoutBuilder.context = context;
        printLayoutBuilder.lines = new ArrayList<>();
        printLayoutBuilder.breakLine = "\n";
        printLayoutBuilder.fontSize = fontSize;
        // SMALL gets 48 columns, LARGE 42 and NORMAL 38, so smaller type fits more characters per
        // line.
        switch (fontSize) {
            case LARGE: {
                printLayoutBuilder.columns = 42;
                break;
            }
            case SMALL: {
                printLayoutBuilder.columns = 48;
                break;
            }
            case NORMAL: {
                printLayoutBuilder.columns = 38;
                break;
            }
        }
        return printLayoutBuilder;
    }

    private PrintLayoutBuilder withBreakLine(final String breakLine) {
        this.breakLine = breakLine;
        return this;
    }

    /**
     * Each element becomes its own left-aligned, padded line; embedded newlines are not split
     * here, unlike withText(String).
     */
    public PrintLayoutBuilder withText(String[] text) {
        for (String t : text) {
            withLeftAlign(t);
        }
        return this;
    }

    public PrintLayoutBuilder withText(String text) {
        // Carriage returns are dropped and the text is split on newlines, one unpadded item per
        // line. Java's split drops trailing empty strings, so "a\n\n" gives one item while "\nb"
        // gives an empty item followed by "b".
        for (String t : text.replace("\r", "").split("\n")) {
            lines.add(new PrintItem(PRINT_TEXT, t));
        }
        return this;
    }

    public PrintLayoutBuilder withLineFeed() {
        return withLineFeed(1);
    }

    public PrintLayoutBuilder withLineFeed(int lineFeed) {
        // The count is stored as a decimal string; build() parses it back with Integer.parseInt
        // when it checks the final feed.
        lines.add(new PrintItem(PRINT_LINE_FEED, lineFeed + ""));
        return this;
    }

    public PrintLayoutBuilder withAutomaticLineFeed(boolean automaticLineFeed) {
        this.automaticLineFeed = automaticLineFeed;
        return this;
    }

    public PrintLayoutBuilder withCompatibilityMode(boolean compatibilityMode) {
        this.compatibilityMode = compatibilityMode;
        return this;
    }

    // Alinhamento

    public PrintLayoutBuilder withCenterAlign(String text) {
        // Centered within the builder's column count, for example 38 for NORMAL.
        lines.add(new PrintItem(PRINT_TEXT, StringUtils.center(text, columns)));
        return this;
    }

    public PrintLayoutBuilder withCenterAlign(String... text) {
        // The pieces are joined with no separator and centered as one line; a call with no
        // arguments centers an empty string.
        String textCenter = "";
        for (String t : text) {
            textCenter = textCenter.concat(t);
        }
        withCenterAlign(textCenter);
        return this;
    }

    public PrintLayoutBuilder withCenterAlign(String text, String padString) {
        lines.add(new PrintItem(PRINT_TEXT, StringUtils.center(text, columns, padString)));
        return this;
    }

    public PrintLayoutBuilder withLeftAlign(String text) {
        // Pads on the right with spaces up to the column count, so the text starts at the left
        // edge.
        lines.add(new PrintItem(PRINT_TEXT, StringUtils.rightPad(text, columns, " ")));
        return this;
    }

    public PrintLayoutBuilder withLeftAlign(String... text) {
        String textLeft = "";
        for (String t : text) {
            textLeft = textLeft.concat(t);
        }
        withLeftAlign(textLeft);
        return this;
    }

    public PrintLayoutBuilder withLeftAlign(String text, String padString) {
        // The padded result then passes through withLeftAlign(String), which pads again with
        // spaces to the same width.
        withLeftAlign(StringUtils.rightPad(text, columns, padString));
        return this;
    }

    public PrintLayoutBuilder withRightAlign(String text) {
        // Pads on the left with spaces up to the column count, pushing the text to the right edge.
        lines.add(new PrintItem(PRINT_TEXT, StringUtils.leftPad(text, columns, " ")));
        return this;
    }

    public PrintLayoutBuilder withRightAlign(String... text) {
        String textRight = "";
        for (String t : text) {
            textRight = textRight.concat(t);
        }
        withRightAlign(textRight);
        return this;
    }

    public PrintLayoutBuilder withRightAlign(String text, String padString) {
        // The padded result then passes through withRightAlign(String), which pads again with
        // spaces to the same width.
        withRightAlign(StringUtils.leftPad(text, columns, padString));
        return this;
    }

    public PrintLayoutBuilder withQrCode(String text) {
        // The text's bytes in the platform default charset are Base64-encoded with DEFAULT flags,
        // which insert line breaks into long output. The item is flagged as encoded.
        byte[] data = Base64.encode(text.getBytes(), Base64.DEFAULT);
        lines.add(new PrintItem(PRINT_QRCODE, new String(data), true));
        return this;
    }

    /**
     * When encoded is true the data is taken as already Base64 and stored as is; otherwise it is
     * encoded the same way as withQrCode(String).
     */
    public PrintLayoutBuilder withQrCode(String data, boolean encoded) {
        if (encoded) {
            lines.add(new PrintItem(PRINT_QRCODE, data, true));
        } else {
            data = new String(Base64.encode(data.getBytes(), Base64.DEFAULT));
            lines.add(new PrintItem(PRINT_QRCODE, data, true));
        }
        return this;
    }

    public PrintLayoutBuilder withBarcode128(String barcodeData) {
        // Stored raw, with the encoded flag left false.
        lines.add(new PrintItem(PRINT_BARCODE_CODE_128, barcodeData));
        return this;
    }

    public PrintLayoutBuilder withBitmap(Bitmap bitmap) {
        // BitmapUtils turns the bitmap into bytes, which are stored Base64-encoded under the same
        // bitmap type build() uses for rendered text.
        byte[] data = Base64.encode(BitmapUtils.convertByteArray(bitmap), Base64.DEFAULT);
        lines.add(new PrintItem(PRINT_IMG_BMP, new String(data), true));
        return this;
    }

    @SuppressWarnings("unused")
    public PrintLayoutBuilder withImage(byte[] image) {
        image = Base64.encode(image, Base64.DEFAULT);
        lines.add(new PrintItem(PRINT_IMG, new String(image), true));
        return this;
    }

    public PrintLayoutBuilder withImage(byte[] image, boolean encoded) {
        if (encoded) {
            // The bytes are taken as Base64 text that is already encoded and turned into a String
            // with the platform default charset.
            lines.add(new PrintItem(PRINT_IMG, new String(image), true));
        } else {
            byte[] data = Base64.encode(image, Base64.DEFAULT);
            lines.add(new PrintItem(PRINT_IMG, new String(data), true));
        }
        return this;
    }

    public PrintLayoutBuilder withCupPaper() {
        // A cut item carries empty data.
        lines.add(new PrintItem(PRINT_CUT_PAPER, ""));
        return this;
    }

    /**
     * Walks the items once, buffering consecutive text items and flushing the buffer as one layout
     * item whenever the next item is not text or the list ends.
     */
    public PrintLayout build() {
        PrintLayout printLayout = new PrintLayout(this.fontSize, this.compatibilityMode);
        // Holds the current run of consecutive text items.
        String textLineSimple = "";
        // 1-based position of the current item, so lines.get(indexSimpleLine) is the item after
        // it.
        int indexSimpleLine = 1;
        for (PrintItem printItem : this.lines) {
            if (PRINT_TEXT == printItem.getPrintType()) {
                if (printItem.getData() != null && printItem.getData().length() != 0) {
                    // Each text item adds its data followed by breakLine; null or empty data adds
                    // only a blank line.
                    textLineSimple = textLineSimple.concat(printItem.getData()).concat(breakLine);
                } else {
                    textLineSimple = textLineSimple.concat(breakLine);
                }

                // The last item always closes the run because nothing follows it.
                if (indexSimpleLine == this.lines.size()) {
                    if (this.compatibilityMode) {
                        printLayout.add(new PrintItem(PRINT_TEXT,
                                Base64.encodeToString(textLineSimple.getBytes(), Base64.DEFAULT), true));
                    } else {
                        // PrintUtils renders the run into bitmap bytes at the font's size value,
                        // and those bytes are Base64-encoded.
                        byte[] data = Base64.encode(this.createBitmapByteArray(textLineSimple), Base64.DEFAULT);
                        printLayout.add(new PrintItem(PRINT_IMG_BMP, new String(data), true));
                    }
                    textLineSimple = "";
                } else if (indexSimpleLine <= this.lines.size()) {
                    PrintItem linePrintNext = this.lines.get(indexSimpleLine);
                    // For example, with items [text A, text B, QR], the check at B sees the QR
                    // next and flushes "A\nB\n" as one item; the QR item is then copied on the
                    // next pass.
                    if (PRINT_TEXT != linePrintNext.getPrintType()) {
                        if (this.compatibilityMode) {
                            printLayout.add(new PrintItem(PRINT_TEXT,
                                    Base64.encodeToString(textLineSimple.getBytes(), Base64.DEFAULT), true));
                        } else {
                            byte[] data = Base64.encode(this.createBitmapByteArray(textLineSimple), Base64.DEFAULT);
                            printLayout.add(new PrintItem(PRINT_IMG_BMP, new String(data), true));
                        }
                        // Cleared so the next run starts empty.
                        textLineSimple = "";
                    }
                }
            } else {
                // Non-text items are copied unchanged and keep their place between the flushed
                // runs.
                printLayout.add(printItem);
            }
            indexSimpleLine++;
        }

        // Only the final item is inspected: a feed of fewer than 4 lines is topped up to 4, a feed
        // of 4 or more gets nothing, and any other final item gets a feed of 4.
        if (this.automaticLineFeed) {
            // Inspects the built layout rather than the builder's items, so a trailing text run
            // counts as a text or bitmap item and receives the full feed.
            int size = printLayout.lines.size();
            // An empty layout gets no feed at all.
            if (size > 0) {
                PrintItem printItem = printLayout.lines.get(size - 1);
                if (PRINT_LINE_FEED != printItem.getPrintType()) {
                    printLayout.add(new PrintItem(PRINT_AUTOMATIC_LINE_FEED, defaultLineFeed + ""));
                } else {
                    // A feed's data holds the decimal count written by withLineFeed.
                    int currentLineFeed = Integer.parseInt(printItem.getData());
                    if (currentLineFeed < defaultLineFeed) {
                        // For example, a final feed of 1 gets another feed of 3, making 4 in
                        // total.
                        printLayout.add(new PrintItem(PRINT_LINE_FEED, (defaultLineFeed - currentLineFeed) + ""));
                    }
                }
            }
        }
        return printLayout;
    }

    private byte[] createBitmapByteArray(String text) {
        return PrintUtils.createBitmapByteArray(this.context, text, this.fontSize.getValue());
    }

    @SuppressWarnings("unused")
    public enum FontSize {
        /**
         * The value is passed to PrintUtils as the rendering size; column counts are set
         * separately in create().
         */
        SMALL(7.4f), NORMAL(9.4f), LARGE(8.4f);

        private final float value;

        FontSize(float value) {
            this.value = value;
        }

        public float getValue() {
            return value;
        }
    }

    /**
     * A single printer instruction: a type, its payload string, and whether that payload is
     * Base64-encoded.
     */
    public static class PrintItem {
        private final PrintType printType;
        private final String data;
        /**
         * Stays false for items made with the two-argument constructor, such as raw text, feeds,
         * barcodes and paper cuts.
         */
        private boolean encoded;

        private PrintItem(PrintType printType, String data) {
            this.printType = printType;
            this.data = data;
        }

        private PrintItem(PrintType printType, String data, boolean encoded) {
            this.printType = printType;
            this.data = data;
            this.encoded = encoded;
        }

        public PrintType getPrintType() {
            return printType;
        }

        public String getData() {
            return data;
        }

        public boolean isEncoded() {
            return encoded;
        }
    }

    /**
     * The result of build(): font size, compatibility flag and the ordered items a printer walks
     * through.
     */
    public static class PrintLayout {

        private final List<PrintItem> lines = new ArrayList<>();
        private final FontSize fontSize;
        private final boolean compatibilityMode;

        private PrintLayout(FontSize fontSize, boolean compatibilityMode) {
            this.fontSize = fontSize;
            this.compatibilityMode = compatibilityMode;
        }

        private void add(PrintItem printItem) {
            this.lines.add(printItem);
        }

        public FontSize getFontSize() {
            return fontSize;
        }

        /**
         * Returns the internal list itself, so any change a caller makes alters the layout.
         */
        public List<PrintItem> getItems() {
            return lines;
        }

        @SuppressWarnings("unused")
        public boolean isCompatibilityMode() {
            return compatibilityMode;
        }
    }
}
