/*
 * Exception that carries an integer error code with its message; the single-argument constructor
 * uses code 0.
 */
package app.errors;

public class CodedException extends Exception {

    private final int errorCode;

    public CodedException(String message){
        this(message,0);
    }

    public CodedException(String message, int errorCode){
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode(){
        return this.errorCode;
    }
}
