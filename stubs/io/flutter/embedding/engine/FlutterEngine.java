// Stand-in for the Flutter engine: it holds the app's plugins and is the messenger between
// channels. A call on a channel name goes to the handler that a MethodChannel set there, with its
// values as they are (no codec).
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterEngine implements BinaryMessenger {
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public List<FlutterPlugin> getPlugins() {
        return plugins;
    }

    public BinaryMessenger getDartExecutor() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        // With no handler the reply is never called here, unlike Flutter, where the caller gets
        // notImplemented.
        if (handler != null) {
            handler.onMethodCall(call, reply);
        }
    }
}
