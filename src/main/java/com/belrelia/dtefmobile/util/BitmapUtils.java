package com.belrelia.dtefmobile.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Bitmaps to bytes for print items.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * The bitmap as PNG bytes (lossless), which BitmapFactory reads back.
     */
    public static byte[] convertByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }
}
