/*
 * Adds one new BleLibPlugin to the given engine's plugin list on each call.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.example.ble_lib.ble_lib.BleLibPlugin());
    }
}
