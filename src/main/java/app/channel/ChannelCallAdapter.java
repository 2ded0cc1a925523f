package app.channel;

import b5.i_2;
import b5.j_2;

/**
 * Adapts a call and its result handler to AbstractCall without copying arguments.
 */
public class ChannelCallAdapter extends AbstractCall {

    final i_2 call;
    final ResultForwarder resultHandler;

    public ChannelCallAdapter(i_2 call, j_2.d_2 result) {
        this.call = call;
        this.resultHandler = new ResultForwarder(result);
    }

    @Override
    public <T> T argument(String key) {
        // Each read goes straight to the wrapped call; nothing is cached.
        return this.call.a(key);
    }

    @Override
    public Result getResult() {
        return this.resultHandler;
    }

    /**
     * Forwards every call immediately. Nothing stops both error() and success() from reaching the
     * target, or either from reaching it twice.
     */
    class ResultForwarder implements Result {
        final j_2.d_2 target;

        ResultForwarder(j_2.d_2 target) {
            this.target = target;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.target.a(errorCode, errorMessage, errorDetails);
        }


        @Override
        public void success(Object result) {
            this.target.b(result);
        }
    }
}
