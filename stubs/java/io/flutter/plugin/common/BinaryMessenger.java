// Stand-in for Flutter's messenger (not served): the Dart side's calls arrive through invokeMethod.
package io.flutter.plugin.common;

/**
 * Flutter's messenger carries encoded ByteBuffers, not MethodCall objects.
 */
public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /**
     * What the Dart side does: sends a call on a channel; the handler answers through result.
     */
    void invokeMethod(String channel, MethodCall call, MethodChannel.Result result);
}
