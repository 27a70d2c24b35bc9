package com.belrelia.dtefmobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.belrelia.dtefmobile.printer.PrintLayoutBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders receipt text to an image, for printing text as a bitmap.
 */
public final class PrintUtils {

    /**
     * Printable width of the terminals' 58 mm paper, in dots.
     */
    public static final int PAPER_WIDTH = 384;
    /**
     * Dots per font size unit: a line of a FontSize then holds about the builder's columns
     * (NORMAL 9.4 -> 38 monospace characters).
     */
    private static final float DOTS_PER_UNIT = 1.8f;

    private PrintUtils() {
    }

    public static byte[] createBitmapByteArray(Context context, String text) {
        return createBitmapByteArray(context, text, PrintLayoutBuilder.FontSize.NORMAL.getValue());
    }

    /**
     * One line of the image per line of text (a final line break ends the last line; a line
     * wider than the paper goes on in the next), black on white, PNG bytes.
     */
    public static byte[] createBitmapByteArray(Context context, String text, float size) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(size * DOTS_PER_UNIT);

        String body = text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
        List<String> lines = new ArrayList<>();
        for (String line : body.split("\n", -1)) {
            do {
                int count = line.isEmpty() ? 0 : Math.max(1, paint.breakText(line, true, PAPER_WIDTH, null));
                lines.add(line.substring(0, count));
                line = line.substring(count);
            } while (!line.isEmpty());
        }

        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        Bitmap bitmap = Bitmap.createBitmap(PAPER_WIDTH,
                Math.max(1, (int) Math.ceil(lineHeight * lines.size())), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        float baseline = -metrics.ascent;
        for (String line : lines) {
            canvas.drawText(line, 0, baseline, paint);
            baseline += lineHeight;
        }
        return BitmapUtils.convertByteArray(bitmap);
    }
}
