package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's embedding (not served): the channel between Android and Dart.
 */
public class MethodChannel {

    public void invokeMethod(String method, Object arguments) {
    }
}
