/*
 * Joins two in-process ends, each handing a sent call directly to the handler the other end set
 * under that channel name; unlike Flutter's executor, it runs no Dart isolate and passes call
 * objects, not encoded bytes.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Flutter's embedding (not served): runs no Dart. It links Android's messenger to a
 * Dart end, through which a run plays the Dart app with MethodChannels of the same names.
 */
public class DartExecutor implements BinaryMessenger {

    private final End android = new End();
    private final End dart = new End();

    public DartExecutor() {
        android.peer = dart;
        dart.peer = android;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** The Dart app's end of the link. */
    public BinaryMessenger getDartMessenger() {
        return dart;
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        android.send(channel, call, reply);
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        android.setMessageHandler(channel, handler);
    }

    private static final class End implements BinaryMessenger {
        private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
        private End peer;

        @Override
        public void send(String channel, MethodCall call, MethodChannel.Result reply) {
            MethodChannel.MethodCallHandler handler = peer.handlers.get(channel);
            MethodChannel.Result result = reply != null ? reply : new MethodChannel.Result() {
                public void success(Object result) { }
                public void notImplemented() { }
            };
            if (handler == null) {
                result.notImplemented();
            } else {
                handler.onMethodCall(call, result);
            }
        }

        @Override
        public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }
    }
}
