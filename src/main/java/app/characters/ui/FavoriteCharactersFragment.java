/*
 * Shows a user's favorite characters as a flexbox grid, loaded in chunks by item offset, either
 * for a uid passed in the arguments or for the logged-in user. loadList resolves the uid, appends
 * a null loading footer and sends a JsonRequest that is built once and reused. Its callback turns
 * the data array into CharacterModel rows, or removes the footer and offers a retry. onResume
 * starts the first load; for an own list with no login, it clears the rows, drops the request and
 * prompts for login. Details screens open for a result, so a returned remove action deletes the
 * matching row and moves the offset back.
 */
package app.characters.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.auth.ui.LoginActivity;
import com.dorteza.animex.android.characters.CharacterDetailsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.CharacterAdapter;
import app.anime.api.UserSession;
import app.anime.model.CharacterModel;
import app.network.JsonRequest;
import app.res.ApiConfig;
import app.ui.dialog.LoadingDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class FavoriteCharactersFragment extends Fragment {

    private static final String logTag = FavoriteCharactersFragment.class.getSimpleName();
    /**
     * Uid whose list is shown, with null meaning the logged-in user; set from a non-empty uid
     * argument.
     */
    private String userId;
    private UserSession session;
    /**
     * Registered during onCreate so the launcher exists before any item click.
     */
    private ActivityResultLauncher<Intent> detailsLauncher;
    private FlexboxLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private CharacterAdapter adapter;

    /**
     * Starts true so the scroll listener cannot load before onResume triggers the first load.
     */
    protected boolean loading = true;
    protected boolean reachedEnd = false;
    /**
     * Shared with the adapter; while a request runs, the list ends with one null entry shown as
     * the loading footer.
     */
    private final List<CharacterModel> items = new ArrayList<>();

    /**
     * Count of rows already loaded, sent under the limit query parameter; reset by refresh and
     * moved back when a row is removed.
     */
    private int offset = 0;
    /**
     * Kept so onDestroy and onResume can cancel it. It is nulled when the own list loses its
     * login, so the next load builds a request for the current uid.
     */
    private JsonRequest favoritesLoader;
    /**
     * True when the list belongs to the session user; sent as the ownlist query parameter.
     */
    private boolean isOwnList;
    /**
     * Login state captured once in onCreate; onResume uses it to recompute isOwnList after a later
     * login.
     */
    private boolean wasLoggedIn;
    /**
     * Lets onResume start the first load only once, until a lost login resets it.
     */
    private boolean initialLoaded = false;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; userId
     * then comes only from the arguments.
     */
    public FavoriteCharactersFragment() {
    }

    private FavoriteCharactersFragment(String userId) {
        this.userId = userId;
    }

    /**
     * Passes null, so the list shown is the logged-in user's own.
     */
    public static FavoriteCharactersFragment newInstance() {
        return new FavoriteCharactersFragment(null);
    }

    private void showLoadingFooter() {
        adapter.notifyItemInserted(items.size() - 1);
    }

    /**
     * The spinner is hidden at once, and the rows and paging are reset, so the reload starts again
     * from offset 0 with reachedEnd cleared.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void onRefresh() {
        refreshLayout.setRefreshing(false);
        items.clear();
        adapter.notifyDataSetChanged();
        reachedEnd = false;
        offset = 0;
        loadList();
    }

    private void openLogin(DialogInterface dialog) {
        startActivity(new Intent(requireActivity(), LoginActivity.class));
    }

    /**
     * Opening login is deferred to the dismiss listener, so it starts after the dialog's exit
     * animation.
     */
    private void onLoginClicked(SweetAlertDialog dialog) {
        dialog.setOnDismissListener(di -> {
            openLogin(di);
        });
        dialog.dismissWithAnimation();
    }

    private void loadList() {
        // An explicit uid takes precedence, and the session uid is used only while logged in.
        // Without either, the method logs and returns before adding a footer or setting loading.
        String uid = userId;
        if (uid == null) {
            if (session.isLoggedIn()) {
                uid = session.getUid();
            }
        }

        if (uid == null) {
            Log.e(logTag, "loadList: getUid is null");
            return;
        }
        // Footer placeholder, later taken out with items.remove(null), which removes the first
        // null.
        items.add(null);
        // Posted so the insert notice runs after the current callback, since loadPageAt calls this
        // from onScrolled.
        recyclerView.post(this::showLoadingFooter);
        loading = true;

        // The request is built once per login and reused; later calls only change its query
        // parameters before sending.
        if (favoritesLoader == null)
            favoritesLoader = JsonRequest
                    .createSimple(getActivity(), ApiConfig.baseUrl + "/v4/characters/favorite/" + uid, new JsonRequest.JsonCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {

                            // Parsing json object response
                            try {
                                // Placeholder index read before it is removed; with no rows yet
                                // the list holds only the footer, so start is 0.
                                final int start = items.size() - 1;
                                // remove loading item
                                items.remove(null);
                                JSONArray contentArray = response.getJSONArray("data");
                                int contentLength = contentArray.length();
                                // There is no pagination object here, so only an empty chunk ends
                                // paging.
                                if (contentLength == 0)
                                    reachedEnd = true;

                                for (int i = 0; i < contentLength; i++) {
                                    JSONObject jItem = contentArray.getJSONObject(i);

                                    CharacterModel character = new CharacterModel();
                                    // Favorite entries carry image_url at the top level and the
                                    // page link under mal_url.
                                    character.setMalId(jItem.getInt("mal_id"));
                                    character.setName(jItem.getString("name"));
                                    character.setImageUrl(jItem.getString("image_url"));
                                    character.setUrl(jItem.getString("mal_url"));
                                    items.add(character);
                                }
                                // The footer slot now holds the first new row. With start 0 and 3
                                // rows, size 3 gives a change at 0 and 2 inserts from 1. An empty
                                // chunk reports the slot as removed.
                                if (contentLength > 0) {
                                    adapter.notifyItemChanged(start);
                                    adapter.notifyItemRangeInserted(start + 1, items.size() - start - 1);
                                } else {
                                    adapter.notifyItemRemoved(start);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (!isVisible())
                                    return;
                                LoadingDialog
                                        .showLoading(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                        .setContentText(getString(R.string.failed_in_reading_data))
                                        .setCancelButton(getString(R.string.close), SweetAlertDialog::dismissWithAnimation)
                                        .show();

                            } finally {
                                // Cleared on success and on a parse failure alike, so scrolling
                                // can load again.
                                loading = false;
                            }
                        }

                        // Callers pass the size taken before removing the footer, so pos - 1 is
                        // the footer's index.
                        private void removeFooterRow(int pos) {
                            adapter.notifyItemRemoved(pos - 1);
                        }

                        // After removing any leftover null, retries with the current offset
                        // through the same reused request.
                        private void onRetryClicked(SweetAlertDialog dialog) {
                            dialog.dismissWithAnimation();
                            items.remove(null);
                            loadList();
                        }

                        @Override
                        public void onErrorMessage(String message) {
                            // Cleared before the visibility check; when the fragment is hidden,
                            // the method returns without touching the rows or showing a dialog.
                            loading = false;
                            if (!isVisible())
                                return;
                            // With 10 rows plus the footer the size is 11, so the footer removed
                            // is index 10.
                            final int start = items.size();
                            items.remove(null);
                            recyclerView.post(() -> removeFooterRow(start));

                            // A null message falls back to the generic loading-error text.
                            if (message == null) {
                                message = getString(R.string.error_on_loading);
                            }
                            LoadingDialog
                                    .showLoading(getActivity(), SweetAlertDialog.ERROR_TYPE)
                                    .setContentText(message)
                                    .setCancelButton(getString(R.string.close), SweetAlertDialog::dismissWithAnimation)
                                    .setConfirmButton(getString(R.string.retry), this::onRetryClicked)
                                    .show();
                        }
                    });

        // Both parameters are set before every send, so a reused request carries the current
        // ownership and offset; addQueryParam returns the request, which allows the chained send.
        favoritesLoader.addQueryParam("ownlist", isOwnList);
        favoritesLoader
                .addQueryParam("limit", offset)
                .send();
    }

    /**
     * Called with the adapter item count, so the next chunk starts after the rows already shown.
     */
    private void loadPageAt(int start) {
        offset = start;
        loadList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = UserSession.getInstance(requireActivity());
        detailsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), detailsResultCallback);

        // An empty uid argument is treated as absent, leaving userId null and the list the session
        // user's.
        if (getArguments() != null) {
            String s = getArguments().getString("uid", "");
            if (!s.isEmpty()) {
                userId = getArguments().getString("uid");
            }
        }
        wasLoggedIn = session.isLoggedIn();
        /*
         * If getUid is empty | getUid is current user
         */
        isOwnList = userId == null || (session.isLoggedIn() && session.getUid() != null && Objects.equals(userId, session.getUid()));
    }

    /**
     * Only a result whose intent action is remove changes anything; any exception while handling
     * it is printed and the result is ignored.
     */
    private final ActivityResultCallback<ActivityResult> detailsResultCallback = new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {

            try {

                Intent data = result.getData();
                if (data == null) {
                    Log.e(logTag, "onActivityResult: result.getData() is null");
                    return;
                }

                if (data.getAction().equals("remove")) {
                    // Reads the character from the returned extras so it can be matched by MAL id.
                    CharacterModel character = CharacterModel.fromBundle(result.getData().getExtras());
                    for (int i = 0; i < items.size(); i++) {
                        // Matches by MAL id and removes just the first match, shifting the offset
                        // back so the next load does not skip an entry.
                        if (items.get(i).getMalId() == character.getMalId()) {
                            items.remove(i);
                            adapter.notifyItemRemoved(i);
                            // Kept at zero or above; with 20 rows loaded, removing one makes the
                            // next request start at 19, matching the 19 rows left.
                            if (offset > 0) {
                                offset -= 1;
                            }
                            return;
                        }
                    }
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds the view without loading anything; onResume starts the first load once the login
     * state is checked.
     */
    @SuppressLint("NotifyDataSetChanged")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.recycler_view, container, false);

        recyclerView = root.findViewById(R.id.recycler_view_recycler_view);
        refreshLayout = root.findViewById(R.id.recycler_view_swipe_refresh_layout);
        // Pull-to-refresh reloads the list from the start.
        refreshLayout.setOnRefreshListener(this::onRefresh);

        // Layout exceptions of these two kinds are logged, and that layout pass is dropped instead
        // of propagating.
        layoutManager = new FlexboxLayoutManager(getActivity(), FlexDirection.ROW) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                }catch (IndexOutOfBoundsException | OutOfMemoryError ex) {
                    Log.e("FlexboxLayoutManager", "meet a IOOBE in RecyclerView");
                }
            }
        };
        layoutManager.setJustifyContent(JustifyContent.SPACE_EVENLY);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                int itemCount = layoutManager.getItemCount();
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                // Loads only when idle, not at the end, and with the final item as the last
                // visible one.
                if (!loading && !reachedEnd) {
                    if ((itemCount == lastVisiblePosition + 1)) {
                        loadPageAt(itemCount);
                    }
                }
            }
        });

        adapter = new CharacterAdapter(items) {
            @Override
            protected void onItemClick(CharacterModel item) {
                Intent intent = new Intent(getActivity(), CharacterDetailsActivity.class);
                // Marked as favorite before bundling, since every row here comes from the
                // favorites list; the shown model itself is changed.
                item.setFavorite(true);
                intent.putExtras(item.toBundle());
                // Launched for a result, so a remove action returned by the details screen reaches
                // detailsResultCallback.
                detailsLauncher.launch(intent);
                requireActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        };
        recyclerView.setAdapter(adapter);
        return root;
    }

    @Override
    public void onDestroy() {
        // Only a request still in flight is cancelled.
        if (loading && favoritesLoader != null) {
            favoritesLoader.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean logged = session.isLoggedIn();

        // Ownership is recomputed only when the fragment was logged out at onCreate and is logged
        // in now; the login check is then dropped because logged is already true.
        if (!wasLoggedIn) {
            if (logged) {
                isOwnList = userId == null || (session.getUid() != null && Objects.equals(userId, session.getUid()));
            }
        }

        // An own list needs a login; shown items are cleared and nothing loads until the next
        // login, which loads the list again for that user.
        if (isOwnList && !logged) {
            initialLoaded = false;
            reachedEnd = false;
            // The old uid's request is cancelled too, so a late reply cannot change the next list.
            if (favoritesLoader != null) favoritesLoader.cancel();
            favoritesLoader = null;
            // Offers login, which opens after the dialog closes, or close, which leaves the list
            // empty.
            LoadingDialog
                    .showLoading(requireActivity(), SweetAlertDialog.WARNING_TYPE)
                    .setContentText(getString(R.string.you_have_to_login_first))
                    .setConfirmButton(getString(R.string.login), this::onLoginClicked)
                    .setCancelButton(getString(R.string.close), SweetAlertDialog::dismissWithAnimation)
                    .show();

            // The removal is reported with the number of rows cleared and is skipped when nothing
            // was shown.
            int size = items.size();
            if (size > 0) {
                items.clear();
                adapter.notifyItemRangeRemoved(0, size);
            }
            return;
        }

        // Starts from the current row count, which is 0 after a logout clear; because
        // favoritesLoader was nulled, loadList builds a new request for the current uid.
        if (!initialLoaded) {
            initialLoaded = true;
            offset = items.size();
            loadList();
        }
    }
}
