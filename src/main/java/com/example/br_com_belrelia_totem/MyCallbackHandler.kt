/*
 * Sends a text message to the Flutter side as an "authenticate" channel call, with the text under
 * the "message" key.
 */
package com.example.br_com_belrelia_totem

import io.flutter.plugin.common.MethodChannel

class MyCallbackHandler(private val methodChannel: MethodChannel) {

    fun sendCallbackMessage(message: String) {
        val arguments = HashMap<String, String>()
        arguments["message"] = message
        methodChannel.invokeMethod("authenticate", arguments)
    }
}
