// Stand-in for the Flutter engine's FlutterActivity (no registry we reach serves the engine): it
// does the host's part only. onCreate makes an engine, has the app's GeneratedPluginRegistrant add
// its plugins, and attaches each to the engine and, when ActivityAware, to this activity;
// onDestroy detaches them in the reverse order. No Dart code runs and nothing is drawn.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;

import java.util.List;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;
    private FlutterPlugin.FlutterPluginBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class).invoke(null, flutterEngine);
        } catch (ReflectiveOperationException e) {
            // This stub throws here; Flutter only logs the failed registration and goes on.
            throw new IllegalStateException("the app's plugins could not be registered", e);
        }
        binding = new FlutterPlugin.FlutterPluginBinding(flutterEngine.getDartExecutor());
        for (FlutterPlugin plugin : flutterEngine.getPlugins()) {
            plugin.onAttachedToEngine(binding);
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(() -> this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        List<FlutterPlugin> plugins = flutterEngine.getPlugins();
        for (int i = plugins.size() - 1; i >= 0; i--) {
            if (plugins.get(i) instanceof ActivityAware) {
                ((ActivityAware) plugins.get(i)).onDetachedFromActivity();
            }
            plugins.get(i).onDetachedFromEngine(binding);
        }
        super.onDestroy();
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
