/*
 * Models a channel call whose arguments are read by key with an unchecked generic type, and which
 * answers through a Result.
 */
package app.channel;

/**
 * A channel call: its arguments, read by key, and the result it answers through.
 */
public abstract class AbstractCall {

    public abstract <T> T argument(String key);

    public abstract Result getResult();

    /**
     * True only when the call's "success" argument is true; subclasses may take it from elsewhere.
     */
    public boolean isSuccess() {
        // Boolean.TRUE.equals gives false for a missing or null argument and for a non-Boolean
        // value, so this check never casts or unboxes.
        return Boolean.TRUE.equals(argument("success"));
    }
}
