package app.channel;

import b5.j_2;

public class ChannelResultAdapter extends ChannelResult {

    /**
     * Every result is passed straight to this callback; nothing is stored here.
     */
    private final j_2.d_2 callback;
    private final h4.d_2 options;
    private final Boolean flag;

    public ChannelResultAdapter(j_2.d_2 callback, h4.d_2 options, Boolean flag) {
        this.callback = callback;
        this.options = options;
        this.flag = flag;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        this.callback.a(errorCode, errorMessage, errorDetails);
    }

    @Override
    public void success(Object result) {
        this.callback.b(result);
    }

    /**
     * Returned exactly as given; the flag may be null because it is a boxed Boolean.
     */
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
        // Always null, whatever the key; this result carries no arguments.
        return null;
    }
}
