// Stand-in for the Flutter engine's MethodCall: a method name and its arguments, a map of values
// as Dart hands them over (int as Integer, bool as Boolean, String, Uint8List as byte[]).
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) ((Map<String, Object>) arguments).get(key);
    }
}
