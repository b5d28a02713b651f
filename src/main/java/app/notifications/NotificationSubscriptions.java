/*
 * Records per-category subscription flags in the private NOTIFICATIONS_SUBS preferences through
 * one shared instance; a category counts as subscribed only while its key holds true, and any
 * category never stored reads as false.
 */
package app.notifications;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationSubscriptions {
    private static NotificationSubscriptions instance;

    private final SharedPreferences prefs;

    private NotificationSubscriptions(Context context) {
        prefs = context.getSharedPreferences("NOTIFICATIONS_SUBS", Context.MODE_PRIVATE);
    }

    public static NotificationSubscriptions getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationSubscriptions(context);
        }
        return instance;
    }

    public NotificationSubscriptions subscribe(String category) {
        // apply writes asynchronously and returns this for chaining.
        prefs.edit().putBoolean(category, true).apply();
        return this;
    }

    public boolean unsubscribe(String category) {
        // Removes the key with a synchronous commit and returns whether the write succeeded.
        return prefs.edit().remove(category).commit();
    }

    public boolean isSubscribed(String category) {
        return prefs.getBoolean(category, false);
    }

}
