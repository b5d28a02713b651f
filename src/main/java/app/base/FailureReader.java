/*
 * Gives callers outside subclasses the error that a FailureSource reports through its protected
 * getError.
 */
package app.base;

final public class FailureReader {
    public static Throwable extractError(FailureSource source) {
        return source.getError();
    }
}
