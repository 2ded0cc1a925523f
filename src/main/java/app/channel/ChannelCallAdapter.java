/*
 * Adapts a Flutter MethodCall and its MethodChannel.Result to AbstractCall. Argument lookups go to
 * the MethodCall, and error and success reports pass straight through ResultForwarder to the
 * channel result, so nothing is kept locally.
 */
package app.channel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class ChannelCallAdapter extends AbstractCall {

    final MethodCall call;
    final ResultForwarder resultHandler;

    public ChannelCallAdapter(MethodCall call, MethodChannel.Result result) {
        this.call = call;
        this.resultHandler = new ResultForwarder(result);
    }

    @Override
    public <T> T argument(String key) {
        return this.call.argument(key);
    }

    @Override
    public Result getResult() {
        return this.resultHandler;
    }

    /**
     * Inner class that forwards each report at once to the wrapped result, with no buffering or
     * checks.
     */
    class ResultForwarder implements Result {
        final MethodChannel.Result target;

        ResultForwarder(MethodChannel.Result target) {
            this.target = target;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.target.error(errorCode, errorMessage, errorDetails);
        }


        @Override
        public void success(Object result) {
            this.target.success(result);
        }
    }
}
