/*
 * Parses one episode entry into final fields: number and the filler and last flags from the top
 * level, and name, slug, poster and mal_url from the nested content object. Any missing required
 * key throws JSONException during construction.
 */
package app.anime;

import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeItem {
    private final boolean filler;
    private final boolean last;
    private final String number;
    private final String name;
    private final String slug;
    private final String poster;
    private final String malUrl;

    public EpisodeItem(JSONObject item) throws JSONException {

        this.number = item.getString("number");
        // optInt gives 0 for a missing key, so an absent flag reads as false; only 1 counts as
        // true.
        this.filler = item.optInt("filler") == 1;
        this.last = item.optInt("last") == 1;
        JSONObject content = item.getJSONObject("content");
        this.name = content.getString("name");
        // Prefers slug and falls back to primary_key.
        this.slug = content.getString(content.has("slug") ? "slug" : "primary_key");
        this.poster=content.getString("poster");
        this.malUrl=  content.getString("mal_url");

    }

    public String getLink() {
        return slug;
    }

    public String getAnimeTitle() {
        return name;
    }

    public String getEpisodeNumber() {
        return number;
    }

    public String getLabel() {
        // last takes precedence: with both flags set, the last-episode label is returned, and with
        // neither set the result is null.
        return last ? "الأخيرة" : filler ? "فلر" : null;
    }

    public String getMalUrl() {
        return malUrl;
    }

    public String getPosterUrl() {
        return poster;
    }
}
