package errors;

/**
 * A failed HttpClient request: no answer, or an HTTP error status (then {@link #getCode()}).
 */
public class HttpException extends Exception {
    private final int code;

    /**
     * code 0 means no answer came; cause then holds the I/O error.
     */
    public HttpException(String message, int code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /** The HTTP status, 0 when no answer came. */
    public int getCode() {
        return code;
    }
}
