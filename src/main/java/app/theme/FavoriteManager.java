/*
 * Routes favorite changes to the server when the user is logged in and to the local SQLite store
 * otherwise, and keeps notification topic subscriptions in step. A single process-wide instance
 * holds the first context passed in and creates its API client and database helper lazily on first
 * need. isFavorite always reads the local store, whatever the login state.
 */
package app.theme;

import android.content.Context;
import android.util.Log;

import app.anime.api.AnimeApiClient;
import app.anime.api.FcmTopicManager;
import app.anime.api.UserSession;
import app.anime.AnimeItem;

public class FavoriteManager {

    private final Context context;
    private static FavoriteManager instance;
    private final UserSession userSession;
    private FavoriteDatabase favoriteDatabase;
    private AnimeApiClient remoteFavorites;

    private FavoriteManager(Context context) {
        this.context = context;
        this.userSession = UserSession.getInstance(context);
    }

    /**
     * Later calls ignore their context argument and return the instance built with the first one.
     */
    public static FavoriteManager getInstance(Context context) {
        if (instance == null) {
            instance = new FavoriteManager(context);
        }
        return instance;
    }

    public void addFavorite(AnimeItem data) {
        if (userSession.isLoggedIn()) {
            if (remoteFavorites == null) {
                remoteFavorites = new AnimeApiClient(context);
            }
            remoteFavorites.addFavorite(userSession.getUid(), data.getPrimaryKey());

        } else {
            if (favoriteDatabase == null) {
                favoriteDatabase = new FavoriteDatabase(context);
                Log.i("FavoriteHelper", "Create new SQLite database instance");
            }
            favoriteDatabase.addFavorite(data.getPrimaryKey(), data.getTitle());
        }

        // The topic is derived from the title, so subscribing on add and unsubscribing on remove
        // only pair up when the title is the same both times. This step runs only for subscribed
        // items on devices with Play services.
        if (data.isSubscribed() && DeviceUtils.hasPlayServices(context)) {
            String fcmTopic = FcmTopicManager.toTopicName(data.getTitle());
            FcmTopicManager.getInstance(context).subscribeToTopic(fcmTopic);
        }
    }

    public void removeFavorite(AnimeItem data) {
        if (userSession.isLoggedIn()) {
            if (remoteFavorites == null) {
                remoteFavorites = new AnimeApiClient(context);
            }
            remoteFavorites.removeFavorite(userSession.getUid(), data.getPrimaryKey());
        } else {
            if (favoriteDatabase == null) {
                favoriteDatabase = new FavoriteDatabase(context);
                Log.i("FavoriteHelper", "Create new SQLite database instance");
            }
            favoriteDatabase.removeFavorite(data.getPrimaryKey());
        }

        if (data.isSubscribed() && DeviceUtils.hasPlayServices(context)) {
            String fcmTopic = FcmTopicManager.toTopicName(data.getTitle());
            FcmTopicManager.getInstance(context).unsubscribeFromTopic(fcmTopic);
        }
    }

    public boolean isFavorite(String key) {
        if (favoriteDatabase == null) {
            favoriteDatabase = new FavoriteDatabase(context);
            Log.i("FavoriteHelper", "Create new SQLite database instance");
        }

        return favoriteDatabase.isFavorite(key);

    }
}
