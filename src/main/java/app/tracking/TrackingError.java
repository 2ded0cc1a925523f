/*
 * Immutable pair of an error code and a message. The shorter constructors default the code to 0
 * and the message to the empty string.
 */
package app.tracking;

public class TrackingError {

    public final int code;
    public final String message;

    public TrackingError() {
        this(0);
    }

    public TrackingError(int errorCode) {
        this(errorCode, "");
    }

    public TrackingError(int errorCode, String errorMessage) {
        this.code = errorCode;
        this.message = errorMessage;
    }

}
