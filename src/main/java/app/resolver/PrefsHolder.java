/*
 * Wraps the app's private SharedPreferences file named after the package; each create call builds
 * a new holder over that same file.
 */
package app.resolver;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHolder {
    private final SharedPreferences prefs;

    private PrefsHolder(Context context){
        this.prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static PrefsHolder create(Context context){
        return new PrefsHolder(context);
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }
}
