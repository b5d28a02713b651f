/*
 * Shows the "uid" user's on-hold anime as a paged grid built on Config. setUp creates the client
 * and reads the id before loadInitialData registers listCallback and fetches list code 112.
 * Further pages come from loadNextPage when Config's scroll listener sees the last item.
 * listCallback feeds the items into animeList and the adapter, and sets the flags that allow or
 * stop further loading.
 */
package com.dorteza.animex.android.profile.myanimelist;

import com.dorteza.animex.android.R;

import app.theme.ToastHelper;

import java.util.ArrayList;

import app.anime.api.AnimeApiClient;

import app.listeners.AnimeListListener;

import app.anime.AnimeItem;

public class OnHoldListActivity extends Config {
    /**
     * Initialized at declaration so Config.onCreate can hand it to the adapter; the callbacks
     * append to it.
     */
    private ArrayList<AnimeItem> animeList = new ArrayList<>();
    private AnimeApiClient loader;
    private String userId;

    /**
     * Callbacks drive the flags in Config. loading stays true while a request is pending, which
     * blocks scroll loading until the first item arrives.
     */
    private AnimeListListener.AnimeListCallback listCallback = new AnimeListListener.AnimeListCallback() {
        @Override
        public void onFinished() {
            setProgressVisible(false);
            setLoading(false);
            // After this the scroll listener never calls loadNextPage again.
            setEndReached(true);
            setAdapterLoading(false);
        }

        @Override
        public void onError(String error) {
            ToastHelper.make(
                    getApplicationContext(),
                    error == null ? getString(R.string.error_on_loading) : error
            ).show();
            setProgressVisible(false);
            // endReached is not set, so scrolling to the end can try the request again.
            setLoading(false);
            setAdapterLoading(false);
        }

        @Override
        public void onItemLoaded(AnimeItem anime) {
            // Only the first item of a response finds loading true, so the indicators are hidden
            // once per request.
            if (isLoading()) {
                setProgressVisible(false);
                setAdapterLoading(false);
            }
            animeList.add(anime);
            getAdapter().notifyDataSetChanged();
            setLoading(false);
        }

        @Override
        public void onErrorCode(int code) {
            // Other codes are ignored without changing any flag.
            if (code == 101) {
                ToastHelper.make(
                        getApplicationContext(),
                        getString(R.string.failed_in_reading_data)
                ).show();
            }
        }

        @Override
        public void onCount(int value) { }
    };

    @Override
    protected void setUp() {
        loader = new AnimeApiClient(this);
        userId = getIntent().getStringExtra("uid");
        setTitle(getString(R.string.on_hold));
    }

    @Override
    protected ArrayList<AnimeItem> getItems() {
        return animeList;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.recycler_view;
    }

    @Override
    protected void loadInitialData() {
        // With no "uid" nothing is requested. loading keeps its initial true, so scrolling never
        // triggers loadNextPage either.
        if (userId == null) {
            ToastHelper.make(this, getString(R.string.error_happened)).show();
            setProgressVisible(false);
            return;
        }

        setProgressVisible(true);
        setLoading(true);
        loader.setCallback(listCallback);
        loader.fetchUserAnimeList(112, userId);
    }

    @Override
    protected void loadNextPage(int currentPage) {
        setLoading(true);
        setAdapterLoading(true);
        // Relies on the callback already registered in loadInitialData; the page is the item count
        // from Config's scroll listener.
        loader.setPage(currentPage);
        loader.fetchUserAnimeList(112, userId);
    }
}
