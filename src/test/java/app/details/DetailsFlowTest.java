/*
 * Robolectric tests that drive the anime details screen (EpisodesActivity) against a fresh local
 * stub server for each test, which StartFlowTest.prepare receives before any screen is built. The
 * helpers open the screen from an intent that carries an AnimeItem bundle. openBound then waits
 * for the characters strip to show and idles the main looper, so later asserts see bound views.
 * Server-side state is read straight from stub paths with get and inList, which scan a reply's
 * "data" array for a primary_key. The tests cover a home row leading into the details and the
 * history, studio and character navigation, reloading after recreation, the empty and error
 * dialogs, guest versus signed-in favourites, and the list-state options menu.
 */
package app.details;

import static com.dorteza.animex.android.activities.StartFlowTest.findList;
import static com.dorteza.animex.android.activities.StartFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import app.anime.AnimeItem;
import app.auth.session.LoginMethod;
import app.auth.session.SessionManager;
import app.res.ApiConfig;
import app.theme.FavoriteManager;
import app.theme.HistoryStorage;
import app.ui.animelist.RecentlyViewedFragment;
import cn.pedant.SweetAlert.SweetAlertDialog;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.activities.SearchActivity;
import com.dorteza.animex.android.activities.StartFlowTest;
import com.dorteza.animex.android.characters.CharacterDetailsActivity;
import com.dorteza.animex.android.episodes.list.neweplist.EpisodesActivity;
import stubserver.StubServer;

/** The anime screen from a list row: details, favourite, list state, studio search, characters strip. */
@RunWith(RobolectricTestRunner.class)
public class DetailsFlowTest {

    /**
     * MOVIE is the key the first home row must carry and the anime most tests open; UID is the
     * user id that signIn saves and that the favourite and list paths are built from.
     */
    public static final String MOVIE = "starlight-couriers-movie", UID = "demo-user";
    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so each test gets its own server and state,
        // which tearDown stops again.
        server = StubServer.start(0);
        StartFlowTest.prepare(server);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void signIn() {
        // Saves a Firebase session for UID with placeholder token strings; screens opened after
        // this call act as signed in, which sends favourite and list changes to the server.
        SessionManager.getInstance().saveSession(LoginMethod.FIREBASE, UID, "DemoUser", "demo@example.com", null, "t", "r", 0);
    }

    /**
     * Reads the whole reply, decodes it as UTF-8 and parses it as one JSON object; any I/O or
     * parse failure is rethrown unchecked, so callers and lambdas need no throws clause.
     */
    public static JSONObject get(StubServer server, String path) {
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Example: inList("/v4/favorite/demo-user", MOVIE) is true once any element of that reply's
     * data array has primary_key "starlight-couriers-movie"; the reply must contain a data array.
     */
    boolean inList(String path, String key) {
        JSONArray data = get(server, path).optJSONArray("data");
        for (int i = 0; i < data.length(); i++) if (data.optJSONObject(i).optString("primary_key").equals(key)) return true;
        return false;
    }

    static void settle() {
        // idleFor moves the main looper clock ahead two seconds and runs every task due by then,
        // including delayed posts that a plain idle would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static EpisodesActivity open(Intent intent) {
        // setup drives the activity through create, start, resume and visible, so its views are
        // laid out and clickable on return.
        return Robolectric.buildActivity(EpisodesActivity.class, intent).setup().get();
    }

    static Intent animeIntent(String key) {
        // Only the key and title (both set to the key) go into the extras; the rest of the details
        // must come from the server, which is why callers wait for the bound title or strip.
        return new Intent().putExtras(AnimeItem.toBundle(new AnimeItem().setPrimaryKey(key).setTitle(key)));
    }

    static TextView text(Activity a, int id) {
        // The return type is inferred from the call site, so an id whose view is not a TextView
        // fails there with a ClassCastException.
        return a.findViewById(id);
    }

    /** Opens the anime and waits until its details and its characters strip are bound. */
    static EpisodesActivity openBound(Intent intent) {
        EpisodesActivity a = open(intent);
        // The characters strip turning visible is used as the sign that the details load has
        // finished binding.
        waitFor(() -> a.findViewById(R.id.fragment_anime_details_recyclerViewCharacters).getVisibility() == View.VISIBLE);
        settle();
        return a;
    }

    @Test
    public void rowOpensDetailsThatBindAndLeadToStudioSearchAndCharacters() {
        // The intent returned from the splash flow is what MainActivity is started with, so home
        // runs as it would after the splash.
        Intent next = StartFlowTest.splashUntilNext(new Intent());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.content_main);
        // findList may return null before the fragment inflates its list, so the null check comes
        // before the item count is read.
        waitFor(() -> findList(home.requireView()) != null && findList(home.requireView()).getAdapter().getItemCount() > 1);
        RecyclerView rows = findList(home.requireView());
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The shadow records the started intent instead of launching it, so the row's extras can
        // be read here and reused below.
        Intent row = shadowOf(main).getNextStartedActivity();
        assertEquals(EpisodesActivity.class.getName(), row.getComponent().getClassName());
        String key = AnimeItem.fromIntent(row).getPrimaryKey();
        assertEquals(MOVIE, key);
        // the row is kept in the history, which the recently viewed list reads
        assertEquals(key, HistoryStorage.getInstance(context).getKeys().get(0));
        // A bare AppCompatActivity hosts RecentlyViewedFragment; commitNow attaches it at once, so
        // requireView works in the next wait.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RecentlyViewedFragment recent = new RecentlyViewedFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, recent).commitNow();
        // One item matches the single key just written to the history.
        waitFor(() -> findList(recent.requireView()).getAdapter().getItemCount() == 1);

        EpisodesActivity a = openBound(row);
        assertEquals("Starlight Couriers: Last Delivery", text(a, R.id.fragment_anime_details_animeTitle).getText().toString());
        assertEquals("Winter 2025", text(a, R.id.fragment_anime_details_tvYear).getText().toString());
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.fragment_anime_details_genresFlexboxLayout)).getChildCount());
        TextView story = text(a, R.id.fragment_anime_details_tvStory);
        // The collapsed story ends with the expand label; clicking it must swap in the full text
        // that ends with the story's last sentence.
        assertTrue(story.getText().toString().endsWith("عرض المزيد"));
        story.performClick();
        assertTrue(story.getText().toString().endsWith("first station they ever served."));
        RecyclerView related = a.findViewById(R.id.fragment_anime_details_recyclerViewRelatedAnime);
        assertEquals(1, related.getAdapter().getItemCount());

        TextView studios = text(a, R.id.fragment_anime_details_tvStudios);
        assertEquals("Studio Lumen", studios.getText().toString());
        // Clicking the studio name starts SearchActivity with that name in the FILTER_STUDIOS
        // extra.
        studios.performClick();
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("Studio Lumen", search.getStringExtra("FILTER_STUDIOS"));

        RecyclerView cast = a.findViewById(R.id.fragment_anime_details_recyclerViewCharacters);
        assertEquals(2, cast.getAdapter().getItemCount());
        cast.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent character = shadowOf(a).getNextStartedActivity();
        assertEquals(CharacterDetailsActivity.class.getName(), character.getComponent().getClassName());
        // The first character row passes its CharacterModel as a Serializable extra; 91001 is the
        // mal id expected for that first character.
        assertEquals(91001, ((app.anime.model.CharacterModel) character.getSerializableExtra("character_model")).getMalId());

        // the episodes tab, and a recreation that keeps the bound details
        a.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.activity_episodes_host_BottomNavigationView)
                .setSelectedItemId(R.id.bottom_bar_episodes_activity2_actionEpisodes);
        settle();
        // Assumes the details fragment is the first one in the manager; it stays attached but is
        // hidden once the episodes tab is selected.
        assertEquals(View.GONE, a.getSupportFragmentManager().getFragments().get(0).requireView().getVisibility());
        // recreate destroys and rebuilds the screen through the controller; the wait passes only
        // once the rebuilt screen shows the title again.
        EpisodesActivity again = Robolectric.buildActivity(EpisodesActivity.class, row).setup().recreate().get();
        waitFor(() -> "Starlight Couriers: Last Delivery".equals(text(again, R.id.fragment_anime_details_animeTitle).getText().toString()));
    }

    @Test
    public void screenRecreatedBeforeTheDetailsArriveLoadsThemAgain() throws Exception {
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) { // takes the request and never answers
            // ApiConfig.baseUrl is static, so the first screen's details request goes to the
            // silent socket and never completes.
            ApiConfig.baseUrl = "http://127.0.0.1:" + silent.getLocalPort();
            ActivityController<EpisodesActivity> screen = Robolectric.buildActivity(EpisodesActivity.class, animeIntent(MOVIE)).setup();
            // The URL is restored before the recreation, so this passes only if the rebuilt screen
            // starts a new request to the stub rather than waiting on the hung one.
            ApiConfig.baseUrl = server.baseUrl();
            EpisodesActivity a = screen.recreate().get();
            waitFor(() -> a.findViewById(R.id.fragment_anime_details_recyclerViewCharacters).getVisibility() == View.VISIBLE);
            assertEquals("Starlight Couriers: Last Delivery", text(a, R.id.fragment_anime_details_animeTitle).getText().toString());
        }
    }

    @Test
    public void emptyDataOffersExitAndAnErrorOffersRetryAndClose() {
        // "lost-pilot" must end in the WARNING dialog, whose confirm button finishes the screen.
        EpisodesActivity empty = open(animeIntent("lost-pilot"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType() == SweetAlertDialog.WARNING_TYPE);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        settle();
        assertTrue(empty.isFinishing());

        // An unknown key must end in the ERROR dialog.
        EpisodesActivity missing = open(animeIntent("no-such-anime"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType() == SweetAlertDialog.ERROR_TYPE);
        SweetAlertDialog first = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        first.findViewById(R.id.confirm_button).performClick();
        // The reference comparison with first makes sure retry showed a new dialog, not the old
        // one still open.
        waitFor(() -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
        settle();
        // Retry keeps the screen open; only cancel on the new dialog finishes it.
        assertFalse(missing.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        settle();
        assertTrue(missing.isFinishing());
    }

    @Test
    public void favouriteIsLocalForGuestsAndOnTheServerWhenSignedIn() {
        EpisodesActivity guest = openBound(animeIntent(MOVIE));
        View toggle = guest.findViewById(R.id.fragment_anime_details_btnFavorite);
        toggle.performClick();
        // As a guest, each toggle writes to the local FavoriteManager: the first click adds the
        // key, the second removes it.
        assertTrue(FavoriteManager.getInstance(context).isFavorite(MOVIE));
        toggle.performClick();
        assertFalse(FavoriteManager.getInstance(context).isFavorite(MOVIE));

        signIn();
        EpisodesActivity user = openBound(animeIntent(MOVIE));
        user.findViewById(R.id.fragment_anime_details_btnFavorite).performClick();
        waitFor(() -> inList("/v4/favorite/" + UID, MOVIE));
        // Once signed in, the favourite goes to the server list and the local store stays
        // unchanged.
        assertFalse(FavoriteManager.getInstance(context).isFavorite(MOVIE));
        user.findViewById(R.id.fragment_anime_details_btnFavorite).performClick();
        waitFor(() -> !inList("/v4/favorite/" + UID, MOVIE));
    }

    @Test
    public void optionsMenuPutsTheAnimeOnTheChosenList() {
        signIn();
        EpisodesActivity a = openBound(animeIntent(MOVIE));
        View options = a.findViewById(R.id.fragment_anime_details_btnOptions);
        options.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with menu item 1, which the waits below tie to the
        // completed list, without going through the popup's own UI.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1));
        waitFor(() -> inList("/v4/user/" + UID + "/animelist/completed", MOVIE));
        settle();

        options.performClick();
        PopupMenu second = ShadowPopupMenu.getLatestPopupMenu();
        // Each options click builds a new popup, and its checked item reflects the list the anime
        // is on now.
        assertNotSame(menu, second);
        assertTrue(second.getMenu().findItem(1).isChecked());
        shadowOf(second).getOnMenuItemClickListener().onMenuItemClick(second.getMenu().findItem(2));
        waitFor(() -> inList("/v4/user/" + UID + "/animelist/on-hold", MOVIE));
        // Choosing on-hold (item 2) also takes the anime off completed, so it is on one list at a
        // time.
        assertFalse(inList("/v4/user/" + UID + "/animelist/completed", MOVIE));
        settle();
        options.performClick();
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(2).isChecked());
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(1).isChecked());

        // a reopened screen (Details selected in its bar) ticks On hold; choosing it again takes the anime off
        EpisodesActivity again = openBound(animeIntent(MOVIE));
        // A newly opened screen starts with the Details tab selected in its bottom bar.
        assertEquals(R.id.bottom_bar_episodes_activity2_actionAnimeDetails,
                ((BottomNavigationView) again.findViewById(R.id.activity_episodes_host_BottomNavigationView)).getSelectedItemId());
        again.findViewById(R.id.fragment_anime_details_btnOptions).performClick();
        PopupMenu reopened = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(reopened.getMenu().findItem(2).isChecked());
        shadowOf(reopened).getOnMenuItemClickListener().onMenuItemClick(reopened.getMenu().findItem(2));
        waitFor(() -> !inList("/v4/user/" + UID + "/animelist/on-hold", MOVIE));
        settle();
        again.findViewById(R.id.fragment_anime_details_btnOptions).performClick();
        // Items 0 to 2 are all unchecked once the anime is on no list.
        for (int i = 0; i < 3; i++) assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(i).isChecked());
    }
}
