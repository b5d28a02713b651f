/*
 * Lists anime related to the one passed in the intent, grouped by type under header rows. Each
 * item the API client delivers is added to groupedItems under its type. The flat items list that
 * the adapter shows is then rebuilt from the groups, and the adapter is told to redraw. The
 * progress bar hides on the first item, on completion or on error.
 */
package com.dorteza.animex.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import adapters.TypedAnimeAdapter;

import app.anime.api.AnimeApiClient;

import base.BaseActivity;

import com.dorteza.animex.android.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import app.listeners.AnimeListListener;

import app.anime.AnimeItem;

import app.theme.AppUtils;
import app.theme.ToastHelper;

public class RelatedActivity extends BaseActivity
{

    private TypedAnimeAdapter adapter;
    private String contentId;
    private RecyclerView recyclerView;
    /**
     * TreeMap keeps the types in sorted key order, which becomes the order of the sections.
     */
    private Map<String, ArrayList<AnimeItem>> groupedItems = new TreeMap<String, ArrayList<AnimeItem>>();
    /**
     * The same list object is handed to the adapter, so it is refilled in place rather than
     * replaced.
     */
    private ArrayList<AnimeItem> items = new ArrayList<>();
    private ProgressBar progressBar;

    /**
     * Example: {"Movie": [a], "TV": [b, c]} becomes [Movie header, a, TV header, b, c], with
     * header titles from AppUtils.localizeType.
     */
    private void rebuildItems(final Map<String, ArrayList<AnimeItem>> groupedItems)
    {

        items.clear();

        for (Map.Entry<String, ArrayList<AnimeItem>> entry : groupedItems.entrySet())
        {
            AnimeItem header = new AnimeItem();
            header.setViewType(101);
            header.setTitle(AppUtils.localizeType(getApplicationContext(), entry.getKey(), true));

            items.add(header);
            items.addAll(entry.getValue());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recycler_view);
        setTitle(getString(R.string.related));

        recyclerView = findViewById(R.id.recycler_view_recycler_view);
        progressBar = findViewById(R.id.recycler_view_progress_bar);
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.recycler_view_swipe_refresh_layout);

        progressBar.setVisibility(View.VISIBLE);

        try
        {
            // A missing or unreadable item in the intent ends the screen with an error toast
            // before any request is made.
            contentId = AnimeItem.fromIntent(getIntent()).getPrimaryKey();

        } catch (Exception e)
        {
            e.printStackTrace();
            ToastHelper.makeErrorToast(this, getString(R.string.error_happened)).show();
            finish();

            return;
        }

        // Swipe-to-refresh is turned off, so the list loads only once.
        swipeRefreshLayout.setEnabled(false);

        adapter = new TypedAnimeAdapter(this, items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        new AnimeApiClient(this).fetchRelatedAnime(contentId, new AnimeListListener()
        {
            @Override
            public void onError(String errorMessage)
            {
                ToastHelper.makeErrorToast(getApplication(), errorMessage == null ? getString(R.string.error_happened) : errorMessage).show();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onComplete()
            {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onErrorCode(int errorCode)
            {
                progressBar.setVisibility(View.GONE);

                // Code 101 gets the failed-reading message; every other code gets the generic one.
                ToastHelper.makeErrorToast(getApplication(), errorCode == 101 ? getString(R.string.failed_in_reading_data) : getString(R.string.error_happened)).show();

            }

            @Override
            public void onItemLoaded(AnimeItem item)
            {

                try
                {
                    ArrayList<AnimeItem> list = new ArrayList<>();

                    // The first item of a type starts a new list, and later ones are appended. A
                    // null type makes TreeMap.get throw, and the catch below drops that item.
                    if (groupedItems.get(item.getType()) == null)
                    {
                        list.add(item);
                        groupedItems.put(item.getType(), list);

                    } else
                    {
                        groupedItems.get(item.getType()).add(item);
                    }

                    // The whole flat list is rebuilt and redrawn on every item.
                    rebuildItems(groupedItems);
                    adapter.notifyDataSetChanged();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
