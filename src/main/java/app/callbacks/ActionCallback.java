package app.callbacks;

import app.anime.ApiResult;

/** The result of a single action sent to the server. */
public interface ActionCallback {
    /**
     * Receives the server's result for the action that was sent.
     */
    void onResult(ApiResult result);
}
