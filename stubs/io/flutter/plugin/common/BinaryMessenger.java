// Stand-in for the Flutter engine's BinaryMessenger: it passes method calls between a channel
// name and its handler as objects, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
