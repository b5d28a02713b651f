package app.anime;

/**
 * Immutable pair of a message and whether the call succeeded.
 */
public class ApiResult {
    private boolean success;
    private String message;

    public ApiResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public String getMessage() {
        return this.message;
    }

    public boolean isSuccess() {
        return this.success;
    }
}
