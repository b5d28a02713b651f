/*
 * Deprecated singleton that forwards login state, uid, name and image URL to SessionManager. It
 * holds no state of its own, and the Context passed to getInstance is ignored.
 */
package app.anime.api;

import android.content.Context;

import app.auth.session.SessionManager;

@Deprecated
public class UserSession {

    private static UserSession instance;

    private UserSession(Context context) {
    }

    public static UserSession getInstance(Context context) {
        if (instance == null) {
            instance = new UserSession(context);
        }
        return instance;
    }

    public boolean isLoggedIn() {
        return SessionManager.getInstance().isLoggedIn();
    }

    public String getImageUrl() {
        return SessionManager.getInstance().getImageUrl();
    }

    public String getUid() {
        return SessionManager.getInstance().getId();
    }

    public String getName() {
        return SessionManager.getInstance().getName();
    }
}
