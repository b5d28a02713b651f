/*
 * Base activity for the paged list screens. onCreate inflates the subclass layout and, only when
 * that layout is R.layout.recycler_view, wires a grid RecyclerView, an adapter over getItems() and
 * a scroll listener, then calls setUp and loadInitialData in that order. Subclasses set the shared
 * loading and endReached flags from their request callbacks, and the scroll listener reads both
 * flags to decide when to call loadNextPage.
 */
package com.dorteza.animex.android.profile.myanimelist;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorteza.animex.android.R;

import app.theme.DeviceUtils;

import java.util.ArrayList;

import adapters.AnimeListAdapter;

import base.BaseActivity;

import app.anime.AnimeItem;

/**
 * Shared base for the list screens. loading true means a request is pending and blocks scroll
 * loading. endReached true stops loading for good.
 */
public abstract class Config extends BaseActivity {
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private AnimeListAdapter adapter;
    private boolean endReached = false;
    /**
     * Starts true, so no scroll can call loadNextPage before a subclass has finished its first
     * request.
     */
    private boolean loading = true;

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setEndReached(boolean endReached) {
        this.endReached = endReached;
    }

    public void setAdapterLoading(boolean loading) {
        // Only valid after onCreate has created the adapter.
        adapter.setLoadingState(loading, true);
    }

    public void setProgressVisible(boolean value) {
        if (getProgressBar() == null) {
            Log.e("MyAnimeListConfig", "The progress bar is null");
            return;
        }
        getProgressBar().setVisibility(value ? View.VISIBLE : View.GONE);
    }

    protected abstract void setUp();

    protected abstract int getLayoutId();

    protected abstract ArrayList<AnimeItem> getItems();

    protected abstract void loadNextPage(int currentPage);

    protected abstract void loadInitialData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        if (getLayoutId() == R.layout.recycler_view) {
            recyclerView = findViewById(R.id.recycler_view_recycler_view);
            progressBar = findViewById(R.id.recycler_view_progress_bar);

            // Pull-to-refresh is switched off; these screens load more only by scrolling.
            findViewById(R.id.recycler_view_swipe_refresh_layout).setEnabled(false);

            final GridLayoutManager layoutManager = DeviceUtils.createGridLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

            // loads the next page once the last item becomes visible
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    int totalItems = layoutManager.getItemCount();
                    int lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                    // Turns the last fully visible position into a count. With 20 items and index
                    // 19 fully visible this gives 20, which equals totalItems, so loadNextPage(20)
                    // runs. When nothing is fully visible the position is -1, and the sum 0
                    // matches only an empty list.
                    lastVisibleItemPosition += 1;
                    if (!loading && !endReached && totalItems == lastVisibleItemPosition){
                        loadNextPage(totalItems);
                    }
                }
            });

            adapter = new AnimeListAdapter(this, recyclerView, getItems()) {
            };
            recyclerView.setAdapter(adapter);
            // setUp must run before loadInitialData because subclasses prepare their request data
            // there; the adapter is already attached, so the first callbacks can notify it.
            setUp();
            loadInitialData();
        } else
            Log.e("MyAnimeListConfig", "Error!! The layout is not correct");
    }

    public AnimeListAdapter getAdapter() {
        return adapter;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public boolean isLoading() {
        return loading;
    }
}
