package app.listeners;

import java.util.ArrayList;

import app.anime.FilterItem;

/** Receives the genres or studios to filter by. */
public interface GenreFilterView {
    /**
     * Called with the whole list at once.
     */
    void onSuccess(ArrayList<FilterItem> items);

    void onFailed(String message);
}
