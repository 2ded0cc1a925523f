// Stand-in for the UI engine's method channel (b5.j_2), which no registry serves; only its result
// callback type d_2 is used here.
package b5;

public final class j_2 {

    /** Answers a channel call: a reports an error, b a success value. */
    public interface d_2 {

        void a(String errorCode, String errorMessage, Object errorDetails);

        void b(Object result);
    }
}
