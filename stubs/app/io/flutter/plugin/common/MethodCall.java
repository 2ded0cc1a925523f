// Stand-in for the UI engine's channel method call (io.flutter.plugin.common.MethodCall), which no
// registry serves: the method's name and its arguments, read by key.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {

    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key; null without arguments; arguments that are not a map throw ClassCastException. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Flutter's MethodCall also reads a JSONObject by key; this stub throws instead.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
