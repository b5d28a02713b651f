/*
 * Shows a search screen whose fragment loads a paged anime list from the /v4/anime/list endpoint
 * through one reusable JsonRequest, adding each page's results to a shared list that the adapter
 * displays. Typing in the search view schedules a delayed text search, submitting searches at
 * once, and pull-to-refresh runs an empty search; each of these clears every filter first. A
 * dialog at the top, built once and then reused, collects studio, genre, season, type and year
 * filters into fields that Apply sends as query parameters. Scrolling requests further pages with
 * a start_from offset, and one callback handles every response, either appending items or showing
 * an error dialog.
 */
package com.dorteza.animex.android.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.dorteza.animex.android.R;

import adapters.AnimeListAdapter;

import app.anime.api.UserSession;

import app.network.JsonRequest;

import app.res.ApiConfig;

import app.theme.AppUtils;
import app.theme.CrashHandler;
import app.theme.ThemeManager;

import app.ui.dialog.GenreFilterDialog;
import app.ui.dialog.GenreSelector;
import app.ui.dialog.LoadingDialog;

import app.ui.fragments.RecyclerFragmentBase;

import app.anime.AnimeItem;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import mabbas007.tagsedittext.TagsEditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the search fragment; the activity itself only applies the theme, installs the crash
 * handler and sets up the toolbar.
 */
public class SearchActivity extends AppCompatActivity {
    @Override
    public void onBackPressed() {
        // Back closes the screen directly with finish() instead of the default back handling.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated views use it.
        ThemeManager.applyNoActionBarTheme(this);
        // Installed as the default handler, so an uncaught exception on any thread of the process
        // goes to CrashHandler, not only one raised in this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(SearchActivity.this));
        setContentView(R.layout.activity_search);
        Toolbar toolbar = findViewById(R.id.custom_toolbar);
        // The toolbar from the layout becomes the action bar; the fragment later finds the filter
        // button and search view in this same activity layout.
        setSupportActionBar(toolbar);
    }

    /**
     * Owns the result list, the request and the filter state; filter fields hold null when unset
     * and are only sent when Apply is pressed.
     */
    public static class SearchFragment extends RecyclerFragmentBase implements SearchView.OnQueryTextListener {


        private static final String TAG = SearchFragment.class.getSimpleName();
        /**
         * Backing list shared with the adapter: it is cleared before every new search and appended
         * to by each page, so the adapter must be notified after each change.
         */
        private final ArrayList<AnimeItem> items = new ArrayList<>();
        /**
         * Delays live searches; its pending searchRunnable is removed before a new one is
         * scheduled and when filters are applied.
         */
        private final Handler handler = new Handler();
        private final JsonRequest.JsonCallback loaderListener = new JsonRequest.JsonCallback() {
            private void enableLoadMore() {
                setLoadMoreEnabled(true);
            }

            @Override
            public void onErrorMessage(String message) {
                // Load-more is switched off for two seconds after a failure, so a scroll does not
                // send the failing page again at once; enableLoadMore turns it back on.
                setLoadMoreEnabled(false);
                new Handler().postDelayed(this::enableLoadMore, 2000);
                setLoading(false);
                // Only one loading indicator is active at a time: the pull-to-refresh spinner for
                // a new search, or the adapter's footer for a further page, so whichever is
                // showing gets stopped.
                if (getSwipeRefreshLayout().isRefreshing()) {
                    getSwipeRefreshLayout().setRefreshing(false);
                } else {
                    adapter.setLoadingState(false, true);
                }
                LoadingDialog.showLoading(getActivity(), SweetAlertDialog.ERROR_TYPE).setTitleText(message).setConfirmButton(getString(R.string.close), SweetAlertDialog::dismiss).show();
            }

            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onSuccess(JSONObject json) {
                // The server may change the page size; when the key is absent the current value,
                // 20 at first, is kept, and onLoadMore compares offsets against it.
                itemsPerLoad = json.optInt("items_per_load", itemsPerLoad);
                try {
                    JSONArray data = json.getJSONArray("data");
                    int length = data.length();
                    // An empty page means there are no more results: end-reached stops further
                    // paging, and the notify shows the list, which is empty if this was the first
                    // page of a new search.
                    if (length < 1) {
                        setEndReached(true);
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    for (int i = 0; i < length; i++) {
                        JSONObject item = data.getJSONObject(i);
                        // Each entry is built with the login state read from the session at that
                        // moment.
                        AnimeItem animeItem = new AnimeItem(item, session.isLoggedIn(), getActivity());
                        items.add(animeItem);
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    // A malformed response keeps the items already added before the failing entry
                    // and shows an error dialog.
                    LoadingDialog.showLoading(getActivity(), SweetAlertDialog.ERROR_TYPE).setTitleText(getString(R.string.failed_in_reading_data)).setConfirmButton(getString(R.string.close), SweetAlertDialog::dismiss).show();
                } finally {
                    // This block also runs after the early return above, so loading always ends
                    // and the active indicator stops, however parsing went.
                    setLoading(false);
                    if (getSwipeRefreshLayout().isRefreshing()) {
                        getSwipeRefreshLayout().setRefreshing(false);
                    } else {
                        adapter.setLoadingState(false, true);
                    }
                }
            }
        };
        /**
         * Current search text and filters; multi-value filters are underscore-joined strings such
         * as "Action_Drama", and every filter is null when unset.
         */
        private String query, year, genres, studios, season, type;
        private UserSession session;
        private JsonRequest loader;
        private AnimeListAdapter adapter;
        private SearchView searchView;
        /**
         * Page size that onLoadMore uses as the smallest offset worth requesting; items_per_load
         * in each response overwrites it.
         */
        private int itemsPerLoad = 20;
        /**
         * Built on first use and then reused so the widgets keep their selections; search() sets
         * it back to null so the next open builds fresh widgets.
         */
        private Dialog filterDialog = null;
        /**
         * Stays false until onViewCreated has sent the first request, so query text events before
         * that are ignored.
         */
        private boolean ready = false;
        /**
         * Posted with a delay by onQueryTextChange; when it runs it searches the stored text.
         */
        private final Runnable searchRunnable = this::searchStoredQuery;

        private void searchStoredQuery() {
            // query stays null until the first text change, so nothing is searched before then.
            if (query != null) {
                search(query);
            }
        }

        private void onFilterButtonClick(View view) {
            showFilterDialog();
        }

        private void onRefresh() {
            // A pull to refresh reloads with empty text and, through search(), with all filters
            // cleared.
            search("");
        }

        private void onApplyFilters(View v) {
            filterDialog.dismiss();
            // A running request is cancelled before the list is cleared and a new request is sent.
            if (loader.isRunning()) {
                loader.cancel();
            }
            items.clear();
            getSwipeRefreshLayout().setRefreshing(true);
            setEndReached(false);
            setLoading(true);
            // Filters are sent with empty text from offset 0; parameters left from earlier
            // requests stay unless they are overwritten or removed below.
            loader.addQueryParam("q", "").addQueryParam("start_from", 0);

            // Each filter is either set or removed, so a filter cleared in the dialog does not
            // linger from a previous Apply.
            if (genres != null) {
                loader.addQueryParam("genres", genres);
            } else {
                loader.removeQueryParam("genres");
            }

            if (studios != null) {
                loader.addQueryParam("studios", studios);
            } else {
                loader.removeQueryParam("studios");
            }

            if (year != null) {
                loader.addQueryParam("year", year);
            } else {
                loader.removeQueryParam("year");
            }

            if (season != null) {
                loader.addQueryParam("season", season);
            } else {
                loader.removeQueryParam("season");
            }

            if (type != null) {
                loader.addQueryParam("type", type);
            } else {
                loader.removeQueryParam("type");
            }

            loader.send();
            searchView.setQuery("", false);
            // Emptying the box must not start the live search, which would drop these filters.
            handler.removeCallbacks(searchRunnable);
            searchView.clearFocus();
        }

        private static void resetYearFilter(AppCompatSeekBar seekBar, View v) {
            seekBar.setProgress(0);
        }

        private void search(String query) {
            // A text search drops every filter and the cached dialog, so neither this request nor
            // a later dialog carries old filters.
            studios = null;
            genres = null;
            season = null;
            year = null;
            filterDialog = null;
            type = null;
            // Surrounding spaces are trimmed before sending, so "  abc " is sent as "abc".
            query = query.trim();

            if (loader.isRunning()) {
                loader.cancel();
            }
            items.clear();
            getSwipeRefreshLayout().setRefreshing(true);
            setEndReached(false);
            setLoading(true);
            // clearQueryParams removes filters left on the loader by an Apply or by the launching
            // intent before the text and offset 0 are added.
            loader.clearQueryParams().addQueryParam("q", query).addQueryParam("start_from", 0).send();
        }

        private void showFilterDialog() {
            // A cached dialog is shown again with its widgets and selections intact.
            if (filterDialog != null) {
                filterDialog.show();
                return;
            }

            filterDialog = new Dialog(requireActivity(), ThemeManager.getAlertDialogTheme(requireActivity()));
            filterDialog.setContentView(R.layout.dialog_filter);
            filterDialog.setCancelable(true);
            filterDialog.setCanceledOnTouchOutside(true);
            // The window background is made transparent so only the layout's own shape shows; the
            // window sits at the top of the screen at full width.
            filterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            filterDialog.getWindow().getAttributes().windowAnimations = R.style.FilterDialogAnimation;
            filterDialog.getWindow().getAttributes().gravity = Gravity.TOP;
            Display display = requireActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int displayHeight = size.y;
            int displayWidth = size.x;

            // The division runs first on integers: a display 2340 pixels high gives 2340 / 100 =
            // 23, then 23 * 60 = 1380 pixels.
            filterDialog.getWindow().getAttributes().height = displayHeight / 100 * 60;
            filterDialog.getWindow().getAttributes().width = displayWidth;
            filterDialog.getWindow().getAttributes().verticalMargin = -20.0f;

            filterDialog.findViewById(R.id.filter_container);

            Button dialogFilterBtnApply = filterDialog.findViewById(R.id.dialog_filter_btnApply);

            Typeface arabicTypeface = ResourcesCompat.getFont(requireActivity(), R.font.ar_font_ge_dinar_one_regular);

            TagsEditText tagsEditTextStudios = filterDialog.findViewById(R.id.dialog_filter_tagsEditTextStudios);
            tagsEditTextStudios.setTagsWithSpacesEnabled(true);
            tagsEditTextStudios.setFocusable(false);
            tagsEditTextStudios.setTypeface(arabicTypeface);
            // One-element arrays let the lambdas below change the flag; while it is true, clicks
            // on the field are ignored.
            final boolean[] studiosBusy = {false};
            final List<String> studioTags = new ArrayList<>();
            tagsEditTextStudios.setTagsListener(new TagsEditText.TagsEditListener() {
                @Override
                public void onTagsChanged(Collection<String> tags) {
                    Log.d(TAG, "Tags changed: ");
                    Log.d(TAG, Arrays.toString(tags.toArray()));
                    studiosBusy[0] = true;
                    // Any tag change marks the field busy for one second, so a click arriving in
                    // that window does not open the studio picker.
                    new Handler().postDelayed(() -> studiosBusy[0] = false, 1000);
                    if (tags.size() > 0) {
                        // Tags are joined with underscores: [A, B C] becomes "A_B C"; spaces
                        // inside a tag are kept, and the split on "_" further down turns the
                        // string back into tags.
                        studios = tags.toString().trim().replace("[", "").replace("]", "").replace(", ", "_");
                    } else {
                        studios = null;
                    }
                }

                @Override
                public void onEditingFinished() {
                    Log.d(TAG, "OnEditing finished");
                }
            });

            tagsEditTextStudios.setOnClickListener(v -> {
                if (studiosBusy[0]) {
                    return;
                }
                // The picker opens with the field's current tags preselected; getTags must return
                // an ArrayList here or the cast throws ClassCastException.
                GenreFilterDialog.getInstance(requireActivity())
                        .setSelectedStudios((ArrayList<String>) tagsEditTextStudios.getTags())
                        .setListener((studio, selected) -> {
                            // Each pick rebuilds the tag list from the field: a newly selected
                            // studio is added once, a deselected one is removed, and a pick
                            // matching the current state changes nothing.
                            studioTags.clear();
                            studioTags.addAll(tagsEditTextStudios.getTags());
                            if (!studioTags.contains(studio)) {
                                if (selected) {
                                    studioTags.add(studio);
                                }
                            } else {
                                if (!selected) {
                                    studioTags.remove(studio);
                                }
                            }
                            tagsEditTextStudios.setTags(studioTags.toArray(new String[0]));
                            // The busy flag is cleared after the picker updates the tags, so the
                            // next click on the field opens the picker again.
                            studiosBusy[0] = false;
                        })
                        .refresh();
            });

            // studios can already be set here from the FILTER_STUDIOS extra, so a fresh dialog
            // starts with those tags; splitting on "_" undoes the join used for the filter string.
            if (studios != null) {
                String[] studiosArray = studios.split("_");
                if (studiosArray.length > 0) {
                    tagsEditTextStudios.setTags(studiosArray);
                }
            }

            AutoCompleteTextView autoCompleteTVPremiered = filterDialog.findViewById(R.id.dialog_filter_autoCompleteTVPremiered);
            ImageButton clearInputPremiered = filterDialog.findViewById(R.id.dialog_filter_clearInputPremiered);

            String[] seasons = getResources().getStringArray(R.array.seasons_spinner);
            ArrayAdapter<String> filterSeasonsAdapter = new ArrayAdapter<>(requireActivity(), R.layout.row_item_filter_dropdown, R.id.text_item, seasons);
            autoCompleteTVPremiered.setAdapter(filterSeasonsAdapter);
            // The field is not focusable, so it works as a picker: a tap opens the dropdown
            // instead of the keyboard.
            autoCompleteTVPremiered.setFocusable(false);
            autoCompleteTVPremiered.setOnClickListener(v -> showPremieredDropDown(autoCompleteTVPremiered, v));
            autoCompleteTVPremiered.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String selectedSeason = s.toString().trim();
                    // Blank text stores null, which makes Apply remove the season parameter; the
                    // clear button is visible only while a season is set.
                    season = !selectedSeason.isEmpty() ? selectedSeason : null;
                    clearInputPremiered.setVisibility(season != null ? View.VISIBLE : View.INVISIBLE);
                }
            });

            if (season != null) {
                // Passing false sets the text without filtering, so restoring the value does not
                // pop up the dropdown.
                autoCompleteTVPremiered.setText(season, false);
            }

            clearInputPremiered.setOnClickListener(v -> clearPremiered(autoCompleteTVPremiered, clearInputPremiered, v));

            AutoCompleteTextView autoCompleteTVType = filterDialog.findViewById(R.id.dialog_filter_autoCompleteTVType);
            ImageButton clearInputType = filterDialog.findViewById(R.id.dialog_filter_clearInputType);

            String[] types = getResources().getStringArray(R.array.anime_types_spinner);
            ArrayAdapter<String> filterTypesAdapter = new ArrayAdapter<>(requireActivity(), R.layout.row_item_filter_dropdown, R.id.text_item, types);
            autoCompleteTVType.setAdapter(filterTypesAdapter);
            autoCompleteTVType.setFocusable(false);
            autoCompleteTVType.setOnClickListener(v -> showTypeDropDown(autoCompleteTVType, v));
            autoCompleteTVType.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String selectedType = s.toString().trim();
                    // Same rule as for season: empty or blank text means there is no type filter,
                    // and the clear button hides.
                    type = !selectedType.isEmpty() ? selectedType : null;
                    clearInputType.setVisibility(type != null ? View.VISIBLE : View.INVISIBLE);
                }
            });

            if (type != null) {
                autoCompleteTVType.setText(type, false);
            }

            clearInputType.setOnClickListener(v -> clearType(autoCompleteTVType, clearInputType, v));

            TagsEditText tagsEditTextGenres = filterDialog.findViewById(R.id.dialog_filter_tagsEditTextGenres);
            tagsEditTextGenres.setTypeface(arabicTypeface);
            final boolean[] genresBusy = {false};
            final List<String> genreTags = new ArrayList<>();
            tagsEditTextGenres.setTagsListener(new TagsEditText.TagsEditListener() {
                @Override
                public void onTagsChanged(Collection<String> tags) {
                    Log.d(TAG, "Tags changed: ");
                    Log.d(TAG, Arrays.toString(tags.toArray()));
                    genresBusy[0] = true;
                    // The same one-second busy window as for studios, here guarding the genre
                    // picker.
                    new Handler().postDelayed(() -> genresBusy[0] = false, 1000);
                    if (tags.size() > 0) {
                        genres = tags.toString().trim().replace("[", "").replace("]", "").replace(", ", "_");
                    } else {
                        genres = null;
                    }
                }

                @Override
                public void onEditingFinished() {
                    Log.d(TAG, "OnEditing finished");
                }
            });

            tagsEditTextGenres.setTagsWithSpacesEnabled(true);
            tagsEditTextGenres.setFocusable(false);

            tagsEditTextGenres.setOnClickListener(v -> onGenresFieldClick(genresBusy, tagsEditTextGenres, genreTags, v));

            if (genres != null) {
                String[] genresArray = genres.split("_");
                if (genresArray.length > 0) {
                    tagsEditTextGenres.setTags(genresArray);
                }
            }

            AppCompatSeekBar filterByYearSeekBar = filterDialog.findViewById(R.id.dialog_filter_filterByYearSeekBar);
            TextView filterByYearText = filterDialog.findViewById(R.id.dialog_filter_filterByYearText);
            int currentYear = AppUtils.getCurrentYear();
            // Each step of the bar is one year starting at 1969: progress 0 is 1969 and means no
            // filter, progress 5 gives 1974, and the maximum reaches the current year.
            int maxProgress = currentYear - 1969;
            filterByYearSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // progress 0 maps to 1969 and means no year filter
                    int year = progress + 1969;
                    if (year == 1969) {
                        filterByYearText.setVisibility(View.INVISIBLE);
                        // Writes the fragment's field, since the local variable year hides it
                        // inside this method.
                        SearchFragment.this.year = null;
                    } else {
                        SearchFragment.this.year = String.valueOf(year);
                        filterByYearText.setText(SearchFragment.this.year);
                        if (filterByYearText.getVisibility() == View.INVISIBLE) {
                            filterByYearText.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            filterByYearSeekBar.setMax(maxProgress);
            // Tapping the shown year sets the bar back to 0, which clears the filter through the
            // listener above.
            filterByYearText.setOnClickListener(v -> resetYearFilter(filterByYearSeekBar, v));

            // Apply sends whatever the fields hold at that moment and dismisses the dialog, which
            // stays cached for the next open.
            dialogFilterBtnApply.setOnClickListener(this::onApplyFilters);

            filterDialog.show();
        }

        /**
         * Opens the genre picker unless a tag change in the last second marked the field busy;
         * each pick updates the tags the same way the studio picker does.
         */
        private void onGenresFieldClick(boolean[] genresBusy, TagsEditText tagsEditTextGenres, List<String> genreTags, View v) {
            if (genresBusy[0]) {
                return;
            }
            GenreSelector.getInstance(requireActivity())
                    .setSelectedGenres((ArrayList<String>) tagsEditTextGenres.getTags())
                    .setListener(new GenreSelector.GenreSelectionListener() {
                        @Override
                        public void onSelected(String genre, boolean selected) {
                            genreTags.clear();
                            genreTags.addAll(tagsEditTextGenres.getTags());
                            if (!genreTags.contains(genre)) {
                                if (selected) {
                                    genreTags.add(genre);
                                }
                            } else {
                                if (!selected) {
                                    genreTags.remove(genre);
                                }
                            }
                            tagsEditTextGenres.setTags(genreTags.toArray(new String[0]));
                            genresBusy[0] = false;
                        }

                        @Override
                        public void onError(String errorMessage) {

                        }
                    })
                    .refresh();
        }

        private static void showPremieredDropDown(AutoCompleteTextView autoCompleteTVPremiered, View v) {
            autoCompleteTVPremiered.showDropDown();
        }

        private void clearPremiered(AutoCompleteTextView autoCompleteTVPremiered, ImageButton clearInputPremiered, View v) {
            autoCompleteTVPremiered.setText("");
            season = null;
            clearInputPremiered.setVisibility(View.INVISIBLE);
        }

        private static void showTypeDropDown(AutoCompleteTextView autoCompleteTVType, View v) {
            autoCompleteTVType.showDropDown();
        }

        private void clearType(AutoCompleteTextView autoCompleteTVType, ImageButton clearInputType, View v) {
            autoCompleteTVType.setText("");
            type = null;
            clearInputType.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onDestroy() {
            // The selector dialogs obtained through getInstance are reset when the fragment is
            // destroyed, and a request still running is cancelled.
            GenreSelector.reset();
            GenreFilterDialog.reset();
            if (isLoading() && loader != null) {
                loader.cancel();
            }
            super.onDestroy();
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Text events fired before the first request has been sent are ignored and reported as
            // not handled.
            if (!ready) {
                return false;
            }
            // Each change cancels the pending run and schedules a new one 500 ms later, so typing
            // "abc" quickly sends a single search for "abc".
            if (ApiConfig.searchEnabled) {
                query = newText;
                handler.removeCallbacks(searchRunnable);
                handler.postDelayed(searchRunnable, 500);
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submitting searches the given text at once, clearing all filters like any text
            // search.
            search(query);
            return true;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            requireActivity().setTitle(getString(R.string.search));
            // The filter button and search view belong to the activity layout, so they are looked
            // up through the activity rather than through this fragment's view.
            ImageButton filterButton = requireActivity().findViewById(R.id.filter_btn);
            filterButton.setOnClickListener(this::onFilterButtonClick);
            searchView = requireActivity().findViewById(R.id.activity_search_searchView);
            searchView.setOnQueryTextListener(this);
            // Expands the search view right away so its text field is open without a tap.
            searchView.onActionViewExpanded();

            session = UserSession.getInstance(requireActivity());
            getSwipeRefreshLayout().setOnRefreshListener(this::onRefresh);
            // The adapter holds the same items list that the response callback fills.
            adapter = new AnimeListAdapter(getActivity(), getRecyclerView(), items) {
            };
            getRecyclerView().setAdapter(adapter);
            setLoadMoreEnabled(true);
            getSwipeRefreshLayout().setRefreshing(true);
            // One loader serves every request of this fragment; later code only changes its query
            // parameters and sends it again.
            loader = JsonRequest.createSimple(getActivity(), ApiConfig.baseUrl + "/v4/anime/list", loaderListener).setUseCache(true).setSkipCache(true);
            if (requireActivity().getIntent() != null && requireActivity().getIntent().hasExtra("FILTER_STUDIOS")) {
                String studiosExtra = requireActivity().getIntent().getStringExtra("FILTER_STUDIOS");
                if (studiosExtra != null && !studiosExtra.isEmpty()) {
                    // The extra is comma-separated; "A,B" becomes "A_B", the same form the studio
                    // tags use.
                    studios = studiosExtra.replace(",", "_");
                    loader.addQueryParam("studios", studios);
                    if (searchView != null) {
                        searchView.clearFocus();
                    }
                }
            }
            // The first page loads with empty text, plus the studios filter when the extra was
            // present; ready is set only after this send.
            loader.addQueryParam("q", "").addQueryParam("start_from", 0).send();
            ready = true;
        }

        @Override
        protected void onLoadMore(int startFrom) {
            // Offsets below one page size are ignored: with 20 per load, startFrom 12 does nothing
            // and startFrom 20 requests the next page.
            if (startFrom < itemsPerLoad) {
                return;
            }
            setLoading(true);
            adapter.setLoadingState(true, true);
            // Only start_from is changed; the text and filters already on the loader stay, so the
            // new page continues the current search.
            loader.addQueryParam("start_from", startFrom).send();
        }

    }
}
