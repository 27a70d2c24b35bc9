/*
 * Feeds an existing PDF file to the Android print framework as a print document. The framework
 * calls onLayout first, which reports a single-page document named "danfe.pdf". It then calls
 * onWrite, which copies the file's bytes unchanged into the destination descriptor. Both methods
 * check the cancellation signal and report their outcome to the callback they are given. Failures
 * in onWrite go to the callback and are logged under the "Linx" tag.
 */
package com.example.br_com_belrelia_totem

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class PdfPrintAdapter(private val filePath: String, private val context: Context) : PrintDocumentAdapter() {

    override fun onLayout(oldAttributes: PrintAttributes?,
                          newAttributes: PrintAttributes?,
                          cancellationSignal: CancellationSignal?,
                          callback: LayoutResultCallback?,
                          extras: Bundle?) {

        if (cancellationSignal!!.isCanceled) {
            callback!!.onLayoutCancelled()
            return
        }
        val pdi = PrintDocumentInfo.Builder("danfe.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(1)
                .build()
        // The second argument tells the framework whether the layout changed. It is true whenever
        // the new attributes differ from the old ones, including the first call, where the old
        // attributes are null.
        callback?.onLayoutFinished(pdi, newAttributes!! != oldAttributes)
    }

    override fun onWrite(pages: Array<PageRange>?, destination: ParcelFileDescriptor?,
                         cancellationSignal: CancellationSignal?,
                         callback: WriteResultCallback?) {

        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null

        try {
            inputStream = FileInputStream(File(filePath))
            outputStream = FileOutputStream(destination!!.fileDescriptor)

            // Cancellation is checked only after both streams are open, so a cancelled write still
            // closes them in the finally block.
            if (cancellationSignal!!.isCanceled) {
                callback!!.onWriteCancelled()
                return
            } else {
                inputStream.copyTo(outputStream)
            }

            // ALL_PAGES reports the whole file as written, whatever ranges were asked for in
            // pages.
            val writtenPages = arrayOf(PageRange.ALL_PAGES)
            callback!!.onWriteFinished(writtenPages)

        } catch (e: Exception) {
            callback?.onWriteFailed(e.message)
            Log.e("Linx",e.message ?: e.toString())
            e.printStackTrace()
        } finally {
            try {
                // Either stream may still be null when opening failed
                inputStream?.close()
                outputStream?.close()
            } catch (e: IOException) {
                Log.e("Linx",e.message ?: e.toString())
            }
        }
    }
}
