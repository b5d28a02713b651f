/*
 * Shows the anime from the locally stored view history in a recycler list, fetched in one request
 * with no paging. buildUrl reads the history keys, reverses their order and encodes them into a
 * /v3/animes query. onResume sends the first request once with caching enabled, and onRefresh
 * clears the list and resends. requestCallback appends the returned items, stops the swipe spinner
 * and, on failure, offers a retry dialog that runs onRefresh.
 */
package app.ui.animelist;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.dorteza.animex.android.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapters.DefaultAnimeAdapter;
import app.anime.api.UserSession;
import app.network.JsonRequest;
import app.res.ApiConfig;
import app.theme.HistoryStorage;
import app.theme.ToastHelper;
import app.ui.dialog.LoadingDialog;
import app.ui.fragments.BaseRecyclerFragment;
import cn.pedant.SweetAlert.SweetAlertDialog;
import app.anime.AnimeItem;

public class RecentlyViewedFragment extends BaseRecyclerFragment
{
    private final ArrayList<AnimeItem> items = new ArrayList<>();
    /**
     * Set on the first onResume so the initial load runs only once per fragment instance.
     */
    private boolean loaded = false;
    private JsonRequest task;
    private HistoryStorage historyStorage;
    /**
     * Read in onViewCreated and passed to every AnimeItem built from a response.
     */
    private boolean loggedIn;
    private DefaultAnimeAdapter adapter;

    private String buildUrl()
    {
        // Fetched on the first call and reused after that.
        if (historyStorage == null)
            historyStorage = HistoryStorage.getInstance(getActivity());

        final ArrayList<String> history = historyStorage.getKeys();
        // No history gives null, and callers then stop the spinner instead of sending a request.
        if (history.size() < 1)
            return null;
        // Keys go into the request in the reverse of the order getKeys returns them.
        Collections.reverse(history);

        try {
            // The comma-separated list is URL-encoded as one value, so keys a and b become
            // "a%2Cb"; any encoding exception yields null.
            return ApiConfig.baseUrl + "/v3/animes?keys=" +
                    URLEncoder.encode(
                            history.toString()
                                    .replace(" ", "")
                                    .replace("[", "")
                                    .replace("]", ""),
                            "UTF-8"
                    );
        } catch (Exception exp) {
            return null;
        }
    }

    private final JsonRequest.JsonCallback requestCallback = new JsonRequest.JsonCallback() {
        @Override
        public void onApiError(final JSONObject errorObj, final String message)
        {
            super.onApiError(errorObj, message);
            Log.e("RecentlyViewedFragment", "apiError: " + message);

            // An API error only stops the spinner and, when there is a message, shows a warning;
            // the list is left as it was.
            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);

            if (message != null && getActivity() != null)
                LoadingDialog.showLoading(getActivity(), LoadingDialog.WARNING_TYPE)
                        .setTitleText(message)
                        
                        .show();
        }

        @Override
        public void onFailure(final Exception exp)
        {
            super.onFailure(exp);
            Log.e("RecentlyViewedFragment", "onFailed: " + exp.getMessage(), exp.getCause());

            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);

            // A failure always shows the retry dialog, even when items are already listed.
            if (getActivity() != null) {
                final String errorMessage;
                if (exp.getMessage() != null)
                    errorMessage = exp.getMessage();
                else
                    errorMessage = getString(R.string.error_on_loading);

                // lets the user retry the current action from the dialog.
                final LoadingDialog indicator = (LoadingDialog) LoadingDialog
                        .showLoading(getActivity(), LoadingDialog.WARNING_TYPE).setTitleText(errorMessage);

                // create dialog buttons
                indicator.setConfirmText(getString(R.string.retry))
                        .setConfirmClickListener((dialog) -> retryLoad(indicator, dialog))
                        .setCancelText(getString(R.string.close))
                        .setCancelClickListener(SweetAlertDialog::dismiss);

                // show
                indicator.show();
            }
        }

        private void retryLoad(final LoadingDialog indicator, SweetAlertDialog dialog)
        {
            // Clearing the dismiss listener before dismissing keeps dismiss handling from running
            // when the dialog closes for the retry.
            indicator.setOnDismissListener(null);
            dialog.dismiss();
            swipeRefresh.setRefreshing(true);
            onRefresh();
        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onSuccess(final JSONObject response)
        {
            try {
                final JSONArray array = response.getJSONArray("data");
                // An empty result leaves the list empty and only stops the spinner.
                if (array.length() < 1) {
                    if (swipeRefresh.isRefreshing())
                        swipeRefresh.setRefreshing(false);
                    return;
                }

                // Items are appended to a list that onRefresh has just cleared or that is still
                // empty on the first load.
                for (int pos = 0; pos < array.length(); pos++)
                    items.add(new AnimeItem(array.getJSONObject(pos), loggedIn, getActivity()));
                if (swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);
                adapter.notifyDataSetChanged();
            } catch (JSONException exp) {
                exp.printStackTrace();
                Log.e("RecentlyViewedFragment", "Failed read server response!", exp.getCause());
                if (getActivity() != null)
                    ToastHelper.makeText(getActivity(), getString(R.string.failed_in_reading_data)).show();
                if (swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);
            }
        }
    };

    public RecentlyViewedFragment()
    {
    }

    @Override
    public void onRefresh()
    {
        // A refresh before onResume created the request (no history then) creates it below.
        if (task != null) task.cancel();
        items.clear();
        adapter.notifyDataSetChanged();

        String targetUrl = buildUrl();
        if (targetUrl == null) {
            swipeRefresh.setRefreshing(false);
            return;
        }

        if (task == null) task = JsonRequest.createSimple(getActivity(), targetUrl, requestCallback);
        task.setBaseUrl(targetUrl);
        // Refreshes send with skipCache off, while the first load in onResume sends with both
        // useCache and skipCache on.
        task.setSkipCache(false);
        task.send();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (task != null)
            task.cancel();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Only the first resume loads; later resumes keep the current list.
        if (!loaded) {
            loaded = true;
            swipeRefresh.setRefreshing(true);

            String targetUrl = buildUrl();
            // Requests only when history exists and the list is still empty; otherwise the spinner
            // started above is stopped again.
            if (targetUrl != null && items.size() < 1) {
                task = JsonRequest.createSimple(getActivity(), targetUrl, requestCallback);
                task.setUseCache(true);
                task.setSkipCache(true);
                task.send();
            } else
                swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        loggedIn = UserSession.getInstance(requireActivity()).isLoggedIn();
        // The whole history is fetched at once, so load-more is turned off.
        loadMoreEnabled = false;
    }

    @Override
    protected String getTitle()
    {
        return null;
    }

    @Override
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> createAdapter()
    {
        adapter = new DefaultAnimeAdapter(getActivity(), items);
        return adapter;
    }
}
