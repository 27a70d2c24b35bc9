package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's embedding (not served): one end of the link between Android and Dart.
 * Calls sent from one end reach the handlers set on the other end.
 */
public interface BinaryMessenger {

    /** Delivers call to the other end's handler of channel; with none, reply hears notImplemented. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);

    /** Handles the calls the other end sends on channel (null removes the handler). */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
