package listeners;

import errors.HttpException;

/**
 * The answer of an HttpClient request, delivered on the main thread.
 */
public interface ResponseCallback {
    void onSuccess(String response);

    /**
     * Both failed connections and statuses of 400 and above end here.
     */
    void onError(HttpException e);
}
