/*
 * Shows the top characters from the character API as a flexbox grid and loads further pages as the
 * user scrolls to the last row. loadPage appends a null placeholder as a loading footer and queues
 * a GET through RequestManager. onPageLoaded swaps that placeholder for parsed CharacterModel
 * rows, while onLoadError drops it and offers a retry of the same page. The loading flag is set
 * before each request and cleared on every outcome, so the scroll listener cannot start a second
 * request; reachedEnd stops paging once the server reports no next page or sends an empty list.
 * Tapping a row opens its details, and the menu opens search.
 */
package app.characters.ui;

import app.res.ApiConfig;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.characters.CharacterDetailsActivity;
import com.dorteza.animex.android.characters.SearchForCharacterActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.CharacterAdapter;
import app.anime.api.ErrorMessages;
import app.anime.model.CharacterModel;
import app.network.RequestManager;
import app.ui.dialog.LoadingDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

public class CharactersListFragment extends Fragment {
    private FlexboxLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private CharacterAdapter adapter;

    /**
     * Starts true so scrolling cannot trigger a load before the first page request made in
     * onCreateView.
     */
    protected boolean loading = true;
    protected boolean reachedEnd = false;
    /**
     * Shared with the adapter; while a request runs, the list ends with one null entry that the
     * adapter shows as the loading footer.
     */
    private final List<CharacterModel> items = new ArrayList<>();

    /**
     * Last requested page, which retry sends again.
     */
    private int page = 1;
    /**
     * Page length used to turn an item count into a page number; replaced by per_page from each
     * response when present.
     */
    private int pageSize = 25;
    /**
     * Kept so onDestroy can cancel a request still in flight.
     */
    private JsonObjectRequest request;


    private void loadPage(int page) {
        this.page = page;
        // The null placeholder is later taken out with items.remove(null), which removes the first
        // null in the list.
        items.add(null);
        // Posted so the insert notice reaches the adapter after the current callback, since
        // loadNextPage may be called from onScrolled.
        recyclerView.post(this::showLoadingFooter);

        loading = true;
        request = new JsonObjectRequest(Request.Method.GET, ApiConfig.characterApiUrl + "/v4/top/characters?page=" + page, null, this::onPageLoaded, this::onLoadError);
        RequestManager.getInstance(getActivity()).enqueue(request);
    }

    /**
     * Maps the loaded item count to the next page; with the default 25 per page, 25 items give
     * page 25/25+1 = 2 and 50 items give page 3.
     */
    private void loadNextPage(int start) {
        loadPage((start / pageSize) + 1);
    }

    /**
     * Reports the row at the last index, which is the placeholder loadPage has just appended.
     */
    private void showLoadingFooter() {
        adapter.notifyItemInserted(items.size() - 1);
    }

    private void removeItemRow(int pos) {
        adapter.notifyItemRemoved(pos);
    }

    private void onPageLoaded(JSONObject response) {
        // Parsing json object response
        try {
            // Index of the placeholder, read before it is removed; with 25 characters plus the
            // footer the size is 26, so start is 25.
            final int start = items.size() - 1;
            // remove loading item
            items.remove(null);

            // A body carrying an error key is shown with its status (0 when absent) and the
            // placeholder row is removed; reachedEnd is left unchanged, and the finally block
            // still clears loading.
            if (response.has("error")) {
                int code = response.optInt("status", 0);
                // unsuccessful

                LoadingDialog
                        .showLoading(getActivity(), SweetAlertDialog.ERROR_TYPE)
                        .setTitleText("Error!")
                        .setContentText(String.format(Locale.ENGLISH, "Status:%d", code))
                        .setConfirmButton(getString(R.string.close), dialog -> {
                            dialog.dismissWithAnimation();
                        })
                        .show();
                recyclerView.post(() -> removeItemRow(start));
                return;
            }

            int contentLength;

            // Pagination is optional: a missing or malformed object is only printed, and parsing
            // goes on with data.
            try {
                JSONObject pagination = response.getJSONObject("pagination");
                // Paging stops only when has_next_page is present and false.
                if (pagination.has("has_next_page"))
                    if (!pagination.getBoolean("has_next_page"))
                        reachedEnd = true;
                if (pagination.has("items")) {
                    JSONObject pageItems = pagination.getJSONObject("items");
                    pageSize = pageItems.optInt("per_page", pageSize);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            // A missing data array throws and lands in the outer catch, which shows the
            // read-failure dialog.
            JSONArray contentArray = response.getJSONArray("data");
            contentLength = contentArray.length();
            if (contentLength == 0)
                reachedEnd = true;

            for (int i = 0; i < contentLength; i++) {
                JSONObject jItem = contentArray.getJSONObject(i);

                CharacterModel character = new CharacterModel();
                JSONObject images = jItem.getJSONObject("images");
                // Prefers the webp image set and falls back to jpg; an item lacking the images
                // object or both sets throws a JSONException.
                images = images.has("webp") ? images.getJSONObject("webp") : images.getJSONObject("jpg");

                character.setImageUrl(images.getString("image_url"));
                character.setMalId(jItem.getInt("mal_id"));
                character.setName(jItem.getString("name"));
                character.setUrl(jItem.getString("url"));

                items.add(character);
            }

            // The placeholder's slot now holds the first new character, so it is reported as
            // changed and the rest as inserted. With start 25 and 25 new rows, size 50 gives a
            // change at 25 and 24 inserts from 26. With no rows, the slot is reported as removed.
            if (contentLength > 0) {
                adapter.notifyItemChanged(start);
                adapter.notifyItemRangeInserted(start + 1, items.size() - start - 1);
            } else {
                adapter.notifyItemRemoved(start);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // The dialog appears only while the fragment is visible.
            if (!isVisible())
                return;
            LoadingDialog
                    .showLoading(getActivity(), SweetAlertDialog.ERROR_TYPE)
                    .setContentText(getString(R.string.failed_in_reading_data))
                    .setCancelButton(getString(R.string.close), SweetAlertDialog::dismissWithAnimation)
                    .show();

        } finally {
            // Also runs for the early error-key return, so a later scroll can load again.
            loading = false;
        }
    }

    /**
     * Callers pass the list size taken before removing the placeholder, so pos - 1 is the
     * placeholder's index.
     */
    private void removeFooterRow(int pos) {
        adapter.notifyItemRemoved(pos - 1);
    }

    /**
     * Takes out a null if one is still present, so the placeholder that loadPage adds is the only
     * one, then requests the same page again.
     */
    private void onRetryClicked(SweetAlertDialog dialog) {
        dialog.dismissWithAnimation();
        items.remove(null);
        loadPage(page);
    }

    private void onLoadError(VolleyError error) {
        error.printStackTrace();
        // Cleared before the visibility check so paging can resume; when the fragment is not
        // visible, the method returns without touching the list or showing a dialog.
        loading = false;
        if (!isVisible())
            return;
        // Size before removal; 25 characters plus the footer give 26, so removeFooterRow reports
        // index 25.
        final int start = items.size();
        items.remove(null);
        recyclerView.post(() -> removeFooterRow(start));

        // A null message from ErrorMessages falls back to the generic loading-error text.
        String message = ErrorMessages.create(error).getMessage();
        if (message == null) {
            message = getString(R.string.error_on_loading);
        }
        LoadingDialog.showLoading(getActivity(), SweetAlertDialog.ERROR_TYPE)
                .setContentText(message)
                .setCancelButton(getString(R.string.close), SweetAlertDialog::dismissWithAnimation)
                .setConfirmButton(getString(R.string.retry), this::onRetryClicked)
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, the fragment's menu callbacks are not invoked and the search icon
        // does not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_icon, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_characters_list, container, false);
        getActivity().setTitle(R.string.characters_list);

        recyclerView = root.findViewById(R.id.fragment_characters_list_recyclerView);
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

                // A load starts only when idle, not at the end, and with the final adapter item as
                // the last visible one; for example, 25 items with position 24 visible request
                // page 2.
                if (!loading && !reachedEnd) {
                    if ((itemCount == lastVisiblePosition + 1)) {
                        loadNextPage(itemCount);
                    }
                }
            }
        });

        // Clicking a row opens the details screen with the item's bundle and a fade transition.
        adapter = new CharacterAdapter(items) {
            @Override
            protected void onItemClick(CharacterModel item) {
                Intent intent = new Intent(getActivity(), CharacterDetailsActivity.class);
                intent.putExtras(item.toBundle());
                startActivity(intent);
                requireActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        };
        recyclerView.setAdapter(adapter);
        // loading is already true here, so the scroll listener stays idle until this first page
        // settles.
        loadPage(1);
        return root;
    }

    @Override
    public void onDestroy() {
        // Only a request still in flight is cancelled.
        if (loading && request != null) {
            request.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item is still passed to the superclass, and its result is returned.
        if (item.getItemId() == R.id.search_icon_searchItem) {
            Intent intent = new Intent(getActivity(), SearchForCharacterActivity.class);
            startActivity(intent);
            requireActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        return super.onOptionsItemSelected(item);
    }
}
