/*
 * Stores one-shot and time-gated task markers in the private SharedPreferences file "TASKS".
 * consumeFlag returns true the first time it sees a key and then stores false. isFirstRun is that
 * check on "is_first_run". The two try methods compare a stored timestamp through
 * AppUtils.elapsedSince and, when due, store AppUtils.getCurrentTimestamp(false) under the key.
 */
package app.theme;

import android.content.Context;
import android.content.SharedPreferences;

public class TaskStore {

    public static boolean consumeFlag(Context context, String key) {
        SharedPreferences prefs = getPrefs(context);
        // An unseen key defaults to true. The first call returns true and writes false, and later
        // calls return false.
        boolean isFlagged = prefs.getBoolean(key, true);
        if (isFlagged) {
            SharedPreferences.Editor editor = getEditor(context);
            // apply() updates the in-memory preferences at once, so a call straight after in the
            // same process already reads false.
            editor.putBoolean(key, false).apply();
        }
        return isFlagged;
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("TASKS", Context.MODE_PRIVATE);
    }

    public static boolean isFirstRun(Context context) {
        return consumeFlag(context, "is_first_run");
    }

    /**
     * Returns true when no time is stored and the default is null, or when AppUtils.elapsedSince
     * reports more than minutes. Only then is the current timestamp saved, which restarts the
     * window.
     */
    public static boolean tryRunAfterMinutes(Context context,
            String key, String defaultValue, int minutes) {
        SharedPreferences prefs = getPrefs(context);
        String time = prefs.getString(key, defaultValue);
        // For example, with minutes = 30 an elapsed value of 45 is due and rewrites the timestamp.
        // A value of 20 returns false and writes nothing.
        boolean due = (time == null ||
                AppUtils.elapsedSince(time, true, false, false, false) > minutes);
        if (due) {
            SharedPreferences.Editor editor = getEditor(context);
            editor.putString(key, AppUtils.getCurrentTimestamp(false)).apply();
        }
        return due;
    }

    /**
     * Same store-on-due pattern as tryRunAfterMinutes, but with a different flag set for
     * elapsedSince and a fixed threshold of 1. A null defaultValue makes the first call for a key
     * due, while a non-null one is measured like a stored time.
     */
    public static boolean tryRunOnce(Context context,
            String key, String defaultValue) {
        SharedPreferences prefs = getPrefs(context);
        String time = prefs.getString(key, defaultValue);
        boolean due = (time == null ||
                AppUtils.elapsedSince(time, false, false, true, false) > 1);
        if (due) {
            SharedPreferences.Editor editor = getEditor(context);
            editor.putString(key, AppUtils.getCurrentTimestamp(false)).apply();
        }
        return due;
    }
}
