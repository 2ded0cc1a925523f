/*
 * Callback that a channel call reports its outcome to, through either error or success.
 */
package app.channel;

/**
 * Where a channel call answers: an error with its code, message and details, or a success value.
 */
public interface Result {

    void error(String errorCode, String errorMessage, Object errorDetails);

    void success(Object result);
}
