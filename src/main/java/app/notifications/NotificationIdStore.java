/*
 * Persists two integer markers, the last notification id and the last comment-reply id, in the
 * private "notifications" preferences file through one process-wide instance; each getter returns
 * -1 until its value has been stored.
 */
package app.notifications;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationIdStore {
    private static NotificationIdStore instance;

    private final SharedPreferences prefs;
    /**
     * A single editor is created once and reused; each setter puts its key and applies it
     * asynchronously, returning this so calls can chain.
     */
    private final SharedPreferences.Editor editor;

    private NotificationIdStore(Context context) {
        prefs = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static NotificationIdStore getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationIdStore(context);
        }
        return instance;
    }

    public int getLastNotificationId() {
        return prefs.getInt("LAST_NOTIFICATION_ID", -1);
    }

    public int getLastCommentReplyId() {
        return prefs.getInt("LAST_COMMENT_REPLY_ID", -1);
    }

    public NotificationIdStore setLastCommentReplyId(int id) {
        editor.putInt("LAST_COMMENT_REPLY_ID", id);
        editor.apply();
        return this;
    }

    public NotificationIdStore setLastNotificationId(int id) {
        editor.putInt("LAST_NOTIFICATION_ID", id);
        editor.apply();
        return this;
    }
}
