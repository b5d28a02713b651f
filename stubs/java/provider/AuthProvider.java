// Stand-in for the app's third-party sign-in providers (provider.AuthProvider, the base of the
// Discord and MyAnimeList logins), whose OAuth services this build cannot reach: startLogin() signs
// no one in and reports a failure through getAuthState() (false, with hasError and message set),
// the way LoginActivity reads a finished login.
package provider;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public abstract class AuthProvider {
    /** True when the last login failed. */
    public boolean hasError;
    /** The text to show about the last login (an error when hasError). */
    public String message;

    /** true while a login is running, false when it has ended (see hasError). */
    private final MutableLiveData<Boolean> authState = new MutableLiveData<>();

    public LiveData<Boolean> getAuthState() {
        return authState;
    }

    /** The service's name, as shown to the user. */
    protected abstract String getProviderName();

    /** Reports at once that sign-in with this service is not available. */
    public void startLogin() {
        hasError = true;
        message = "Sign-in with " + getProviderName() + " is not available in this version of the app.";
        if (Looper.myLooper() == Looper.getMainLooper()) authState.setValue(false);
        else authState.postValue(false);
    }
}
