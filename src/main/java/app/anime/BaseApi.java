/*
 * Shared base for list-loading API classes. setPage stores the position that subclasses read back
 * through getStartFrom, setCallback stores the callback that getListener returns, and setListType
 * records the list kind.
 */
package app.anime;

import android.content.Context;

import app.listeners.AnimeListListener;

/**
 * Starts at position 0, list type 0 and an empty label. Subclasses use context, the status
 * callback and store.
 */
public class BaseApi {
    private String label;
    private int position;
    private int listType;
    protected Context context;
    protected AnimeListListener.AnimeListCallback listener;
    protected AnimeListListener store;

    public BaseApi() {
        this.position = 0;
        this.label = "";
        this.listType = 0;
    }

    public AnimeListListener.AnimeListCallback getListener() {
        return listener;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    /**
     * Returns the setPage value unchanged, e.g. setPage(20) gives 20; nothing converts a page
     * number to an offset.
     */
    protected int getStartFrom() {
        return this.position;
    }

    public void setCallback(AnimeListListener.AnimeListCallback listener) {
        this.listener = listener;
    }

    public void setPage(int position) {
        this.position = position;
    }
}
