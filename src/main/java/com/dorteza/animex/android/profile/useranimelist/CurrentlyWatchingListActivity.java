/*
 * Shows a user's currently-watching anime list, with the uid from the intent and AnimeApiClient
 * list code 111. It is driven by Config: initViews prepares the client, and loadFirstPage and
 * scroll-triggered loadNextPage fetch pages. Each item is flagged as watching and appended to the
 * adapter's list. The callback resets the loading flags so the next scroll can page, and
 * onFinished ends paging.
 */
package com.dorteza.animex.android.profile.useranimelist;

import android.annotation.SuppressLint;

import com.dorteza.animex.android.R;

import java.util.ArrayList;

import app.anime.api.AnimeApiClient;
import app.theme.ToastHelper;

import app.listeners.AnimeListListener;

import app.anime.AnimeItem;

public class CurrentlyWatchingListActivity extends Config {

    /**
     * Null without a "uid" extra, which makes loadFirstPage stop with a toast.
     */
    private String uid;
    private AnimeApiClient apiClient;

    private ArrayList<AnimeItem> items = new ArrayList<>();

    @Override
    protected ArrayList<AnimeItem> getItems() {
        return items;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.recycler_view;
    }

    @Override
    protected void loadFirstPage() {
        // Returning leaves isLoading true, so no page is ever requested by scrolling.
        if (uid == null) {
            ToastHelper.makeToast(this, getString(R.string.error_happened)).show();
            setProgressVisible(false);
            return;
        }

        setProgressVisible(true);
        setLoading(true);

        // Registered before the first fetch and reused for every following page.
        apiClient.setCallback(callback);
        apiClient.fetchUserAnimeList(111, uid);
    }

    @Override
    protected void loadNextPage(int page) {
        setLoading(true);
        setAdapterLoading(true);

        // The page value is Config's current item count.
        apiClient.setPage(page);
        apiClient.fetchUserAnimeList(111, uid);
    }

    @Override
    protected void initViews() {
        // Runs before loadFirstPage in Config.onCreate, so the client and uid exist when fetching
        // begins.
        apiClient = new AnimeApiClient(this);

        uid = getIntent().getStringExtra("uid");

        // init the view
        this.setTitle(getString(R.string.currently_watching));
    }


    private final AnimeListListener.AnimeListCallback callback = new AnimeListListener.AnimeListCallback() {
        @Override
        public void onError(String error) {
            if (error == null) {
                error = getString(R.string.error_on_loading);
            }

            ToastHelper.makeToast(getApplicationContext(), error).show();
            setProgressVisible(false);
            setLoading(false);
            setAdapterLoading(false);
        }

        @Override
        public void onFinished() {
            setProgressVisible(false);
            setLoading(false);
            setAllLoaded(true);
            setAdapterLoading(false);
        }

        @Override
        public void onErrorCode(int type) {
            // Codes other than 101 are ignored, and the loading flags stay unchanged.
            if (type == 101) {
                ToastHelper.makeToast(getApplicationContext(), getString(R.string.failed_in_reading_data)).show();
            }
        }

        @Override
        public void onCount(int code) {
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onItemLoaded(AnimeItem animeItem) {
            // Handle the anime item
            if (isLoading()) {
                setProgressVisible(false);
                setAdapterLoading(false);
            }

            animeItem.setWatching(true);
            items.add(animeItem);
            getAdapter().notifyDataSetChanged();
            setLoading(false);
        }
    };
}
