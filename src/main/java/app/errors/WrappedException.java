/*
 * Checked exception pairing a message with an underlying cause, which is set through initCause.
 */
package app.errors;

public class WrappedException extends Exception{
    public WrappedException(String message, Exception cause){
        super(message);
        initCause(cause);
    }
}
