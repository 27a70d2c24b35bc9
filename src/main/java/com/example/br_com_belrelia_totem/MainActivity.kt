/*
 * Connects the Flutter screen to the payment SDK. configureFlutterEngine first initializes
 * logging, then creates the method channel and initializes the SDK with a UICallback that answers
 * each question with a fixed choice. It then installs the channel handler. A sale builds a debit
 * transaction from the amount and answers Dart when the SDK completes, while printPdf passes the
 * file to Android's print service and answers at once.
 */
package com.example.br_com_belrelia_totem

import android.content.Context
import android.print.PrintManager
import com.belrelia.dtefmobile.CKeyMapButtons
import com.belrelia.dtefmobile.model.ParameterType
import com.belrelia.dtefmobile.sdk.DebitTransactionBuilder
import com.belrelia.dtefmobile.sdk.InputModel
import com.belrelia.dtefmobile.sdk.MobileSDK
import com.belrelia.dtefmobile.sdk.UICallback
import com.belrelia.mobile.logger.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The totem's Flutter screen. Dart calls "sale" (argument "amount", in cents) and "printPdf"
 * (argument "path") on [CHANNEL]; the SDK's messages go back to Dart through MyCallbackHandler.
 */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        Log.init()
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        val callbackHandler = MyCallbackHandler(channel)
        // The totem has no operator: questions are answered yes, the first option, the default.
        val sdk = MobileSDK.init(this, object : UICallback {
            // UICallback calls arrive on the SDK's worker thread, and Flutter channel calls belong
            // on the main thread, so the message is posted there. A null message is sent as an
            // empty string.
            override fun onMessage(message: String?) =
                runOnUiThread { callbackHandler.sendCallbackMessage(message.orEmpty()) }
            override fun onConfirmation(message: String?) = true
            // Index 0 picks the first option; the cancel value -1 is never returned.
            override fun onSelectOption(title: String?, options: List<String>?) = 0
            // Returns the input's default value; if that is null, the input is cancelled, as
            // UICallback documents.
            override fun onInput(input: InputModel<String>): String? = input.defaultValue
            override fun onPinKeypad(): CKeyMapButtons? = null
            override fun onPinKeypadClose() {}
        })

        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "sale" -> {
                    // The amount string from Dart goes unchanged into VALOR_TRANSACAO, and a
                    // missing argument passes null.
                    val transaction = DebitTransactionBuilder.create()
                        .setParameter(ParameterType.VALOR_TRANSACAO, call.argument<String>("amount")).build()
                    sdk.executeTransaction(transaction) { success, transactionResult ->
                        val answer = HashMap<String, Any?>(transactionResult.parameters)
                        answer["success"] = success
                        // The reply is posted to the main thread, as Flutter requires, because the
                        // completion may run on another thread.
                        runOnUiThread { result.success(answer) }
                    }
                }
                "printPdf" -> {
                    val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
                    // A missing path becomes an empty string rather than null.
                    val adapter = PdfPrintAdapter(call.argument<String>("path").orEmpty(), this)
                    // Dart gets the print job's label, or null when print gives no job or info.
                    // The answer comes when the job is created, not when printing ends.
                    result.success(printManager.print("danfe", adapter, null)?.info?.label)
                }
                else -> result.notImplemented()
            }
        }
    }

    companion object {
        const val CHANNEL = "br_com_belrelia_totem/sdk"
    }
}
