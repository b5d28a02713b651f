/*
 * Shows a paged two-column grid of news items loaded as JSON from the news-list endpoint, and
 * opens a tapped item in ViewNewsActivity with a fade. One JsonRequest, built in onCreateView, is
 * reused: onRefresh clears the list and resends it from offset 0, and loadMore resends it from the
 * current item count. Every response goes to loadCallback, which appends parsed items to
 * newsItems, updates the base class's loading, endReached and loadMoreEnabled flags, and notifies
 * the adapter. On an error it shows a toast if items are already shown, or a retry dialog when the
 * list is empty.
 */
package app.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorteza.animex.android.R;
import com.dorteza.animex.android.activities.ViewNewsActivity;

import java.util.ArrayList;

import adapters.NewsAdapter;
import app.network.JsonRequest;
import app.res.ApiConfig;
import app.theme.ToastHelper;
import app.ui.dialog.LoadingDialog;
import cn.pedant.SweetAlert.SweetAlertDialog;
import app.anime.NewsItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsListFragment extends BaseRecyclerFragment {

    /**
     * The adapter is handed this list by reference, so appending here and calling
     * notifyDataSetChanged is how new pages appear.
     */
    private final ArrayList<NewsItem> newsItems = new ArrayList<>();
    /**
     * Stays null until onCreateView builds it. onRefresh and loadMore use it without a null check.
     */
    private JsonRequest loader;
    /**
     * Assigned by createAdapter during the base onCreateView; the callback and onRefresh notify
     * whatever instance it holds.
     */
    private NewsAdapter adapter;

    private final JsonRequest.JsonCallback loadCallback =
            new JsonRequest.JsonCallback() {

                // Clears the dismiss listener set below before dismissing, then shows the refresh
                // spinner and reloads from offset 0 through onRefresh.
                private void retryLoad(LoadingDialog loadingDialog, SweetAlertDialog dialog) {
                    loadingDialog.setOnDismissListener(null);
                    dialog.dismissWithAnimation();
                    swipeRefresh.setRefreshing(true);
                    NewsListFragment.this.onRefresh();
                }

                // Load-more comes back only when more than one item is shown, so a list with 0 or
                // 1 items keeps it off.
                private void updateLoadMoreEnabled() {
                    loadMoreEnabled = newsItems.size() > 1;
                }

                @Override
                public void onErrorMessage(String errorMessage) {
                    Log.e("AnimeNewsListFragment", "onFailed: " + errorMessage);
                    // Load-more is paused for 2000 ms so that, with loading cleared just below,
                    // the scroll listener does not immediately request the failed page again.
                    loadMoreEnabled = false;
                    new Handler().postDelayed(this::updateLoadMoreEnabled, 2000);
                    loading = false;
                    if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
                    if (getActivity() != null) {
                        if (errorMessage == null) {
                            errorMessage = getString(R.string.error_on_loading);
                        }
                        // With items already on screen a toast is shown; an empty list instead
                        // gets a warning dialog with retry and close buttons.
                        if (newsItems.size() > 0) {
                            ToastHelper.makeToast(getActivity(), errorMessage).show();
                        } else {
                            final LoadingDialog loadingDialog =
                                    (LoadingDialog) LoadingDialog.showLoading(getActivity(), LoadingDialog.WARNING_TYPE).setTitleText(errorMessage);
                            loadingDialog
                                    .setConfirmText(getString(R.string.retry))
                                    .setConfirmClickListener(dialog -> retryLoad(loadingDialog, dialog))
                                    .setCancelText(getString(R.string.close))
                                    .setCancelClickListener(SweetAlertDialog::dismissWithAnimation);
                            loadingDialog.setOnDismissListener(DialogInterface::dismiss);
                            loadingDialog.show();
                        }
                    }
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        // Expects a top-level "data" array whose objects carry id, imageUrl and
                        // title. A missing key throws, but the items parsed before it stay in the
                        // list.
                        JSONArray newsArray = jsonObject.getJSONArray("data");
                        // An empty page marks the end, so the scroll listener stops asking, and it
                        // returns without notifying since nothing changed.
                        if (newsArray.length() < 1) {
                            endReached = true;
                            loading = false;
                            if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
                            return;
                        }
                        for (int i = 0; i < newsArray.length(); i++) {
                            JSONObject newsJson = newsArray.getJSONObject(i);
                            NewsItem newsItem = new NewsItem();
                            newsItem.setId(newsJson.getInt("id"));
                            newsItem.setImageUrl(newsJson.getString("imageUrl"));
                            newsItem.setTitle(newsJson.getString("title"));
                            newsItems.add(newsItem);
                        }
                    } catch (JSONException ex) {
                        // A parse failure shows a warning dialog with a fixed error code, and then
                        // falls through to the shared cleanup below.
                        ex.printStackTrace();
                        Log.e("AnimeNewsListFragment", "Failed read server response!", ex.getCause());
                        if (getActivity() != null) {
                            LoadingDialog.showLoading(getActivity(), LoadingDialog.WARNING_TYPE)
                                    .setTitleText(getString(R.string.error_happened) + ", 601")
                                    
                                    .show();
                        }
                    }
                    // This point is reached after a full page or a parse error, so on both paths
                    // the spinner stops and loading is cleared.
                    loading = false;
                    if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
                    adapter.notifyDataSetChanged();
                }
            };

    /**
     * The old request is cancelled first, then the paging flags are reset and the grid is emptied
     * before the offset-0 request goes out.
     */
    @Override
    public void onRefresh() {
        loadMoreEnabled = true;
        loader.cancel();
        loading = true;
        endReached = false;
        newsItems.clear();
        adapter.notifyDataSetChanged();
        // Unlike the first load and loadMore, a refresh sends with setSkipCache(false).
        loader
                .setBaseUrl(ApiConfig.baseUrl + "/v4/news-list")
                .addQueryParam("start_from", 0)
                .setSkipCache(false)
                .send();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The super call must come first because it creates swipeRefresh and rootView, which are
        // used below. A rebuilt view shows the news kept from before; only an empty list is loaded.
        if (newsItems.size() > 0) return rootView;
        // Shows the spinner for the first load; the callback stops it when a response or an error
        // arrives.
        swipeRefresh.setRefreshing(true);
        // The loader is built once and reused; onRefresh and loadMore change its query and send it
        // again.
        loader =
                JsonRequest.createSimple(getActivity(), ApiConfig.baseUrl + "/v4/news-list", loadCallback)
                        .addQueryParam("start_from", 0)
                        .setUseCache(true)
                        .setSkipCache(true);
        loader.send();
        return rootView;
    }

    /**
     * The null check covers a fragment whose onCreateView never built the loader.
     */
    @Override
    public void onDestroy() {
        if (loader != null) loader.cancel();
        super.onDestroy();
    }

    @Override
    protected String getTitle() {
        return getString(R.string.anime_news);
    }

    /**
     * A positive count means the base class always uses a two-column grid here, never the flexbox
     * or linear manager.
     */
    @Override
    protected int getColumnCount() {
        return 2;
    }

    /**
     * The base scroll listener calls this with the current item count; for example, 20 items shown
     * sends start_from=20. Loading is set first so further scrolling waits for this page.
     */
    @Override
    public void loadMore(int startFrom) {
        loading = true;
        loader.setBaseUrl(ApiConfig.baseUrl + "/v4/news-list").addQueryParam("start_from", startFrom).setSkipCache(true).send();
    }

    /**
     * Each call builds a new NewsAdapter over the same list and stores it in adapter before
     * returning it.
     */
    @Override
    protected NewsAdapter createAdapter() {
        adapter =
                new NewsAdapter(newsItems) {
                    // Passes the title and id under TITLE and ID, and opens the activity with the
                    // base class's fade transition.
                    @Override
                    protected void openNews(NewsItem newsItem) {
                        Intent intent = new Intent(getActivity(), ViewNewsActivity.class);
                        intent.putExtra("TITLE", newsItem.getTitle());
                        intent.putExtra("ID", newsItem.getId());
                        openWithFade(intent);
                    }
                };
        return adapter;
    }
}
