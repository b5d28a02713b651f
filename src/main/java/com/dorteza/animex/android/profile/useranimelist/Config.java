/*
 * Base for paged user anime lists. onCreate inflates the subclass layout, sets up a grid
 * RecyclerView with an AnimeListAdapter over the subclass's item list, then calls initViews and
 * loadFirstPage in that order. A scroll listener requests more through loadNextPage when the last
 * item is visible. It is guarded by two flags that subclasses flip from their network callbacks:
 * isLoading blocks overlapping requests, and isAllLoaded stops paging for good.
 */
package com.dorteza.animex.android.profile.useranimelist;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorteza.animex.android.R;

import java.util.ArrayList;

import adapters.AnimeListAdapter;

import app.theme.DeviceUtils;

import base.BaseActivity;

import app.anime.AnimeItem;

public abstract class Config extends BaseActivity {

    private AnimeListAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;

    /**
     * Starts true so the scroll listener cannot request a page before loadFirstPage's data
     * arrives.
     */
    private boolean isLoading = true;
    private boolean isAllLoaded = false;

    protected abstract int getLayoutResId();

    protected abstract ArrayList<AnimeItem> getItems();

    protected abstract void initViews();

    protected abstract void loadNextPage(int page);

    protected abstract void loadFirstPage();

    public AnimeListAdapter getAdapter() {
        return adapter;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public void setAllLoaded(boolean allLoaded) {
        isAllLoaded = allLoaded;
    }

    /**
     * Requires the adapter from onCreate; the second argument is always true here.
     */
    public void setAdapterLoading(boolean loading) {
        this.adapter.setLoadingState(loading, true);
    }

    public void setProgressVisible(boolean visible) {
        if (getProgressBar() == null) {
            Log.e("MyAnimeListConfig", "The progress bar is null");
            return;
        }

        getProgressBar().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        // Layouts other than R.layout.recycler_view stop setup here, leaving the views and adapter
        // unset and never calling initViews or loadFirstPage.
        if (getLayoutResId() != R.layout.recycler_view) {
            Log.e("MyAnimeListConfig", "Error!! The layout is not correct");
            return;
        }

        // Init views
        recyclerView = findViewById(R.id.recycler_view_recycler_view);
        progressBar = findViewById(R.id.recycler_view_progress_bar);
        // The swipe-refresh layout is disabled, so the list only grows through scrolling.
        findViewById(R.id.recycler_view_swipe_refresh_layout).setEnabled(false);

        final GridLayoutManager layoutManager = DeviceUtils.createGridLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                final int totalItemCount = layoutManager.getItemCount();
                final int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                // Load next page
                if (!isLoading && !isAllLoaded) {
                    // Fires when the last visible position is the final item. For example, 20
                    // items with position 19 visible calls loadNextPage(20), so the page argument
                    // is the item count.
                    if (totalItemCount == lastVisiblePosition + 1) {
                        loadNextPage(totalItemCount);
                    }
                }
            }
        });

        // getItems is read once, so subclasses must keep adding to the same list instance.
        adapter = new AnimeListAdapter(this, recyclerView, getItems()) {};
        recyclerView.setAdapter(adapter);

        initViews();
        loadFirstPage();
    }
}
