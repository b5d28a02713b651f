/*
 * Sorts integer status codes into success, error, handled and retry groups by fixed ranges.
 */
package app.download;

public class HttpStatus {
    /**
     * Handled means 2xx, 4xx or 5xx; 1xx and 3xx codes, e.g. 304, return false.
     */
    public static boolean isHandledStatus(int statusCode) {
        return (statusCode >= 200 && statusCode < 300) || (statusCode >= 400 && statusCode < 600);
    }

    public static boolean isErrorStatus(int statusCode) {
        return statusCode >= 400 && statusCode < 600;
    }

    public static boolean isRetryStatus(int statusCode) {
        return statusCode == 197 || statusCode == 198;
    }

    public static boolean isSuccessStatus(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }
}
