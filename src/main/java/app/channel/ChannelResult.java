/*
 * Makes a call its own answer: getResult returns the call itself, so success and error go straight
 * to the subclass's Result methods.
 */
package app.channel;

/**
 * A call that is its own result, carrying the channel command it answers and a flag.
 */
public abstract class ChannelResult extends AbstractCall implements Result {

    public abstract h4.d_2 getOptions();

    public abstract Boolean getFlag();

    @Override
    public Result getResult() {
        return this;
    }
}
