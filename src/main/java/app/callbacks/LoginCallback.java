package app.callbacks;

/** The reply to registering a signed-in user with the app's server. */
public interface LoginCallback {
    /**
     * Receives the server's message along with the user's name and icon URL.
     */
    void onSuccess(String message, String username, String iconUrl);

    void onError(String error);
}
