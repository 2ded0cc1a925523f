// Stand-in for the UI engine's method channel (io.flutter.plugin.common.MethodChannel), which no
// registry serves; only its result callback type Result is used here.
package io.flutter.plugin.common;

public final class MethodChannel {

    /** Answers a channel call: an error or a success value. */
    public interface Result {

        /**
         * Flutter's Result also has notImplemented(); this stub lacks it.
         */
        void error(String errorCode, String errorMessage, Object errorDetails);

        void success(Object result);
    }
}
