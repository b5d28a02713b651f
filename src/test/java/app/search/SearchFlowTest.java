/*
 * Runs SearchActivity against a StubServer set up by StartFlowTest.prepare, covering live and
 * submitted queries, pull-to-refresh, paging, the filter dialog with its list pickers, and error
 * dialogs. Each test opens the activity with an Intent. It then polls until the RecyclerView holds
 * the expected number of items and the SwipeRefreshLayout has stopped refreshing, and only then
 * reads the titles. Delays are passed by advancing the main looper's clock with idleFor rather
 * than by sleeping. These include the live search's pause and the picker field's one-second tap
 * lock.
 */
package app.search;

import static app.library.LibraryFlowTest.rows;
import static com.dorteza.animex.android.activities.StartFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.dorteza.animex.android.R;
import com.dorteza.animex.android.activities.SearchActivity;
import com.dorteza.animex.android.activities.StartFlowTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.res.ApiConfig;
import cn.pedant.SweetAlert.SweetAlertDialog;
import mabbas007.tagsedittext.TagsEditText;
import stubserver.StubServer;

/** Search, the filter dialog and its pickers against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SearchFlowTest {

    private StubServer server;
    private SearchActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        server = StubServer.start(0);
        // The shared start-up setup is applied after the server has started, because it is given
        // that server.
        StartFlowTest.prepare(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume, so the first page request
        // is already under way when the list view is looked up.
        activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.recycler_view_recycler_view);
    }

    /** Waits for the list to settle and returns the anime titles shown. */
    private List<String> shown(int count) {
        // Both conditions are needed: the item count alone could already match while a refresh is
        // still running and about to replace the rows.
        waitFor(() -> list.getAdapter().getItemCount() == count && !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout)
                activity.findViewById(R.id.recycler_view_swipe_refresh_layout)).isRefreshing());
        List<String> titles = new ArrayList<>();
        // Every "|" is removed from each row string so that it compares equal to a plain title.
        for (String r : rows(list)) titles.add(r.replace("|", ""));
        return titles;
    }

    private static void idle(long ms) {
        // idleFor moves Robolectric's main-looper clock forward by ms and runs every task that
        // falls due in that span, so delayed work fires with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps a picker field and ticks the named rows in the list dialog it shows. */
    private static void pick(TagsEditText field, String... names) {
        field.performClick();
        // The test waits until the latest dialog both holds the picker list and is showing,
        // because the tap can first raise a different dialog while the entries load.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_filter_genres_listView) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView rows = picker.findViewById(R.id.dialog_filter_genres_listView);
        for (String name : names)
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                // Calling getView with a null convertView builds a fresh row for index i, so rows
                // can be matched by text without the ListView being laid out. A name that matches
                // no row is skipped without error, and one that matches several rows ticks each of
                // them.
                View row = rows.getAdapter().getView(i, null, rows);
                if (((TextView) row.findViewById(R.id.row_item_text)).getText().toString().equals(name))
                    row.findViewById(R.id.container).performClick();
            }
        picker.findViewById(R.id.dialog_filter_genres_btnClose).performClick();
        idle(1000); // the field ignores taps for a second after a change
    }

    private static List<String> names(ListView rows) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            out.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.row_item_text)).getText().toString());
        return out;
    }

    @Test
    public void liveQueryAndSubmitShowTheMatchingAnimeOnly() {
        open(new Intent());
        assertEquals(4, shown(4).size()); // first page of the unfiltered list
        SearchView search = activity.findViewById(R.id.activity_search_searchView);
        search.setQuery("garden", false);
        // 400 ms plus the 200 ms below make 600 ms. The list still holds 4 items at 400 ms, so the
        // live search's pause ends somewhere between 400 and 600 ms.
        idle(400);
        assertEquals(4, list.getAdapter().getItemCount()); // still waiting out the pause
        idle(200);
        assertEquals(List.of("Iron Garden"), shown(1));
        // Passing true submits the query at once, so shown(1) can be called with no idle before
        // it.
        search.setQuery("tsukiyo", true);
        assertEquals(List.of("Moonlit Bakery"), shown(1));
    }

    @Test
    public void pullToRefreshDropsTheQueryAndScrollingPagesOnceAPageIsShown() {
        open(new Intent());
        SearchView search = activity.findViewById(R.id.activity_search_searchView);
        search.setQuery("garden", false);
        idle(600); // past the live search's pause
        assertEquals(List.of("Iron Garden"), shown(1));
        list.scrollBy(0, 10000); // one hit, fewer than items_per_load: no next page
        assertEquals(1, shown(1).size());

        androidx.swiperefreshlayout.widget.SwipeRefreshLayout pull = activity.findViewById(R.id.recycler_view_swipe_refresh_layout);
        pull.setRefreshing(true); // as the pull gesture does, then its listener
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) org.robolectric.util.ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        // The full unfiltered first page of four comes back, which shows the refresh dropped the
        // "garden" query.
        assertEquals(List.of("Starlight Couriers", "Starlight Couriers: Last Delivery", "Iron Garden", "Moonlit Bakery"), shown(4));
        list.scrollBy(0, 10000);
        // Scrolling to the end requests the next page. shown(6) waits for six items in total, and
        // subList(4, 6) checks only the two that were appended.
        assertEquals(List.of("Ghost Signal", "Sword of Dawn"), shown(6).subList(4, 6));
    }

    @Test
    public void studioExtraOpensTheListFiltered() {
        open(new Intent().putExtra("FILTER_STUDIOS", "Kumo Works"));
        // The FILTER_STUDIOS extra filters the very first load, so only the studio's two titles
        // appear.
        assertEquals(List.of("Moonlit Bakery", "Sword of Dawn"), shown(2));
        activity.findViewById(R.id.filter_btn).performClick(); // the studio is in the dialog and stays on the filter
        // Applying the dialog unchanged must give the same two titles, which shows the extra's
        // studio was copied into the dialog's filter.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_filter_btnApply).performClick();
        assertEquals(List.of("Moonlit Bakery", "Sword of Dawn"), shown(2));
    }

    @Test
    public void filterDialogWithPickersSendsTheSelection() {
        open(new Intent());
        shown(4);
        ((SearchView) activity.findViewById(R.id.activity_search_searchView)).setQuery("garden", false); // typed, then filtered
        idle(600);
        shown(1);
        activity.findViewById(R.id.filter_btn).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();

        TagsEditText studios = filter.findViewById(R.id.dialog_filter_tagsEditTextStudios);
        studios.performClick();
        // This first tap only reads the offered studio names in the server's order. pick then taps
        // the field again to make the selection.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_filter_genres_listView) != null);
        assertEquals(List.of("Studio Lumen", "Forge Animation", "Kumo Works", "Pixel Tide"),
                names(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_filter_genres_listView)));
        pick(studios, "Forge Animation", "Kumo Works");
        assertEquals(List.of("Forge Animation", "Kumo Works"), studios.getTags());

        TagsEditText genres = filter.findViewById(R.id.dialog_filter_tagsEditTextGenres);
        pick(genres, "دراما"); // Drama, by its Arabic name as the server lists it
        assertEquals(List.of("دراما"), genres.getTags());
        ((TextView) filter.findViewById(R.id.dialog_filter_autoCompleteTVType)).setText("ONA");
        // Apply sends all three filters together: studios as alternatives, plus the genre and the
        // type.
        filter.findViewById(R.id.dialog_filter_btnApply).performClick();
        // Forge Animation or Kumo Works, Drama, ONA: only Ghost Signal
        assertEquals(List.of("Ghost Signal"), shown(1));
        idle(600); // the query box emptied by Apply starts no search
        assertEquals(List.of("Ghost Signal"), shown(1));

        activity.findViewById(R.id.filter_btn).performClick();
        ((TextView) filter.findViewById(R.id.dialog_filter_autoCompleteTVType)).setText("");
        // setTags() with no arguments clears the genre tags. The type was emptied just above, so
        // only the studios and the year remain.
        genres.setTags();
        ((SeekBar) filter.findViewById(R.id.dialog_filter_filterByYearSeekBar)).setProgress(2023 - 1969);
        filter.findViewById(R.id.dialog_filter_btnApply).performClick();
        assertEquals(List.of("Iron Garden"), shown(1));
    }

    @Test
    public void pickerFailureShowsTheErrorAndTheNextTapFetchesAgain() {
        open(new Intent());
        shown(4);
        activity.findViewById(R.id.filter_btn).performClick();
        TagsEditText genres = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_filter_tagsEditTextGenres);
        // Port 1 on loopback refuses connections, so the genre fetch fails. The loading dialog is
        // captured right after the tap so its later switch to ERROR_TYPE can be observed.
        ApiConfig.baseUrl = "http://127.0.0.1:1";
        genres.performClick();
        SweetAlertDialog loading = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> loading.getAlertType() == SweetAlertDialog.ERROR_TYPE);
        // The base URL is restored before the next tap. The pick that follows succeeds only
        // because the failed fetch is not reused and the list is requested again.
        ApiConfig.baseUrl = server.baseUrl();
        pick(genres, "كوميديا");
        assertEquals(List.of("كوميديا"), genres.getTags());
    }

    @Test
    public void emptyResultAndServerErrorMessages() {
        open(new Intent());
        shown(4);
        SearchView search = activity.findViewById(R.id.activity_search_searchView);
        search.setQuery("no such anime", true);
        // An empty result set must leave the list empty rather than keep the previous four titles.
        assertEquals(List.of(), shown(0));

        // Once the server stops, the submitted query fails. The test expects a shown
        // SweetAlertDialog with a non-empty title and an empty list, so earlier results must not
        // remain on screen.
        server.stop();
        search.setQuery("garden", true);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        SweetAlertDialog error = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(error.getTitleText(), error.getTitleText() != null && !error.getTitleText().isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
