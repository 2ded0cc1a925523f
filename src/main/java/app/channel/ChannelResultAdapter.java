/*
 * Forwards error and success reports to a MethodChannel.Result. It also carries an options object
 * and a flag that are fixed at construction and returned unchanged by the getters.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel;

public class ChannelResultAdapter extends ChannelResult {

    private final MethodChannel.Result callback;
    private final h4.d_2 options;
    private final Boolean flag;

    public ChannelResultAdapter(MethodChannel.Result callback, h4.d_2 options, Boolean flag) {
        this.callback = callback;
        this.options = options;
        this.flag = flag;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        this.callback.error(errorCode, errorMessage, errorDetails);
    }

    @Override
    public void success(Object result) {
        this.callback.success(result);
    }

    @Override
    public h4.d_2 getOptions() {
        return options;
    }

    @Override
    public Boolean getFlag() {
        return this.flag;
    }

    @Override
    public <T> T argument(String key) {
        // This adapter holds no arguments, so every key lookup returns null whatever the key.
        return null;
    }
}
