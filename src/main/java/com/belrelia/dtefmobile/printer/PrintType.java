package com.belrelia.dtefmobile.printer;

/**
 * What a print item holds. Text, images and QR codes travel as Base64; barcode data is plain;
 * feeds hold their count as a decimal string.
 */
public enum PrintType {
    PRINT_TEXT,
    PRINT_IMG,
    PRINT_IMG_BMP,
    PRINT_QRCODE,
    PRINT_BARCODE_CODE_128,
    PRINT_LINE_FEED,
    PRINT_AUTOMATIC_LINE_FEED,
    PRINT_CUT_PAPER
}
