/*
 * Immutable holder of a success value in left or a failure value in right. Each factory sets one
 * side and leaves the other null.
 */
package app.tracking;

public class Either<V, E> {

    private final V left;
    private final E right;

    private Either(V left, E right) {

        this.left = left;
        this.right = right;
    }

    public static <V, E> Either<V, E> failure(E right) {
        return new Either<>(null, right);
    }

    public static <V, E> Either<V, E> success(V left) {
        return new Either<>(left, null);
    }


}
