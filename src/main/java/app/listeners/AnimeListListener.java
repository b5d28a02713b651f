package app.listeners;

import java.util.ArrayList;
import java.util.HashMap;

import app.anime.AnimeItem;

/** Receives a list of anime read from the server one item at a time. */
public interface AnimeListListener {
    void onError(String errorMessage);

    void onComplete();

    void onErrorCode(int errorCode);

    void onItemLoaded(AnimeItem item);

    /** A paged list: the count first, then the items, then onFinished when the page is empty. */
    interface AnimeListCallback {
        /**
         * One of the paged-list outcomes, alongside onFinished and onErrorCode.
         */
        void onError(String error);

        void onFinished();

        void onErrorCode(int code);

        void onCount(int count);

        void onItemLoaded(AnimeItem animeItem);
    }

    /** The week's schedule: day number to the anime airing that day. */
    interface ScheduleCallback {
        /**
         * Keys are day numbers. A day with no anime may be absent.
         */
        void onSuccess(HashMap<Integer, ArrayList<AnimeItem>> schedule);

        void onError(String message);
    }
}
