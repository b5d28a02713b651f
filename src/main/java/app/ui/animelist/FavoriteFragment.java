/*
 * Shows a paged list of favorite anime in a recycler list. The list comes from the server for a
 * user id, or from keys kept in the local FavoriteDatabase when there is no id and no session.
 * buildUrl turns the current uid, session and offset into a request URL. loadData, onRefresh and
 * loadMore send that URL through one shared JsonRequest. requestCallback appends each returned
 * page to items and resets the loading, endReached and swipe-refresh state kept by the base class,
 * while a session listener held from onCreate to onDestroy clears the list and reloads from offset
 * 0 whenever the account changes.
 */
package app.ui.animelist;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.dorteza.animex.android.R;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapters.AnimeListAdapter;
import app.auth.session.SessionListener;
import app.auth.session.SessionManager;
import app.network.JsonRequest;
import app.res.ApiConfig;
import app.theme.FavoriteDatabase;
import app.theme.ToastHelper;
import app.ui.dialog.LoadingDialog;
import app.ui.fragments.BaseRecyclerFragment;
import cn.pedant.SweetAlert.SweetAlertDialog;
import app.anime.AnimeItem;

public class FavoriteFragment extends BaseRecyclerFragment
{
    private static final String TAG = FavoriteFragment.class.getSimpleName();
    /**
     * Backing list shared with the adapter built in createAdapter; callbacks append to it and
     * refreshes clear it, each followed by an adapter notification.
     */
    private final ArrayList<AnimeItem> items = new ArrayList<>();

    /**
     * Index of the first item of the next page; reset to 0 by refresh() and on a session change,
     * and set by loadMore().
     */
    private int offset = 0;
    /**
     * One request reused across pages: onRefresh and loadMore swap its base URL and resend it.
     */
    private JsonRequest task;
    private AnimeListAdapter adapter;
    /**
     * Null unless a non-empty uid argument was passed; null means the signed-in user's favorites
     * or the local ones.
     */
    private String uid;
    /**
     * Sent as the ownlist query parameter when the request is created.
     */
    private boolean ownList;

    public static FavoriteFragment newInstance()
    {
        return new FavoriteFragment();
    }

    /** The favorites of the user with this uid. */
    public static FavoriteFragment newInstance(String uid)
    {
        FavoriteFragment fragment = new FavoriteFragment();
        Bundle args = new Bundle();
        args.putString("uid", uid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null when nothing can be loaded. Remote example: uid "42" at offset 20 gives
     * .../v4/favorite/42?start_from=20. Local example: stored keys a to e at offset 0 take up to
     * 20 keys, and "[a, b, c, d, e]" becomes "a,b,c,d,e".
     */
    private String buildUrl()
    {
        String id = uid;
        // Without a uid the session id is used only while logged in; a logged-out user falls
        // through to local storage.
        if (id == null)
            id = SessionManager.getInstance().isLoggedIn() ? SessionManager.getInstance().getId() : null;

        if (id != null)
            return ApiConfig.baseUrl + "/v4/favorite/" + id + "?start_from=" + JsonRequest.urlEncode(String.valueOf(offset));

        final FavoriteDatabase local = new FavoriteDatabase(getActivity());
        final ArrayList<FavoriteDatabase.FavoriteEntry> entries = local.getFavorites();
        if (entries.size() < 1)
            return null;

        final ArrayList<String> keys = new ArrayList<>();
        // One page of at most 20 keys starting at offset, clipped to the number of stored entries.
        for (int idx = offset; idx < offset + 20 && idx < entries.size(); idx++)
            keys.add(entries.get(idx).getPrimaryKey());

        // Empty when offset is at or past the end of the stored entries, so no request is made.
        if (keys.size() < 1)
            return null;

        // List.toString gives "[k1, k2]"; stripping spaces and brackets leaves a comma-separated
        // key list.
        return ApiConfig.baseUrl + "/v3/animes?keys=" + keys.toString()
                .replace(" ", "")
                .replace("[", "")
                .replace("]", "");
    }

    private void loadData()
    {
        final String targetUrl = buildUrl();
        // A null URL leaves the list empty and the spinner off.
        if (targetUrl != null) {
            swipeRefresh.setRefreshing(true);
            task = JsonRequest.createSimple(getActivity(), targetUrl, requestCallback);
            task.addQueryParam("ownlist", ownList);
            task.send();
        }
    }

    /**
     * Shared by every request from this fragment; each outcome clears the loading flag and stops
     * the swipe spinner.
     */
    private final JsonRequest.JsonCallback requestCallback = new JsonRequest.JsonCallback() {
        @Override
        public void onApiError(final JSONObject errorObj, final String message)
        {
            super.onApiError(errorObj, message);
            Log.e(TAG, "apiError: " + message);

            // Load-more is paused and turned back on two seconds later only if more than one item
            // is loaded, so a failing page is not requested again at once.
            loadMoreEnabled = false;
            new Handler().postDelayed(() -> updateLoadMoreEnabled(), 2000);
            loading = false;
            adapter.setLoadingState(false, true);

            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);

            // A null message shows no dialog.
            if (message != null && getActivity() != null)
                LoadingDialog.showLoading(getActivity(), LoadingDialog.WARNING_TYPE).setTitleText(message).show();
        }

        @Override
        public void onFailure(final Exception exp)
        {
            super.onFailure(exp);
            Log.e(TAG, "onFailed: " + exp.getMessage(), exp.getCause());

            loadMoreEnabled = false;
            new Handler().postDelayed(() -> refreshLoadMoreEnabled(), 2000);
            loading = false;
            adapter.setLoadingState(false, true);

            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);

            if (getActivity() != null) {
                final String errorMessage;
                if (exp.getMessage() != null)
                    errorMessage = exp.getMessage();
                else
                    errorMessage = getString(R.string.error_on_loading);

                // With items already shown the error is only a toast; an empty list gets a dialog
                // whose retry button reloads from the first page.
                if (items.size() > 0) {
                    ToastHelper.makeText(getActivity(), errorMessage).show();
                } else {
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
        }

        private void retryLoad(final LoadingDialog indicator, final SweetAlertDialog dialog)
        {
            // The dismiss listener is cleared first so that closing the dialog for a retry runs no
            // dismiss handling.
            indicator.setOnDismissListener(null);
            dialog.dismiss();
            swipeRefresh.setRefreshing(true);
            onRefresh();
        }

        @Override
        @SuppressLint("NotifyDataSetChanged")
        public void onSuccess(final JSONObject response)
        {
            try {
                final JSONArray array = response.getJSONArray("data");
                // An empty page marks the end of the list so the base class stops asking for more.
                if (array.length() < 1) {
                    endReached = true;
                    loading = false;
                    adapter.setLoadingState(false, true);
                    if (swipeRefresh.isRefreshing())
                        swipeRefresh.setRefreshing(false);
                    return;
                }

                // Read once for the whole page and passed to every AnimeItem built from it.
                final boolean loggedIn = SessionManager.getInstance().isLoggedIn();
                for (int pos = 0; pos < array.length(); pos++)
                    items.add(new AnimeItem(array.getJSONObject(pos), loggedIn, getActivity()));

                loading = false;
                adapter.setLoadingState(false, false);
                if (swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);
                adapter.notifyDataSetChanged();
            } catch (JSONException exp) {
                exp.printStackTrace();
                Log.e(TAG, "Failed read server response!", exp.getCause());
                if (getActivity() != null)
                    ToastHelper.makeText(getActivity(), getString(R.string.failed_in_reading_data)).show();
                loading = false;
                adapter.setLoadingState(false, true);
                if (swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);
            }
        }

        private void updateLoadMoreEnabled()
        {
            loadMoreEnabled = items.size() > 1;
        }

        private void refreshLoadMoreEnabled()
        {
            loadMoreEnabled = items.size() > 1;
        }
    };

    /**
     * Recomputed on each session change: it is the user's own list when no uid was given or the
     * uid matches the new session id.
     */
    private void onAccountChanged()
    {
        ownList = uid == null || (SessionManager.getInstance().getId() != null && Objects.equals(uid, SessionManager.getInstance().getId()));
        // Any exception from clearing or notifying the adapter is swallowed, so the reset and
        // reload below still run.
        try {
            final int oldSize = items.size();
            if (oldSize > 0) {
                items.clear();
                adapter.notifyItemRangeRemoved(0, oldSize);
            }
        } catch (Exception ignored) {}

        offset = 0;
        loadData();
    }

    /**
     * Held in a field so the same listener instance registered in onCreate can be removed in
     * onDestroy.
     */
    private final SessionListener accountListener = this::onAccountChanged;

    public FavoriteFragment()
    {
    }

    /**
     * Adds the no_title flag to the existing arguments so a uid set by newInstance is kept, and
     * getTitle then returns null; returns this for chaining.
     */
    public FavoriteFragment hideTitle()
    {
        final Bundle data;
        final Bundle orig = getArguments();
        if (orig == null)
            data = new Bundle();
        else
            data = orig;
        data.putBoolean("no_title", true);
        setArguments(data);

        return this;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onRefresh()
    {
        // The in-flight request is cancelled before the list is cleared and offset reset to 0, so
        // the reload starts from the first page.
        loadMoreEnabled = true;
        if (task != null)
            task.cancel();
        loading = true;
        endReached = false;
        items.clear();
        adapter.notifyDataSetChanged();
        offset = 0;

        String targetUrl = buildUrl();
        if (targetUrl == null) {
            swipeRefresh.setRefreshing(false);
            return;
        }

        // A refresh before any load creates the request with the ownlist parameter; later
        // refreshes reuse it with a new base URL.
        if (task == null) {
            task = JsonRequest.createSimple(getActivity(), targetUrl, requestCallback);
            task.addQueryParam("ownlist", ownList);
            task.send();
            return;
        }

        task.setBaseUrl(targetUrl);
        task.send();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // An empty uid argument is treated like none, leaving uid null.
        if (getArguments() != null)
            if (!getArguments().getString("uid", "").isEmpty())
                uid = getArguments().getString("uid");

        // A logged-out user, a missing uid, or a uid equal to the session id each count as the
        // user's own list.
        ownList = !SessionManager.getInstance().isLoggedIn() || uid == null ||
                (SessionManager.getInstance().getId() != null && Objects.equals(uid, SessionManager.getInstance().getId()));
        SessionManager.getInstance().addSessionListener(accountListener);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // A rebuilt view shows the items kept from before; only an empty list is loaded.
        if (items.size() < 1)
            loadData();
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancels the pending request and unregisters from the session, so no callback or reload
        // follows destruction.
        if (task != null)
            task.cancel();
        SessionManager.getInstance().removeSessionListener(accountListener);
    }

    @Override
    protected String getTitle()
    {
        final Bundle data = getArguments();
        if (data != null)
            if (data.getBoolean("no_title", false))
                return null;
        return getString(R.string.favorite);
    }

    @Override
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> createAdapter()
    {
        // Given the same items list the callbacks fill, so the adapter notifications describe that
        // list.
        adapter = new AnimeListAdapter(getActivity(), recyclerView, items) {};
        return adapter;
    }

    @Override
    public void loadMore(int itemCount)
    {
        // Fewer than 20 items is less than one page of 20, so no further page is requested.
        if (itemCount < 20)
            return;
        // The next page starts after the items already shown; for example, 40 items give offset
        // 40.
        offset = itemCount;

        String targetUrl = buildUrl();
        if (targetUrl == null)
            return;
        loading = true;

        adapter.setLoadingState(true, true);
        // Reuses the request created by an earlier load and swaps only its URL.
        task.setBaseUrl(targetUrl).send();
    }
}
