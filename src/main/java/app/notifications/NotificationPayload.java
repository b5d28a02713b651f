/*
 * Holds the data of one notification and converts it to and from JSON with Gson. Extras are kept
 * as a JSON string rather than a JSONObject, so Gson writes them as a plain string field and
 * getExtras parses a new JSONObject on each call.
 */
package app.notifications;

import java.lang.reflect.Type;

import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;

public class NotificationPayload {

    private int id;
    private String title;
    private String link;
    private String actionUrl;
    private String category;
    private String extras;
    private String text;
    private String subtitle;

    public NotificationPayload(final int id, final String title, final String link, final String actionUrl, final String category,
							   final JSONObject extras, final String text, final String subtitle) {
        this.id = id;
        this.title = title;
        this.link = link;
        this.actionUrl = actionUrl;
        this.category = category;
        // A null extras object stays null instead of becoming the text "null".
        this.extras = extras == null ? null : extras.toString();
        this.text = text;
        this.subtitle = subtitle;
    }

	public String getText() {
		return this.text;
	}

    /**
     * Parses on every call, so edits to the returned object are not stored back; malformed text
     * yields null instead of an exception, the same as no extras.
     */
    public JSONObject getExtras() {
        try {
            return this.extras == null ? null : new JSONObject(this.extras);
        } catch (JSONException e) {
            return null;
        }
    }

    public String getActionUrl() {
        return this.actionUrl;
    }

    public int getId() {
        return this.id;
    }

    public String getLink() {
        return this.link;
    }

    public String getTitle() {
        return this.title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * The anonymous subclass keeps the generic type at runtime so Gson can build a
     * NotificationPayload from the string.
     */
    public static NotificationPayload fromJson(final String data) {
        final Type type = new TypeToken<NotificationPayload>() {
        }.getType();
        return new Gson().fromJson(data, type);
    }

    /**
     * Writes all eight fields, with extras as its JSON text; fromJson reads that form back.
     */
    public String toJson() {
		return new Gson().toJson(this);
    }
}
