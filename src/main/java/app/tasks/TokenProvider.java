/*
 * Declares a token source that fetches a token asynchronously as a Task, returns the current token
 * directly and accepts listeners.
 */
package app.tasks;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.tasks.Task;

@KeepForSdk
public interface TokenProvider {
    @KeepForSdk
    Task<String> fetchToken();

    @KeepForSdk
    String getToken();

    @KeepForSdk
    void registerListener(TokenListener listener);

    @KeepForSdk
    public interface TokenListener {
    }
}
