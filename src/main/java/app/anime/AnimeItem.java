/*
 * Holds one anime's catalog data and the current user's list flags. It is built either from a JSON
 * search hit or through setters, many of which return this for chaining. The JSON constructor
 * reads required keys with getString, so a missing one throws JSONException, and reads optional
 * ones with opt methods that leave defaults. toBundle stores the whole object as a Serializable
 * under "AnimeModel", and fromBundle and fromIntent read it back by that same key. The dropped and
 * plan-to-watch accessors share one field.
 */
package app.anime;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.theme.FavoriteManager;
import app.theme.PermissionUtils;

/**
 * Every field must stay serializable, because toBundle puts the whole object into a Bundle with
 * putSerializable; a field of a non-serializable type would make that serialization fail.
 */
public class AnimeItem implements Serializable {
    private String title;
    private String type;
    private String status;
    private String season;

    private int releaseYear;
    private String ageRating;
    private float score;
    private String[] studios;
    private String[] genres;
    private String synopsis;
    private int malId;
    private String primaryKey;

    private String imageUrl;
    private String bannerUrl;

    private boolean favorite = false;
    private boolean completed = false;
    private boolean watching = false;
    private boolean planToWatch = false;
    private int watchedCount = 0;
    private boolean downloaded = false;
    /**
     * Boxed so that null can mean no choice. The JSON constructor never sets liked or disliked, so
     * both start null, and unboxing a null from getLiked or getDisliked into a boolean throws
     * NullPointerException.
     */
    private Boolean liked;
    private Boolean disliked;
    private boolean subscribed = false;
    private boolean betterRanked = false;
    private boolean worseRanked = false;
    // Which user list the item was loaded for, and 101 for a header row.
    private boolean planningMode = false;
    private boolean onHoldMode = false;
    private boolean watchingMode = false;
    private int viewType = 0;


    public AnimeItem() {

    }

    /**
     * onUserData picks where the favorite and list flags come from, and context is used only when
     * onUserData is false, so it may be null. Besides JSONException, rate or released_at text that
     * is not numeric throws NumberFormatException.
     */
    public AnimeItem(JSONObject hit, boolean onUserData, Context context) throws JSONException {
        // Falls back from primary_key to slug; with neither key present, getString throws
        // JSONException.
        setPrimaryKey(hit.getString(hit.has("primary_key") ? "primary_key" : "slug"));
        setTitle(hit.getString("name"));
        // Rate is parsed from text, so "8.5" becomes 8.5f.
        setScore(Float.parseFloat(hit.getString("rate")));
        // optString gives an empty string for a missing story, so synopsis is never null after
        // this constructor.
        setSynopsis(hit.optString("story"));
        setStatus(hit.getString("state"));
        setType(hit.getString("type"));
        // released_at must be a plain integer: "2019" gives 2019, while "2019-04-01" throws
        // NumberFormatException.
        setReleaseYear(Integer.parseInt(hit.getString("released_at")));
        setAgeRating(hit.optString("age"));
        setSeason(hit.optString("season"));
        // A season given as the literal text "null" is stored as a real null, so callers should
        // test getSeason() for null and not for that text.
        if (getSeason() != null && getSeason().equals("null")) {
            setSeason(null);
        }
        // image_url wins; otherwise the first entry of posters is used, and a missing or empty
        // posters array throws JSONException.
        String image = hit.has("image_url") ? hit.getString("image_url") : hit.getJSONArray("posters").getString(0);
        setImageUrl(image);
        // Favorite and list flags come from the server's user object. Without it they come from
        // local storage, keyed by primaryKey, so setPrimaryKey above must run first. With no user data and no
        // context, all flags stay false.
        if (onUserData) {
            JSONObject user = hit.optJSONObject("user");
            // Each flag defaults to false when its key is absent, and a missing user object leaves
            // all four flags false.
            if (user != null) {
                setFavorite(user.optBoolean("is_favorite", false));
                setWatching(user.optBoolean("watching", false));
                setPlanToWatch(user.optBoolean("plan_to_watch", false));
                setCompleted(user.optBoolean("completed", false));
            }
        } else if (context != null) {
            FavoriteManager favoriteManager = FavoriteManager.getInstance(context);
            // Only favorite is read from local storage; watching, plan-to-watch and completed stay
            // false on this path.
            setFavorite(favoriteManager.isFavorite(this.primaryKey));
        }
        if (hit.has("studios")) {
            // An absent or empty studios array leaves studios null rather than an empty array;
            // each entry must be an object with a name.
            if (hit.getJSONArray("studios").length() > 0) {
                JSONArray studios = hit.getJSONArray("studios");
                String[] studiosList = new String[studios.length()];
                for (int i = 0; i < studios.length(); i++) {
                    JSONObject studio = hit.getJSONArray("studios").getJSONObject(i);
                    studiosList[i] = studio.getString("name");
                }
                setStudios(studiosList);
            }
        }

        int malId;
        if (hit.has("mal_id")) {
            // A mal_id that is not a number gives -1.
            malId = hit.optInt("mal_id", -1);
        } else {
            // Without mal_id, the id is taken from the mal URL text, which is empty when that key
            // is absent.
            String mal = hit.optString("mal");
            malId = PermissionUtils.parseIdFromUrl(mal);
        }
        setMalId(malId);

        // Unlike studios, a present but empty genres array gives an empty array. Names that are
        // blank after trim are dropped, so ["Action", " ", "Drama"] becomes ["Action", "Drama"].
        // Without the key, genres stays null.
        JSONArray genresJson = hit.optJSONArray("genres");
        if (genresJson != null) {
            java.util.ArrayList<String> genres = new java.util.ArrayList<>();
            for (int i = 0; i < genresJson.length(); i++) {
                String genre = genresJson.getJSONObject(i).getString("name");
                if (!genre.trim().isEmpty()) {
                    genres.add(genre);
                }
            }
            setGenres(genres.toArray(new String[0]));
        }
        if (hit.has("banner_url"))
            setBannerUrl(hit.getString("banner_url"));
    }

    /**
     * The key must match the one fromBundle reads.
     */
    public static Bundle toBundle(AnimeItem animeItem) {

        Bundle b = new Bundle();
        b.putSerializable("AnimeModel", animeItem);
        return b;
    }

    /**
     * The intent must carry extras: getExtras() returns null otherwise, and fromBundle would then
     * throw NullPointerException.
     */
    public static AnimeItem fromIntent(android.content.Intent intent) {
        return fromBundle(intent.getExtras());
    }

    public static AnimeItem fromBundle(android.os.Bundle bundle) {
        // Returns null when the bundle has no "AnimeModel" entry, and throws ClassCastException if
        // that key holds another type.
        return (AnimeItem) bundle.getSerializable("AnimeModel");
    }

    public AnimeItem setReleaseYear(int releaseYear) {
        this.releaseYear = releaseYear;
        return this;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }


    public void setWatching(boolean watching) {
        this.watching = watching;
    }

    public AnimeItem setFavorite(boolean favorite) {
        this.favorite = favorite;
        return this;
    }

    public AnimeItem setGenres(String[] genres) {
        this.genres = genres;
        return this;
    }

    public AnimeItem setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
        return this;
    }

    public AnimeItem setPrimaryKey(String primaryKey) {
        this.primaryKey = primaryKey;
        return this;
    }

    public AnimeItem setMalId(int malId) {
        this.malId = malId;
        return this;
    }

    public void setLiked(Boolean liked) {
        this.liked = liked;
    }

    public void setPlanToWatch(boolean planToWatch) {
        this.planToWatch = planToWatch;
    }


    public void setDisliked(Boolean disliked) {
        this.disliked = disliked;
    }


    public AnimeItem setAgeRating(String ageRating) {
        this.ageRating = ageRating;
        return this;
    }


    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }


    public AnimeItem setScore(float score) {
        this.score = score;
        return this;
    }

    public void setSeason(String season) {
        this.season = season;
    }

    public AnimeItem setStatus(String status) {
        this.status = status;
        return this;
    }

    public AnimeItem setSynopsis(String synopsis) {
        this.synopsis = synopsis;
        return this;
    }

    public AnimeItem setStudios(String[] studios) {
        this.studios = studios;
        return this;
    }


    public AnimeItem setType(String type) {
        this.type = type;
        return this;
    }

    public void setWatchedCount(int watchedCount) {
        this.watchedCount = watchedCount;
    }


    public int getReleaseYear() {
        return releaseYear;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public AnimeItem setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPrimaryKey() {
        return primaryKey;
    }

    public int getMalId() {
        return malId;
    }

    public Boolean getLiked() {
        return liked;
    }

    public Boolean getDisliked() {
        return disliked;
    }

    public String getAgeRating() {
        return ageRating;
    }

    public float getScore() {
        return score;
    }

    public String getSeason() {
        return season;
    }

    public String getStatus() {
        return status;
    }

    public String getSynopsis() {
        return synopsis;
    }

    public String[] getStudios() {
        return studios;
    }

    public String getType() {
        return type;
    }

    public int getWatchedCount() {
        return watchedCount;
    }

    public boolean isAiring() {
        // True only for one of two exact status texts; the match is case-sensitive, so "Airing"
        // gives false.
        return status != null && !status.isEmpty() && (status.equals("مستمر") || status.equals("airing"));
    }

    public String getTitle() {
        return title;
    }

    public String[] getGenres() {
        return genres;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isWatching() {
        return watching;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isMovie() {
        // Exact, case-sensitive match, so "movie" gives false, and so does a null type.
        return type != null && type.equals("Movie");
    }

    public boolean isPlanToWatch() {
        return planToWatch;
    }

    public boolean isDownloaded() {
        return downloaded;
    }


    // "Dropped" is the on-hold list, which the server flags as plan_to_watch.
    public boolean isDropped() {
        return planToWatch;
    }

    /**
     * Writes the plan-to-watch field, so setDropped(true) also makes isPlanToWatch() true, and
     * setPlanToWatch(false) clears dropped.
     */
    public void setDropped(boolean dropped) {
        this.planToWatch = dropped;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public boolean isBetterRanked() {
        return betterRanked;
    }

    public void setBetterRanked(boolean betterRanked) {
        this.betterRanked = betterRanked;
    }

    public boolean isWorseRanked() {
        return worseRanked;
    }

    public void setWorseRanked(boolean worseRanked) {
        this.worseRanked = worseRanked;
    }

    public boolean isPlanningMode() {
        return planningMode;
    }

    public void setPlanningMode(boolean planningMode) {
        this.planningMode = planningMode;
    }

    public boolean isOnHoldMode() {
        return onHoldMode;
    }

    public void setOnHoldMode(boolean onHoldMode) {
        this.onHoldMode = onHoldMode;
    }

    public boolean isWatchingMode() {
        return watchingMode;
    }

    public void setWatchingMode(boolean watchingMode) {
        this.watchingMode = watchingMode;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
