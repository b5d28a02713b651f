/*
 * Wraps the app's REST endpoints in callback-style methods. Each method builds a JsonRequest from
 * ApiConfig.baseUrl, sends it, and turns the JSON reply into AnimeItem, FilterItem or ApiResult
 * values for a listener or callback. The three user-list fetches share one shape: fill in a
 * missing user id from UserSession, report the server's list_count, then stream items to the
 * listener returned by getListener(); fetchUserAnimeList picks among them by a numeric type code
 * and records it through setListType. Every AnimeItem is built with the login state captured once
 * in the constructor. The nested UserApi and UsernameUpdater classes hold account calls that need
 * only a Context, and subscribeAiringTopics feeds topic names to FcmTopicManager and
 * NotificationSubscriptions.
 */
package app.anime.api;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import app.network.JsonRequest;
import app.notifications.NotificationSubscriptions;
import app.res.ApiConfig;
import app.theme.DeviceUtils;

import app.callbacks.ActionCallback;
import app.listeners.AnimeListListener;
import app.listeners.GenreFilterView;
import app.callbacks.LoginCallback;

import app.anime.AnimeItem;
import app.anime.ApiResult;
import app.anime.BaseApi;
import app.anime.FilterItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnimeApiClient extends BaseApi {

    /**
     * Read once at construction. It is passed to every AnimeItem built here and picks the schedule
     * cache flags, and it does not follow a later sign-in or sign-out.
     */
    private final boolean loggedIn;

    public AnimeApiClient(Context context) {
        // Sets the inherited context field that every request and every UserSession lookup in this
        // class uses.
        this.context = context;
        loggedIn = UserSession.getInstance(context).isLoggedIn();
    }

    /**
     * A null userId means the signed-in user's own list; results stream through getListener() as
     * onCount, then onItemLoaded per entry, or onFinished.
     */
    private void fetchWatchingList(String userId) {
        // A caller-supplied id is used as given; only a null one falls back to the session. The
        // fetch stops with onError(null) only when the user is logged out and the session also has
        // no uid.
        if (userId == null) {
            UserSession session = UserSession.getInstance(context);
            if (!session.isLoggedIn() && session.getUid() == null) {
                Log.e("DCC.Error", "Error happened in get uid");
                getListener().onError(null);
                return;
            }
            userId = session.getUid();
        }
        // The path holds the resolved user id, and paging comes only from getStartFrom(), which is
        // sent below as the start_from query parameter.
        JsonRequest builder = JsonRequest.createSimple(context, ApiConfig.baseUrl + "/v4/user/" + userId + "/animelist/watching", new JsonRequest.JsonCallback() {

            @Override
            public void onErrorMessage(String message) {
                getListener().onError(message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray dataArray = response.getJSONArray("data");
                    // A missing info object or list_count throws into the catch below, so that
                    // reply delivers no count and no items.
                    int listCount = response.getJSONObject("info").getInt("list_count");
                    getListener().onCount(listCount);

                    if (dataArray.length() < 1) {
                        getListener().onFinished();
                        return;
                    }

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject itemObj = dataArray.getJSONObject(i);
                        // An exception from reading an entry or building its AnimeItem stops the
                        // loop. Items already delivered stay delivered, and the listener then gets
                        // onErrorCode(101).
                        AnimeItem animeItem = new AnimeItem(itemObj, loggedIn, context);
                        getListener().onItemLoaded(animeItem);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    getListener().onErrorCode(101);
                }
            }
        });
        builder.addQueryParam("start_from", getStartFrom()).send();
    }

    /**
     * Same flow as fetchWatchingList against the on-hold path, including the null-id fallback,
     * onCount before the items, and onErrorCode(101) when parsing fails.
     */
    private void fetchOnHoldList(String userId) {
        if (userId == null) {
            UserSession session = UserSession.getInstance(context);
            if (!session.isLoggedIn() && session.getUid() == null) {
                Log.e("ErrorRequest", "error in get uid");
                getListener().onError(null);
                return;
            }
            userId = session.getUid();
        }
        JsonRequest requestBuilder = JsonRequest.createSimple(context, ApiConfig.baseUrl + "/v4/user/" + userId + "/animelist/on-hold", new JsonRequest.JsonCallback() {

            @Override
            public void onErrorMessage(String message) {
                getListener().onError(message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray dataArray = response.getJSONArray("data");
                    int listCount = response.getJSONObject("info").getInt("list_count");
                    getListener().onCount(listCount);

                    if (dataArray.length() < 1) {
                        getListener().onFinished();
                        return;
                    }

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject itemObj = dataArray.getJSONObject(i);
                        AnimeItem animeItem = new AnimeItem(itemObj, loggedIn, context);
                        getListener().onItemLoaded(animeItem);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    getListener().onErrorCode(101);
                }
            }
        });
        requestBuilder.addQueryParam("start_from", getStartFrom()).send();
    }

    /**
     * Same flow as the other two list fetches against the completed path, with the request built,
     * given its query parameter and sent in one chained expression.
     */
    private void fetchCompletedList(String userId) {
        if (userId == null) {
            UserSession session = UserSession.getInstance(context);
            if (!session.isLoggedIn() && session.getUid() == null) {
                Log.e("ErrorRequest", "error in get uid");
                getListener().onError(null);
                return;
            }
            userId = session.getUid();
        }
        String url = ApiConfig.baseUrl + "/v4/user/" + userId + "/animelist/completed";
        JsonRequest.createSimple(context, url, new JsonRequest.JsonCallback() {

            @Override
            public void onErrorMessage(String message) {
                getListener().onError(message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray dataArray = response.getJSONArray("data");
                    JSONObject info = response.getJSONObject("info");

                    int listCount = info.getInt("list_count");
                    // Unlike the watching and on-hold lists, an empty page here skips onCount, so
                    // the listener must not rely on a count arriving before onFinished.
                    if (dataArray.length() < 1) {
                        getListener().onFinished();
                        return;
                    }
                    getListener().onCount(listCount);

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject itemObj = dataArray.getJSONObject(i);
                        AnimeItem animeItem = new AnimeItem(itemObj, loggedIn, context);
                        getListener().onItemLoaded(animeItem);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    getListener().onErrorCode(101);
                }
            }
        }).addQueryParam("start_from", getStartFrom()).send();
    }

    /**
     * Dispatches by type code: 111 fetches the watching list, 112 the on-hold list and 113 the
     * completed list, while any other value sends nothing and leaves the list type unchanged. The
     * listener must be set beforehand, because a null listener stops the call here and every fetch
     * path reports through it.
     */
    public void fetchUserAnimeList(int type, String userId) {
        if (getListener() == null) {
            Log.e("DCC.requestMyAnimeList", "getOnLoadUserAnimeList is null");
            return;
        }
        switch (type) {
            case 111:
                fetchWatchingList(userId);
                // The list type is recorded after the fetch call returns, including when that
                // fetch has already given up with onError.
                setListType(111);
                break;
            case 113:
                fetchCompletedList(userId);
                setListType(113);
                break;
            case 112:
                fetchOnHoldList(userId);
                setListType(112);
                break;
        }
    }

    /**
     * Sent as a POST; the result reports success
     * when the body's "error" flag is false, and a missing flag counts as an error.
     */
    public void addToWatchingList(String userId, String primaryKey, final ActionCallback callback) {
        JsonRequest requestBuilder = JsonRequest.createWithMethod(context, Request.Method.POST, ApiConfig.baseUrl + "/v4/user/" + userId + "/animelist/watching", new JsonRequest.JsonCallback() {

            @Override
            public void onErrorMessage(String message) {
                // A transport failure still yields an ApiResult, marked failed and carrying the
                // error message, so on this path the callback never receives null.
                callback.onResult(new ApiResult(false, message));
            }

            @Override
            public void onSuccess(JSONObject response) {
                // The message falls back to the literal none when the reply has no message field.
                callback.onResult(new ApiResult(!response.optBoolean("error", true), response.optString("message", "none")));
            }
        });
        requestBuilder.addBodyParam("primary_key", primaryKey).send();
    }

    /**
     * Same POST as addToWatchingList against the completed path, but a transport failure gives the
     * callback null instead of an ApiResult, so the callback must check for null before reading
     * the result.
     */
    public void addToCompletedList(String userId, String primaryKey, final ActionCallback callback) {
        JsonRequest requestBuilder = JsonRequest.createWithMethod(context, Request.Method.POST, ApiConfig.baseUrl + "/v4/user/" + userId + "/animelist/completed", new JsonRequest.JsonCallback() {

            @Override
            public void onErrorMessage(String message) {
                callback.onResult(null);
            }

            @Override
            public void onSuccess(JSONObject response) {

                ApiResult result = new ApiResult(!response.optBoolean("error", true), response.optString("message", "none"));
                callback.onResult(result);
            }
        });
        requestBuilder.addBodyParam("primary_key", primaryKey).send();
    }

    /**
     * Mirrors addToWatchingList against the on-hold path, with the same error-flag rule and a
     * failed result on transport errors.
     */
    public void addToOnHoldList(String userId, String primaryKey, final ActionCallback callback) {
        JsonRequest requestBuilder = JsonRequest.createWithMethod(context, Request.Method.POST, ApiConfig.baseUrl + "/v4/user/" + userId + "/animelist/on-hold", new JsonRequest.JsonCallback() {

            @Override
            public void onErrorMessage(String message) {
                callback.onResult(new ApiResult(false, message));
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onResult(new ApiResult(!response.optBoolean("error", true), response.optString("message", "none")));
            }
        });
        requestBuilder.addBodyParam("primary_key", primaryKey).send();
    }

    /**
     * POSTs primaryKey to the user's favorites with no callback parameter. Both outcomes are only
     * logged, so the caller learns nothing of success or failure.
     */
    public void addFavorite(String userId, String primaryKey) {
        final String tag = "Response.Favorite";
        JsonRequest requestBuilder = JsonRequest.createWithMethod(context, Request.Method.POST, ApiConfig.baseUrl + "/v4/favorite/" + userId, new JsonRequest.JsonCallback() {

            @Override
            public void onErrorMessage(String message) {
                Log.d("Error.Response", "InsertToFavorite E:" + message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                Log.d(tag, "R:" + response.toString());
            }
        });
        requestBuilder.addBodyParam("primary_key", primaryKey).send();
    }

    public void removeFavorite(String userId, String primaryKey) {
        final String tag = "Response.Favorite";
        // Unlike the POST in addFavorite, the key travels in the path, URL-encoded by
        // JsonRequest.urlEncode, and the DELETE carries no body.
        JsonRequest requestBuilder = JsonRequest.createWithMethod(context, Request.Method.DELETE, ApiConfig.baseUrl + "/v4/favorite/" + userId + "/" + JsonRequest.urlEncode(primaryKey), new JsonRequest.JsonCallback() {

            @Override
            public void onErrorMessage(String message) {
                Log.d("Error.Response", "Delete from favorite E:" + message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                Log.d(tag, "R:" + response.toString());

            }
        });
        requestBuilder.send();
    }

    /**
     * Records or removes a watched-episode entry for the given user. There is no callback, so the
     * caller cannot observe the outcome.
     */
    public void updateEpisodeHistory(String userId, boolean mark, String primaryKey, String episodeNumber) {

        // Marking sends the fields in the body, unmarking sends them as query parameters.
        String url = ApiConfig.baseUrl + "/v4/episodes/history";
        JsonRequest builder;

        if (mark) {
            // No JsonCallback is given, so nothing in this class reads the reply.
            builder = JsonRequest.createWithMethod(context, Request.Method.POST, url, null)
                    .addBodyParam("uid", userId)
                    .addBodyParam("primary_key", primaryKey)
                    .addBodyParam("episode_number", episodeNumber);
        } else {
            builder = JsonRequest.createWithMethod(context, Request.Method.DELETE, url, null)
                    .addQueryParam("uid", userId)
                    .addQueryParam("primary_key", primaryKey)
                    .addQueryParam("episode_number", episodeNumber);
        }
        builder.send();
    }

    /**
     * Deletes by primaryKey placed in the path. Success follows the same error-flag rule as the
     * list additions, where a missing flag counts as failure.
     */
    public void deleteEpisodeHistory(String primaryKey, final ActionCallback callback) {
        String url = ApiConfig.baseUrl + "/v4/episodes/history/" + primaryKey;
        JsonRequest.createWithMethod(context, Request.Method.DELETE, url, new JsonRequest.JsonCallback() {

            @Override
            public void onErrorMessage(String message) {
                callback.onResult(new ApiResult(false, message));
            }

            @Override
            public void onSuccess(JSONObject response) {
                callback.onResult(new ApiResult(!response.optBoolean("error", true), response.optString("message")));
            }
        }).send();
    }

    /**
     * Fetches airing titles and subscribes to each title's topic. When DeviceUtils says to skip
     * the sync, no request is sent at all.
     */
    public void subscribeAiringTopics() {
        if (DeviceUtils.shouldSkipAiringSync(context)) {
            return;
        }
        String savedAiringId = DeviceUtils.getSavedAiringId(context);

        String url = ApiConfig.baseUrl + "/v3/airing-animes";
        JsonRequest builder = JsonRequest.createSimple(context, url, new JsonRequest.JsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject lastIdObject = response.getJSONObject("last_id");
                    JSONArray titles = response.getJSONArray("titles");
                    String lastId = lastIdObject.optString("id");
                    // The new last id is saved before any subscription, so a parse failure inside
                    // the loop leaves the new marker stored while the remaining titles go
                    // unsubscribed.
                    DeviceUtils.saveAiringId(context, lastId);
                    for (int i = 0; i < titles.length(); i++) {
                        JSONObject object = titles.getJSONObject(i);
                        String topicName = object.optString("fcm_topic");
                        // Each topic is registered twice: with Firebase through FcmTopicManager,
                        // and with NotificationSubscriptions.
                        FcmTopicManager.getInstance(context).subscribeToTopic(topicName);
                        NotificationSubscriptions.getInstance(context).subscribe(topicName);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // The previously saved airing id is sent as the id query parameter.
        builder.addQueryParam("id", savedAiringId).send();
    }

    /**
     * Groups the schedule into a map keyed by airing_day. The callback gets an empty map when data
     * is empty, and onError with unknown error on any parse failure, with no partial map passed
     * on.
     */
    public void fetchSchedule(final AnimeListListener.ScheduleCallback onLoadEpisodesScheduleListener) {
        if (null == onLoadEpisodesScheduleListener) {
            Log.e("EpisodesSchedule", "can't request data, onLoadEpisodesScheduleListener is null ");
            return;
        }
        JsonRequest requestBuilder = JsonRequest.createSimple(context, ApiConfig.baseUrl + "/v4/schedule", new JsonRequest.JsonCallback() {

            @Override
            public void onErrorMessage(String message) {
                onLoadEpisodesScheduleListener.onError(message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray dataArray = response.getJSONArray("data");

                    if (dataArray.length() < 1) {
                        onLoadEpisodesScheduleListener.onSuccess(new HashMap<>());
                        return;
                    }
                    HashMap<Integer, ArrayList<AnimeItem>> scheduleByDay = new HashMap<>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject object = dataArray.getJSONObject(i);
                        // For example, entries with airing_day 2, 5, 2 give {2: [first, third], 5:
                        // [second]}, and each day's list keeps the response order.
                        int airingDay = object.getInt("airing_day");
                        AnimeItem item = new AnimeItem(object, loggedIn, context);
                        ArrayList<AnimeItem> animeItems = new ArrayList<>();
                        // The first item for a day creates that day's list, and later items for
                        // the same day are appended to the stored list.
                        if (scheduleByDay.get(airingDay) == null) {
                            animeItems.add(item);
                            scheduleByDay.put(airingDay, animeItems);
                        } else {
                            animeItems = scheduleByDay.get(airingDay);
                            Objects.requireNonNull(animeItems).add(item);
                        }
                    }
                    onLoadEpisodesScheduleListener.onSuccess(scheduleByDay);
                } catch (Exception e) {
                    e.printStackTrace();
                    onLoadEpisodesScheduleListener.onError("unknown error");
                }
            }
        });
        // Both cache flags take the inverse of the login state captured at construction: they are
        // set for a logged-out client and cleared for a logged-in one.
        requestBuilder.setUseCache(!loggedIn).setSkipCache(!loggedIn);
        requestBuilder.send();
    }

    /**
     * Holds the most recent genres request, and each fetchGenres call replaces it.
     */
    private JsonRequest pendingRequest;

    /**
     * Loads genre names for the filter view, taking each entry's name_ar field as the FilterItem
     * name. The request is returned to the caller as well as kept in pendingRequest.
     */
    public JsonRequest fetchGenres(final GenreFilterView view) {
        pendingRequest = JsonRequest.createSimple(context, ApiConfig.baseUrl + "/v4/filter/genres", new JsonRequest.JsonCallback() {
            @Override
            public void onErrorMessage(String message) {
                view.onFailed(message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray jsonArray = response.getJSONArray("data");
                    if (jsonArray.length() < 1) {
                        view.onFailed(null);
                        return;
                    }
                    ArrayList<FilterItem> items = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // getString throws when name_ar is missing. That lands in the catch, which
                        // reports onFailed(null) and drops any entries already parsed.
                        String name = jsonArray.getJSONObject(i).getString("name_ar");
                        FilterItem item = new FilterItem().setName(name);
                        items.add(item);
                    }
                    view.onSuccess(items);

                } catch (JSONException e) {
                    e.printStackTrace();
                    view.onFailed(null);
                }
            }
        }).setSkipCache(true).setUseCache(true);
        pendingRequest.send();
        return pendingRequest;
    }

    /**
     * Same flow as fetchGenres for studios, reading the name field. Unlike the genres request,
     * this one is not kept in pendingRequest.
     */
    public JsonRequest fetchStudios(final GenreFilterView view) {

        JsonRequest jsonRequest = JsonRequest.createSimple(context, ApiConfig.baseUrl + "/v4/filter/studios", new JsonRequest.JsonCallback() {

            @Override
            public void onErrorMessage(String message) {
                view.onFailed(message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray dataArray = response.getJSONArray("data");
                    if (dataArray.length() < 1) {
                        view.onFailed(null);
                        return;
                    }
                    ArrayList<FilterItem> items = new ArrayList<>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject object = dataArray.getJSONObject(i);
                        String name = object.getString("name");
                        FilterItem item = new FilterItem();
                        item.setName(name);
                        items.add(item);
                    }
                    view.onSuccess(items);
                } catch (JSONException e) {
                    // A parse error here is only printed; the view gets no onFailed, unlike
                    // fetchGenres.
                    e.printStackTrace();
                }
            }
        }).setSkipCache(true).setUseCache(true);

        jsonRequest.send();
        return jsonRequest;
    }

    /**
     * Streams related titles for source to the listener as onItemLoaded calls. A null or empty
     * source ends with onComplete and sends no request, and an empty data array also ends with
     * onComplete. A non-empty reply ends after its last item with no onComplete, and parse
     * failures give onErrorCode(101).
     */
    public void fetchRelatedAnime(String source, final AnimeListListener listener) {

        if (source == null || source.isEmpty()) {
            listener.onComplete();
            return;
        }
        JsonRequest requestBuilder = JsonRequest.createSimple(context, ApiConfig.baseUrl + "/v3/anime/" + source + "/related/", new JsonRequest.JsonCallback() {

            @Override
            public void onErrorMessage(String message) {
                listener.onError(message);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray dataArray = response.getJSONArray("data");
                    if (dataArray.length() < 1) {
                        listener.onComplete();
                        return;
                    }
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject object = dataArray.getJSONObject(i);
                        AnimeItem item = new AnimeItem(object, loggedIn, context);
                        listener.onItemLoaded(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onErrorCode(101);
                }

            }
        });
        requestBuilder.send();

    }


    /**
     * Account calls that need only a Context. It keeps no login state of its own, so every method
     * takes the user id from its caller.
     */
    public static class UserApi {

        private final Context context;

        public UserApi(Context context) {
            this.context = context;
        }

        /**
         * Replaces null with an empty string so the optional fields are sent as empty values; uid
         * is put in the map as given.
         */
        private String nullToEmpty(String text) {
            if (text == null) {
                return "";
            }
            return text;
        }

        /**
         * Sends the user's profile fields to the user endpoint. The callback may be null, in which
         * case every outcome is only logged.
         */
        public void registerUser(String uid,
                                 String username,
                                 String email,
                                 String icon,
                                 String token,
                                 final LoginCallback callback) {
            HashMap<String, String> params = new HashMap<>();
            params.put("uid", uid);
            params.put("username", nullToEmpty(username));
            params.put("email", nullToEmpty(email));
            params.put("icon_url", nullToEmpty(icon));
            params.put("login_method", nullToEmpty(token));

            // The fields travel as the params map given to createWithParams rather than through
            // addBodyParam.
            JsonRequest requestBuilder =
                    JsonRequest.createWithParams(context, Request.Method.POST, ApiConfig.baseUrl + "/v4/user", null, params, new JsonRequest.JsonCallback() {
                        @Override
                        public void onApiError(JSONObject apiResponse, String errorMsg) {
                            // An API-level error whose body still carries user_data is sent on to
                            // onSuccess, where an already-registered account is told apart from a
                            // real failure. For example, a reply with error true,
                            // is_already_registered true and user_data present reaches
                            // callback.onSuccess(null, name, icon).
                            if (apiResponse.has("user_data")) {
                                onSuccess(apiResponse);
                                return;
                            }
                            super.onApiError(apiResponse, errorMsg);
                        }

                        @Override
                        public void onErrorMessage(String message) {
                            if (callback == null) {
                                Log.d("DCC.Users", "registerUser.onFailed: " + message);
                            } else {
                                callback.onError(message);
                            }
                        }

                        @Override
                        public void onSuccess(JSONObject response) {
                            // name and iconUrl stay null when user_data or its username field is
                            // missing, since getString throws before either is set. The exception
                            // is only printed, and the success or error decision below still runs.
                            String name = null, iconUrl = null;
                            try {
                                JSONObject userData = response.getJSONObject("user_data")
                                        .getJSONObject("data");
                                name = userData.getString("username");
                                iconUrl = userData.getString("icon");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (callback != null) {
                                String message = response.optString("message");
                                // A missing error flag counts as an error here.
                                if (response.optBoolean("error", true)) {
                                    if (response.optBoolean("is_already_registered", false)) {
                                        // An already-registered account counts as success with a
                                        // null message, still passing the parsed name and icon.
                                        callback.onSuccess(null, name, iconUrl);
                                    } else {
                                        callback.onError(message);
                                    }
                                } else {
                                    callback.onSuccess(message, name, iconUrl);
                                }
                            } else {
                                Log.d("DCC.Users", "registerUser.onSuccess: " + response.toString());
                            }
                        }
                    });
            requestBuilder.send();

        }

        public void updateFcmToken(String userId, String fcmToken) {
            // Sends the FCM token with a PUT; both outcomes are only logged.
            JsonRequest requestBuilder = JsonRequest.createWithMethod(context, Request.Method.PUT, ApiConfig.baseUrl + "/v4/user/" + userId + "/update-fcm-token", new JsonRequest.JsonCallback() {

                @Override
                public void onErrorMessage(String message) {
                    Log.e("DCC.Users", "UpdateToken:" + message);
                }

                @Override
                public void onSuccess(JSONObject response) {
                    Log.d("DCC.Users", "UpdateToken:" + response.toString());
                }
            });
            requestBuilder.addBodyParam("fcm_token", fcmToken).send();

        }

        /**
         * Holds its own Context and sends one username change per call.
         */
        public static class UsernameUpdater {

            private final Context context;

            public UsernameUpdater(Context context) {
                this.context = context;
            }

            public void updateUsername(String userId, String newUsername, ActionCallback callback) {
                JsonRequest requestBuilder = JsonRequest.createWithMethod(context, Request.Method.PUT, ApiConfig.baseUrl + "/v4/user/" + userId + "/update-username", new JsonRequest.JsonCallback() {

                    @Override
                    public void onErrorMessage(String message) {
                        Log.e("DCC.Users", "" + message);
                        if (callback != null) {
                            callback.onResult(new ApiResult(false, message));
                        }
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        Log.d("DCC.Users", "UpdateUserInfo:" + response.toString());

                        if (callback != null) {
                            // optBoolean without a default reads a missing error flag as false, so
                            // a reply without the flag counts as success. This is the reverse of
                            // the rule in the list-addition methods.
                            ApiResult result = new ApiResult(!response.optBoolean("error"),
                                    response.optString("message"));
                            callback.onResult(result);
                        }
                    }
                });
                requestBuilder.addBodyParam("username", newUsername).send();
            }
        }
    }
}
