/*
 * Receives a notification from SessionManager when the stored logged-in flag changes.
 */
package app.auth.session;

public interface SessionListener {
  void onSessionChanged();
}
