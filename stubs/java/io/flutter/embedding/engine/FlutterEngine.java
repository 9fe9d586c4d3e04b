// Stand-in for Flutter's engine (not served): its Dart executor is the messenger that carries
// channel calls between the Dart side and the handlers that the app registers.
package io.flutter.embedding.engine;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FlutterEngine {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    private final BinaryMessenger dartExecutor = new BinaryMessenger() {
        @Override
        public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
            handlers.put(channel, handler);
        }

        @Override
        public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
            MethodChannel.MethodCallHandler handler = handlers.get(channel);
            // A call on a channel with no handler is dropped here and result is never answered;
            // Flutter replies empty, which Dart reports as MissingPluginException.
            if (handler != null) {
                handler.onMethodCall(call, result);
            }
        }
    };

    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }
}
