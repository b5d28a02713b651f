/*
 * Keeps the signed-in user's session in the "AUTH_PREF" SharedPreferences as a process-wide
 * singleton. That covers id, name, email, image URL, tokens, login method and a last-modified
 * timestamp in seconds. initialize must run before getInstance, and the context it is first given
 * is kept for starting LoginActivity. Every write uses commit, so reads that follow see the new
 * values. A preference listener forwards changes to the "IsLoggedIn" key to the registered
 * SessionListeners. That key is written by saveSession and removed by clearSession.
 */
package app.auth.session;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorteza.animex.android.auth.ui.LoginActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class SessionManager {
  private static SessionManager instance;
  private final List<SessionListener> sessionListeners = new ArrayList<>();
  /**
   * SharedPreferences keeps only weak references to its listeners, so this field holds the strong
   * reference that keeps notifications alive.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
  int privateMode = Context.MODE_PRIVATE;
  private Context context;
  private SharedPreferences prefs;
  private SharedPreferences.Editor editor;

  private SessionManager(Context context) {
    this.context = context;
    prefs = this.context.getSharedPreferences("AUTH_PREF", privateMode);
    editor = prefs.edit();
    preferenceListener = (prefs, key) -> onPreferenceChanged(prefs, key);
    prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
  }

  public static SessionManager getInstance() throws NullPointerException {
    // Fails with NullPointerException when initialize has not been called yet.
    Objects.requireNonNull(instance, "mInstance is null, You should create new instance in Application global class ");
    return instance;
  }

  /**
   * Only the first call creates the instance; later calls ignore their context and return the
   * existing one.
   */
  public static SessionManager initialize(Context context) {
    if (instance == null) {
      instance = new SessionManager(context);
    }
    return instance;
  }

  private void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Check the key of the changed preference
    if ("IsLoggedIn".equals(key)) {
      // is logged in status changed ...
      for (SessionListener listener : sessionListeners) {
        listener.onSessionChanged();
      }
    }
  }

  public void addSessionListener(SessionListener listener) {
    // Duplicates are allowed, and each copy is notified; removeSessionListener drops one
    // occurrence per call.
    this.sessionListeners.add(listener);
  }

  /**
   * Returns true when logged in; otherwise starts LoginActivity and returns false so the caller
   * can stop.
   */
  public boolean requireLogin() {
    if (!this.isLoggedIn()) {
      Intent i = new Intent(context, LoginActivity.class);
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      // Add new Flag to start new Activity
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      // Staring Login Activity
      context.startActivity(i);
      return false;
    }
    return true;
  }

  public void clearSession() {
    // Clearing session data from shared preferences
    editor.remove("id");
    editor.remove("name");
    editor.remove("email");
    editor.remove("image_url");
    editor.remove("access_token");
    editor.remove("refresh_token");
    editor.remove("accessTokenExpirationTime");
    // Removing this key fires the session listeners, and isLoggedIn then falls back to false.
    editor.remove("IsLoggedIn");
    editor.remove("login_method");
    editor.remove("last_time_modified_session");
    editor.commit();
  }

  public void saveSession(LoginMethod fromMethod,
                          String id, String name, String email, String imageUrl,
                          String accessToken, String refreshToken, long accessTokenExpirationTime) {
    // Store login value as TRUE
    editor.putBoolean("IsLoggedIn", true);
    // Stores the enum name, such as "GOOGLE", not the lowercase providerName.
    editor.putString("login_method", fromMethod.toString());
    editor.putString("id", id);
    editor.putString("name", name);
    editor.putString("email", email);
    editor.putString("image_url", imageUrl);
    editor.putString("access_token", accessToken);
    editor.putString("refresh_token", refreshToken);
    editor.putLong("accessTokenExpirationTime", accessTokenExpirationTime);
    // Seconds since the epoch: for example, 1700000000500 ms divided by 1000 gives 1700000000.
    editor.putLong("last_time_modified_session", (new Date()).getTime() / 1000);
    editor.commit(); // commit changes
  }

  public String getEmail() {
    // Each getter returns null when the key is absent, such as after clearSession.
    return prefs.getString("email", null);
  }

  public String getId() {
    return prefs.getString("id", null);
  }

  public String getImageUrl() {
    return prefs.getString("image_url", null);
  }

  public String getName() {
    return prefs.getString("name", null);
  }

  public boolean isLoggedIn() {
    // An absent flag reads as logged out.
    return prefs.getBoolean("IsLoggedIn", false);
  }

  public void logout() {
    // The session is cleared before the login screen starts, so the new screen sees a logged-out
    // state.
    clearSession();

    Intent i = new Intent(context, LoginActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Add new Flag to start new Activity
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // Staring Login Activity
    context.startActivity(i);
  }

  public void removeSessionListener(SessionListener listener) {
    this.sessionListeners.remove(listener);
  }

  /**
   * Also refreshes the modification timestamp, but leaves the logged-in flag alone, so listeners
   * are not notified; returns this for chaining.
   */
  public SessionManager setImageUrl(String imageUrl) {
    editor.putString("image_url", imageUrl)
      .putLong("last_time_modified_session", (new Date()).getTime() / 1000)
      .commit();

    return this;
  }

  /**
   * Same pattern as setImageUrl: it updates the name and timestamp, sends no listener
   * notification, and returns this.
   */
  public SessionManager setName(String name) {
    editor.putString("name", name)
      .putLong("last_time_modified_session", (new Date()).getTime() / 1000)
      .commit();

    return this;
  }
}
