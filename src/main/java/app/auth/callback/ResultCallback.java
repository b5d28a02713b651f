/*
 * Declares a single-method callback that receives a generic Result.
 */
package app.auth.callback;

public interface ResultCallback {
    void onResult(Result<?> result);
}
