/*
 * Keeps one process-wide store over a private preferences file, mapping a key to a saved playback
 * position in milliseconds. Unknown keys read as 0. Writes and removals use apply(), so they are
 * committed to disk in the background.
 */
package playerkit;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Playback positions (ms) by key, kept in the player's preferences.
 */
public class ResumeStore {
    private static ResumeStore instance;
    private final SharedPreferences prefs;

    private ResumeStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("exoplayer", Context.MODE_PRIVATE);
    }

    public static synchronized ResumeStore getInstance(Context context) {
        if (instance == null) {
            instance = new ResumeStore(context);
        }
        return instance;
    }

    public long getPosition(String key) {
        return prefs.getLong(key, 0L);
    }

    public void putPosition(String key, long positionMs) {
        prefs.edit().putLong(key, positionMs).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
