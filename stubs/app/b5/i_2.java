// Stand-in for the UI engine's channel method call (b5.i_2), which no registry serves: the call's
// arguments, read by key.
package b5;

import java.util.Map;

public final class i_2 {

    private final Object arguments;

    public i_2(Object arguments) {
        this.arguments = arguments;
    }

    /** The argument under key; null without arguments; arguments that are not a map throw ClassCastException. */
    @SuppressWarnings("unchecked")
    public <T> T a(String key) {
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
