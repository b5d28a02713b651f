/*
 * Shows a paged, pull-to-refresh list of the newest episodes and opens a series screen when an
 * episode is tapped. One JsonRequest is created when the view is first built with an empty list,
 * and it is then reused: onRefresh points it at page 0 and loadMore at the next offset. The shared
 * callback appends each page, marks the end on an empty page, and on errors disables load-more for
 * a short delay. The loading, loadMoreEnabled, endReached, swipeRefresh and recyclerView state
 * comes from BaseRecyclerFragment.
 */
package app.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorteza.animex.android.R;
import com.dorteza.animex.android.activities.SearchActivity;
import com.dorteza.animex.android.episodes.list.neweplist.EpisodesActivity;

import java.util.ArrayList;

import adapters.EpisodeAdapter;

import app.network.JsonRequest;
import app.res.ApiConfig;
import app.theme.FavoriteManager;
import app.theme.PermissionUtils;
import app.theme.ToastHelper;
import app.ui.dialog.LoadingDialog;

import app.anime.AnimeItem;
import app.anime.EpisodeItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewestEpisodesFragment extends BaseRecyclerFragment {

    /**
     * Backing list handed to the adapter; it survives view rebuilds and is cleared only by
     * onRefresh.
     */
    private final ArrayList<EpisodeItem> episodes = new ArrayList<>();
    /**
     * Created in startLoading; onRefresh and loadMore use it with no null check, so startLoading
     * must have run first.
     */
    private JsonRequest request;
    private EpisodeAdapter adapter;

    private final JsonRequest.JsonCallback requestCallback = new JsonRequest.JsonCallback() {
        // Turns load-more back on only when more than one episode is shown; with zero or one, it
        // stays off until onRefresh.
        private void resetLoadMore() {
            loadMoreEnabled = episodes.size() > 1;
        }
        // Same rule as resetLoadMore, used after a transport failure.
        private void resetLoadMoreAfterError() {
            loadMoreEnabled = episodes.size() > 1;
        }

        @Override
        public void onApiError(JSONObject error, String message) {
            super.onApiError(error, message);
            Log.e("NewestEpisodesFragment", "apiError: " + message);
            //disable load more
            loadMoreEnabled = false;
            // Load-more stays off for 2000 ms, then resetLoadMore decides whether to turn it back
            // on; the Handler posts to the calling thread's looper.
            new Handler().postDelayed(this::resetLoadMore, 2000);
            finishLoading(true);
            //show error message
            if (message != null && getActivity() != null && isVisible()) {
                LoadingDialog.showLoading(getActivity(), LoadingDialog.WARNING_TYPE)
                        .setTitleText(message).show();
            }
        }

        @Override
        public void onFailure(Exception ex) {
            super.onFailure(ex);
            Log.e("NewestEpisodesFragment", "onFailed: " + ex.getMessage(), ex.getCause());
            //disable load more
            loadMoreEnabled = false;
            new Handler().postDelayed(this::resetLoadMoreAfterError, 2000);
            finishLoading(true);
            //show error message
            if (getActivity() != null && isVisible()) {
                //user already has items, so only a toast is shown instead of the dialog.
                String errorMessage;
                if (ex.getMessage() != null) {
                    errorMessage = ex.getMessage();
                } else {
                    errorMessage = getString(R.string.error_on_loading);
                }
                if (episodes.size() > 0) {
                    ToastHelper.error(getActivity(), errorMessage).show();
                    return;
                }
                LoadingDialog loadingDialog = (LoadingDialog) LoadingDialog.showLoading(getActivity(), LoadingDialog.WARNING_TYPE)
                        .setTitleText(errorMessage);
                loadingDialog
                        .setConfirmText(getString(R.string.retry))
                        .setConfirmClickListener((dialog) -> {
                            // The dismiss listener is removed first; otherwise dismissing for a
                            // retry would also finish the activity.
                            loadingDialog.setOnDismissListener(null);
                            dialog.dismissWithAnimation();
                            swipeRefresh.setRefreshing(true);
                            onRefresh();
                        })
                        .setCancelText(getString(R.string.exit))
                        .setCancelClickListener((dialog) -> {
                            dialog.dismissWithAnimation();
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        });
                // Dismissing the dialog by any other route closes the host activity.
                loadingDialog.setOnDismissListener((dialog) -> {
                    dialog.dismiss();
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                });
                loadingDialog.show();
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onSuccess(JSONObject result) {
            try {
                JSONArray jsonData = result.getJSONArray("data");
                // An empty data array means the last page was passed; endReached stops further
                // paging and nothing is appended.
                if (jsonData.length() < 1) {
                    //end of list
                    endReached = true;
                    finishLoading(false);
                    adapter.notifyDataSetChanged();
                    return;
                }
                // Each element becomes an EpisodeItem appended after the existing ones, so pages
                // accumulate in order.
                for (int i = 0; i < jsonData.length(); i++) {
                    JSONObject jsonObject = jsonData.getJSONObject(i);
                    episodes.add(new EpisodeItem(jsonObject));
                }
                finishLoading(false);
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("NewestEpisodesFragment", "Failed read server response!", e.getCause());
                if (getActivity() != null && isVisible()) {
                    ToastHelper.error(getActivity(), getString(R.string.error_happened)).show();
                }
                finishLoading(true);
            }
        }
    };

    @Override
    public void onRefresh() {
        loadMoreEnabled = true;
        request.cancel();
        loading = true;
        endReached = false;
        // The size is taken before clear because the removal notice needs the old count; for
        // example, 20 items give a removal of positions 0 through 19.
        int lastItemSize = episodes.size();
        episodes.clear();
        adapter.notifyItemRangeRemoved(0, lastItemSize);
        request.setBaseUrl(getPageUrl(0));
        request.setSkipCache(false)
                .send();
    }

    /**
     * Ends a load in the adapter's loading state and in the refresh spinner; withAnimation is true
     * only on the error paths.
     */
    private void finishLoading(boolean withAnimation) {
        loading = false;
        adapter.setLoading(false, withAnimation);
        if (swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * The page index is the last path segment; loadMore passes the adapter's current offset here.
     */
    private String getPageUrl(int page) {
        return ApiConfig.baseUrl + "/v4/episodes/newest-episodes/" + page;
    }

    private void startLoading() {
        // A rebuilt view shows the episodes kept from before; only an empty list is loaded.
        if (episodes.size() < 1) {
            swipeRefresh.setRefreshing(true);
            // The request object is built only here; later loads reuse it by changing its base
            // URL.
            request = JsonRequest.createSimple(getActivity(), getPageUrl(0), requestCallback)
                    .setUseCache(true)
                    .setSkipCache(true);
            request.send();
        }
    }

    @Override
    public void loadMore(int currentOffset) {
        loading = true;
        adapter.setLoading(true, true);
        request.setBaseUrl(getPageUrl(currentOffset))
                .setSkipCache(true)
                .send();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (request != null) {
            request.cancel();
        }
    }


    @Override
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> createAdapter() {
        adapter = new EpisodeAdapter(getActivity(), episodes, recyclerView) {
            @Override
            protected void openEpisode(EpisodeItem item) {
                super.openEpisode(item);
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), EpisodesActivity.class);
                    Bundle bundle = AnimeItem.toBundle(new AnimeItem()
                            .setPrimaryKey(item.getLink())
                            .setTitle(item.getAnimeTitle())
                            .setImageUrl(PermissionUtils.formatImageUrl(item.getPosterUrl()))
                            .setFavorite(FavoriteManager.getInstance(getActivity()).isFavorite(item.getLink()))
                    );
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        };
        return adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for the search menu created below to appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_icon, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.search_icon_searchItem) {
            startActivity(new Intent(getActivity(), SearchActivity.class));
            // Applies a fade to the transition into SearchActivity.
            requireActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.latest_episodes_added);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        //start load new list
        new Handler().post(this::startLoading);
        return rootView;
    }
}
