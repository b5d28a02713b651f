/*
 * Shows a grid of anime characters fetched as JSON: first the top-ranked list, then the results of
 * a name typed into the app-bar search view. onCreate builds the flexbox RecyclerView over the
 * shared characters list and starts loadTopCharacters. Submitting a query calls searchCharacters.
 * Both paths clear the list, show the refresh spinner and enqueue a Volley GET whose success goes
 * to handleCharactersResponse, which turns each JSON entry into a CharacterModel. The loading flag
 * and currentRequest track the latest request so that a new search or onDestroy can cancel it.
 * Tapping a card opens CharacterDetailsActivity, and collapsing the search view finishes the
 * activity.
 */
package com.dorteza.animex.android.characters;

import app.res.ApiConfig;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.dorteza.animex.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.anime.api.ErrorMessages;
import app.anime.model.CharacterModel;
import app.network.JsonRequest;
import app.network.RequestManager;
import app.theme.CrashHandler;
import app.ui.dialog.LoadingDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

import adapter.CharacterAdapter;

import base.BaseActivity;

public class SearchForCharacterActivity extends BaseActivity {

    /**
     * Starts true because onCreate immediately issues the first load; it is cleared by every
     * success and error path.
     */
    private boolean loading = true;
    /**
     * Backing list handed to the adapter, so it is mutated in place and never replaced.
     */
    private final List<CharacterModel> characters = new ArrayList<>();
    private JsonObjectRequest currentRequest;
    private CharacterAdapter adapter;
    private FlexboxLayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * One listener serves both the top list and search requests, since both responses share the
     * same "data" array shape.
     */
    private final Response.Listener<JSONObject> responseListener;
    private SwipeRefreshLayout swipeRefreshLayout;

    public SearchForCharacterActivity() {
        responseListener = this::handleCharactersResponse;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void loadTopCharacters() {
        characters.clear();
        adapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(true);
        loading = true;
        // Always fetches page 1 only. Failures go to onLoadError, which offers a retry dialog.
        currentRequest = new JsonObjectRequest(Request.Method.GET, ApiConfig.characterApiUrl + "/v4/top/characters?page=1", null, responseListener, error -> onLoadError(error)) {
            @Override
            protected void deliverResponse(JSONObject response) {
                super.deliverResponse(response);
            }
        };
        RequestManager.getInstance(this).enqueue(currentRequest);
    }

    @SuppressLint("NotifyDataSetChanged")
    private void searchCharacters(String name) {
        // search request
        if (loading) currentRequest.cancel();
        // An empty or whitespace-only query sends nothing and does not clear the shown list.
        if (name.trim().isEmpty()) return;
        // The trimmed query is URL-encoded so characters such as spaces or ampersands stay inside
        // the q parameter.
        name = JsonRequest.urlEncode(name.trim());
        String url = ApiConfig.characterApiUrl + "/v4/characters?page=1&q=" + name;
        characters.clear();
        adapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(true);
        loading = true;
        currentRequest = new JsonObjectRequest(Request.Method.GET, url, null, responseListener, error -> onSearchError(error));
        RequestManager.getInstance(this).enqueue(currentRequest);
    }

    /**
     * Used only for the top-list load. It shows the error text, or a generic string when
     * ErrorMessages yields null, with a retry button that reaches retryLoad.
     */
    private void onLoadError(VolleyError error) {
        error.printStackTrace();
        loading = false;
        swipeRefreshLayout.setRefreshing(false);
        String message = ErrorMessages.create(error).getMessage();
        if (message == null) message = getString(R.string.error_on_loading);
        LoadingDialog.showLoading(this, SweetAlertDialog.ERROR_TYPE).setContentText(message).setCancelButton(getString(R.string.close), SweetAlertDialog::dismissWithAnimation).setConfirmButton(getString(R.string.retry), dialog -> retryLoad(dialog)).show();
    }

    /**
     * Search failures only stop the spinner and clear the loading flag; no message is shown.
     */
    private void onSearchError(VolleyError error) {
        error.printStackTrace();
        loading = false;
        swipeRefreshLayout.setRefreshing(false);
    }

    private void retryLoad(SweetAlertDialog dialog) {
        dialog.dismissWithAnimation();
        loadTopCharacters();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // currentRequest has been set by the load in onCreate, so the flag check is enough to
        // reach a live request.
        if (loading) currentRequest.cancel(); // cancel the running request
    }

    /**
     * A body with an "error" key is reported with its "status", or 0 when absent, and nothing is
     * added; the finally block still resets loading and the spinner.
     */
    private void handleCharactersResponse(JSONObject response) {
        try {
            if (response.has("error")) {
                int status = response.optInt("status", 0);
                LoadingDialog.showLoading(this, SweetAlertDialog.ERROR_TYPE).setTitleText("Error!").setContentText(String.format(Locale.ENGLISH, "Status:%d", status)).setConfirmButton(getString(R.string.close), SweetAlertDialog::dismissWithAnimation).show();
                return;
            }
            JSONArray dataJsonArray = response.getJSONArray("data");
            int size = dataJsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject json = dataJsonArray.getJSONObject(i);
                CharacterModel item = new CharacterModel();
                JSONObject imagesJson = json.getJSONObject("images");
                String url;
                // Prefers the webp image URL and falls back to the jpg one when no webp entry
                // exists.
                if (imagesJson.has("webp")) {
                    url = imagesJson.getJSONObject("webp").getString("image_url");
                } else {
                    url = imagesJson.getJSONObject("jpg").getString("image_url");
                }
                item.setImageUrl(url);
                item.setMalId(json.getInt("mal_id"));
                item.setName(json.getString("name"));
                item.setUrl(json.getString("url"));
                characters.add(item);
            }
            // The list was cleared before the request, so every parsed row counts as newly
            // inserted from position 0; for example 25 entries report the range (0, 25).
            adapter.notifyItemRangeInserted(0, characters.size());
        } catch (JSONException ex) {
            ex.printStackTrace();
            LoadingDialog.showLoading(this, SweetAlertDialog.ERROR_TYPE).setContentText(getString(R.string.failed_in_reading_data)).setCancelButton(getString(R.string.close), SweetAlertDialog::dismissWithAnimation).show();
        } finally {
            loading = false;
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Pull-to-refresh only hides its own spinner here; it does not reload anything.
     */
    private void stopRefreshing(){
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.recycler_view);
        recyclerView = findViewById(R.id.recycler_view_recycler_view);
        swipeRefreshLayout = findViewById(R.id.recycler_view_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(() -> stopRefreshing());
        layoutManager = new FlexboxLayoutManager(this, FlexDirection.ROW) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (IndexOutOfBoundsException | OutOfMemoryError e) {
                    // skip the failed layout pass instead of crashing
                    Log.e(FlexboxLayoutManager.class.getSimpleName(), "meet a IOOBE in RecyclerView");
                }
            }
        };
        layoutManager.setJustifyContent(JustifyContent.SPACE_EVENLY);
        recyclerView.setLayoutManager(layoutManager);
        // A card tap passes the model as bundle extras to the details screen.
        adapter = new CharacterAdapter(characters) {
            @Override
            protected void onItemClick(CharacterModel item) {
                Intent intent = new Intent(getApplicationContext(), CharacterDetailsActivity.class);
                intent.putExtras(item.toBundle());
                startActivity(intent);
            }
        };
        recyclerView.setAdapter(adapter);
        loadTopCharacters();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.appbar_search, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.appbar_searchItem);
        SearchView searchView = (SearchView)searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                searchCharacters(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false leaves typing to the default behaviour; searching happens only
                // on submit.
                return false;
            }
        });
        searchView.setQueryHint(getString(R.string.type_character_name));
        // Expanded at once so the search field is open when the screen appears.
        searchMenuItem.expandActionView();
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(@NonNull MenuItem menuItem) {
                return false;
            }

            @Override
            public boolean onMenuItemActionCollapse(@NonNull MenuItem menuItem) {
                // close activity
                finish();
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

}
