/*
 * Drives the character and people screens under Robolectric against a local stub server, checking
 * their lists, search, favourites, navigation and error handling. Each test starts a server and
 * passes it to StartFlowTest.prepare, and stops it afterwards. Screens are built with Robolectric
 * controllers, and waitFor polls until their asynchronous loads show up. Small helpers find a
 * screen's list, take the next launched activity and build the options menu by hand. One test
 * points ApiConfig's character API address at a local HttpServer whose replies lack fields.
 */
package app.characters;

import static com.dorteza.animex.android.activities.StartFlowTest.findList;
import static com.dorteza.animex.android.activities.StartFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.anime.AnimeItem;
import app.anime.model.CharacterModel;
import app.anime.model.VoiceActorModel;
import app.auth.session.LoginMethod;
import app.auth.session.SessionManager;
import app.details.DetailsFlowTest;
import app.res.ApiConfig;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.activities.FragmentsLoaderActivity;
import com.dorteza.animex.android.activities.StartFlowTest;
import com.dorteza.animex.android.auth.ui.LoginActivity;
import com.dorteza.animex.android.characters.AnimeCharactersListActivity;
import com.dorteza.animex.android.characters.CharacterDetailsActivity;
import com.dorteza.animex.android.characters.PersonDetailsActivity;
import com.dorteza.animex.android.characters.SearchForCharacterActivity;
import com.dorteza.animex.android.episodes.list.neweplist.EpisodesActivity;
import stubserver.StubServer;

/** Characters and people on the character API: top list, search, details, favourites, cast list. */
@RunWith(RobolectricTestRunner.class)
public class CharactersFlowTest {

    /**
     * Started in setUp and stopped in tearDown, so each test gets its own server.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start(0);
        StartFlowTest.prepare(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Searches the whole window's view tree for the screen's RecyclerView.
     */
    private static RecyclerView list(Activity a) {
        return findList(a.getWindow().getDecorView());
    }

    /**
     * Takes the next started activity off Robolectric's queue, so each call consumes one launch.
     * If nothing was started, the null intent makes this throw.
     */
    private static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** The options menu as the screen builds it (Robolectric does not create it for the action bar). */
    private static Menu menu(Activity a) {
        // Half a second of idling lets the screen's pending main-thread work run first, so the
        // menu reflects what has already loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A MenuBuilder is a concrete Menu the activity can inflate into. The action views of its
        // items are then reachable through findItem.
        Menu m = new androidx.appcompat.view.menu.MenuBuilder(a);
        a.onCreateOptionsMenu(m);
        return m;
    }

    /**
     * Opens the details screen for a character with the given id, and waits until its list holds
     * the two rows the server's data gives that character. The name is only a label here.
     */
    private CharacterDetailsActivity character(int id) {
        CharacterModel c = new CharacterModel();
        c.setMalId(id);
        c.setName("Mira Vance");
        // setup() runs create, start, resume and visible, so the screen starts loading at once.
        CharacterDetailsActivity a = Robolectric.buildActivity(CharacterDetailsActivity.class, new Intent().putExtras(c.toBundle())).setup().get();
        waitFor(() -> list(a).getAdapter().getItemCount() == 2);
        return a;
    }

    @Test
    public void topListPagesToTheEndAndSearchFindsByName() {
        // Hosts the top characters list. The comment below explains why seven rows, the last of
        // type 0, means both pages arrived and no loading row is left.
        FragmentsLoaderActivity top = Robolectric.buildActivity(FragmentsLoaderActivity.class,
                new Intent().putExtra("fragment", "CharactersListFragment")).setup().get();
        // five a page: the second page loads as soon as the end of the first is on screen, and is the last
        waitFor(() -> list(top).getAdapter().getItemCount() == 7 && list(top).getAdapter().getItemViewType(6) == 0);

        SearchForCharacterActivity search = Robolectric.buildActivity(SearchForCharacterActivity.class).setup().get();
        // Before any query, the search screen lists five characters.
        waitFor(() -> list(search).getAdapter().getItemCount() == 5);
        SearchView box = (SearchView) menu(search).findItem(R.id.appbar_searchItem).getActionView();
        // Submitting a query (true) fires the search, which narrows the list to the one character
        // matching the name.
        box.setQuery("kaede", true);
        waitFor(() -> list(search).getAdapter().getItemCount() == 1);
        // A query of only spaces is submitted, then the looper is idled for a second. The single
        // earlier result must still be shown, so blank text starts no new search.
        box.setQuery("  ", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, list(search).getAdapter().getItemCount());
        // Tapping the row launches a screen whose extras carry that character as a bundle, with id
        // 91003.
        list(search).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(91003, CharacterModel.fromBundle(open.getExtras()).getMalId());
    }

    @Test
    public void favouriteAsksGuestsToSignInAndIsKeptOnTheServerWhenSignedIn() throws Exception {
        // No session has been saved yet in this test, so the favourite tap must leave the toggle
        // unchecked and launch LoginActivity.
        CharacterDetailsActivity guest = character(91001);
        ToggleButton toggle = menu(guest).findItem(R.id.menu_character_details_activity_actionFavorite).getActionView().findViewById(R.id.menu_favorite_toggle_button_tb);
        toggle.performClick();
        assertFalse(toggle.isChecked());
        assertEquals(LoginActivity.class.getName(), started(guest));

        // With a session for the shared test uid saved, the screens opened next act for that user.
        SessionManager.getInstance().saveSession(LoginMethod.FIREBASE, DetailsFlowTest.UID, "DemoUser", "demo@example.com", null, "t", "r", 0);
        CharacterDetailsActivity user = character(91001);
        Menu m = menu(user);
        ToggleButton fav = m.findItem(R.id.menu_character_details_activity_actionFavorite).getActionView().findViewById(R.id.menu_favorite_toggle_button_tb);
        // The count shown beside the toggle starts at 0 and becomes 1 once the tap is answered.
        TextView count = m.findItem(R.id.menu_character_details_activity_actionFavoriteCount).getActionView().findViewById(R.id.row_item_textView);
        assertEquals("0", count.getText().toString());
        fav.performClick();
        waitFor(() -> "1".equals(count.getText().toString()));
        // Reads the server's own favourites for the uid to confirm the write reached it.
        JSONArray favs = DetailsFlowTest.get(server, "/v4/characters/favorite/" + DetailsFlowTest.UID).getJSONArray("data");
        assertEquals(91001, favs.getJSONObject(0).getInt("mal_id"));

        // the user's favourite characters list shows it; signed out it empties, another account gets
        // its own (here none: the server does not know it), and the user signed in again gets theirs
        ActivityController<FragmentsLoaderActivity> ownScreen = Robolectric.buildActivity(FragmentsLoaderActivity.class,
                new Intent().putExtra("fragment", "FavoriteCharactersFragment")).setup();
        FragmentsLoaderActivity own = ownScreen.get();
        waitFor(() -> list(own).getAdapter().getItemCount() == 1);
        // Each pass signs out and resumes the screen, which must then show no rows. It then signs
        // in as the pass's uid and resumes again. The other uid ends with 0 rows, and the original
        // uid gets its 1 row back.
        for (String uid : new String[] {"other-user", DetailsFlowTest.UID}) {
            SessionManager.getInstance().clearSession();
            ownScreen.pause().resume();
            assertEquals(0, list(own).getAdapter().getItemCount());
            SessionManager.getInstance().saveSession(LoginMethod.FIREBASE, uid, "DemoUser", "demo@example.com", null, "t", "r", 0);
            ownScreen.pause().resume();
            // With 1 expected, the row must also be a real item (view type 0), not a loading row.
            int shown = uid.equals(DetailsFlowTest.UID) ? 1 : 0;
            waitFor(() -> list(own).getAdapter().getItemCount() == shown && (shown == 0 || list(own).getAdapter().getItemViewType(0) == 0));
        }

        // Tapping again removes the favourite. The count drops to 0, the screen's result becomes
        // RESULT_OK with action "remove", and the server's list empties.
        fav.performClick();
        waitFor(() -> "0".equals(count.getText().toString()));
        assertEquals(Activity.RESULT_OK, shadowOf(user).getResultCode());
        assertEquals("remove", shadowOf(user).getResultIntent().getAction());
        assertEquals(0, DetailsFlowTest.get(server, "/v4/characters/favorite/" + DetailsFlowTest.UID).getJSONArray("data").length());
    }

    @Test
    public void aReplyWithAnEntryLackingAFieldLeavesNoLoadingRow() throws Exception {
        // the character API answers once the screen shows its loading row (or after two seconds)
        CountDownLatch[] shown = new CountDownLatch[1];
        // A local HTTP server on the loopback address and a free port answers the character API
        // for this test.
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bad.createContext("/", ex -> {
            // Each request waits on the current latch, for up to two seconds, so the reply comes
            // only after the screen has had time to show its loading row.
            try { shown[0].await(2, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            // People requests get a voices entry holding only a role. All other paths get entries
            // holding only mal_id. Either way the reply lacks fields the screens read.
            byte[] body = (ex.getRequestURI().getPath().contains("/people/") ? "{\"data\":{\"voices\":[{\"role\":\"Main\"}]}}"
                    : "{\"characters\":[{\"mal_id\":1}],\"data\":[{\"mal_id\":1}]}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        bad.start();
        // Points the app's character API address at this server, so both screens' requests come
        // here.
        ApiConfig.characterApiUrl = "http://127.0.0.1:" + bad.getAddress().getPort();
        try {
            // A cast list and a person's details screen, each given just the id its request needs.
            ActivityController<?>[] screens = {
                    Robolectric.buildActivity(AnimeCharactersListActivity.class, new Intent().putExtras(AnimeItem.toBundle(new AnimeItem().setMalId(90001).setTitle("x")))),
                    Robolectric.buildActivity(PersonDetailsActivity.class, new Intent().putExtras(new VoiceActorModel("Aoi", null, "Japanese", 92001).toBundle()))};
            for (ActivityController<?> screen : screens) {
                // Each screen gets a new latch, because a latch that has been counted down cannot
                // be reset.
                shown[0] = new CountDownLatch(1);
                Activity a = (Activity) screen.setup().get();
                // 100 ms of idling lets the screen show its loading row before the latch releases
                // the reply.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                shown[0].countDown();
                // After the reply, the adapter must be empty. After another half second, the list
                // must have no child views, so no loading row is left behind. The class name
                // labels which screen failed.
                waitFor(() -> list(a).getAdapter().getItemCount() == 0);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                assertEquals(a.getClass().getSimpleName(), 0, list(a).getChildCount());
            }
        } finally {
            // stop(0) shuts the server without a grace period, and sits in finally so it runs even
            // after a failed assertion.
            bad.stop(0);
        }
    }

    @Test
    public void rolesOpenTheAnimeAndTheVoiceActorWhoseRolesOpenCharacters() {
        CharacterDetailsActivity a = character(91001);
        // A role row has two clickable children: child 0 opens the anime, and child 1 opens the
        // voice actor.
        ViewGroup row = (ViewGroup) list(a).findViewHolderForAdapterPosition(0).itemView;
        row.getChildAt(0).performClick();
        // The anime launch is awaited before it is taken, because it may be queued only after
        // further asynchronous work.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent anime = shadowOf(a).getNextStartedActivity();
        assertEquals(EpisodesActivity.class.getName(), anime.getComponent().getClassName());
        // The launched intent carries the anime, and its id must be 90001.
        assertEquals(90001, AnimeItem.fromIntent(anime).getMalId());

        row.getChildAt(1).performClick();
        Intent person = shadowOf(a).getNextStartedActivity();
        assertEquals(PersonDetailsActivity.class.getName(), person.getComponent().getClassName());
        assertEquals(92001, VoiceActorModel.fromBundle(person.getExtras()).getMalId());

        // The voice actor's screen is built from the very intent the row launched, so it receives
        // the extras the row put there.
        PersonDetailsActivity p = Robolectric.buildActivity(PersonDetailsActivity.class, person).setup().get();
        // Three rows, the first a real item. The half-second idle that follows lets the rows lay
        // out, so a holder exists for position 2.
        waitFor(() -> list(p).getAdapter().getItemCount() == 3 && list(p).getAdapter().getItemViewType(0) == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ((ViewGroup) list(p).findViewHolderForAdapterPosition(2).itemView).getChildAt(1).performClick();
        Intent character = shadowOf(p).getNextStartedActivity();
        assertEquals(91003, CharacterModel.fromBundle(character.getExtras()).getMalId());
    }

    @Test
    public void animeCastListPairsEachCharacterWithItsActor() {
        Intent intent = new Intent().putExtras(AnimeItem.toBundle(new AnimeItem().setMalId(90001).setTitle("Starlight Couriers")));
        AnimeCharactersListActivity a = Robolectric.buildActivity(AnimeCharactersListActivity.class, intent).setup().get();
        // Two cast rows, the first a real item. Idling then lets the rows lay out, so a view
        // holder exists for position 0.
        waitFor(() -> list(a).getAdapter().getItemCount() == 2 && list(a).getAdapter().getItemViewType(0) == 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ViewGroup row = (ViewGroup) list(a).findViewHolderForAdapterPosition(0).itemView;
        // Only the start of the name text is checked, so the row may show more after the name.
        assertTrue(((TextView) row.getChildAt(0).findViewById(R.id.name)).getText().toString().startsWith("Mira Vance"));
        // Child 0 opens the character's details (id 91001), and child 1 opens the voice actor's
        // screen (id 92001).
        row.getChildAt(0).performClick();
        Intent character = shadowOf(a).getNextStartedActivity();
        assertEquals(CharacterDetailsActivity.class.getName(), character.getComponent().getClassName());
        assertEquals(91001, CharacterModel.fromBundle(character.getExtras()).getMalId());
        row.getChildAt(1).performClick();
        Intent person = shadowOf(a).getNextStartedActivity();
        assertEquals(92001, VoiceActorModel.fromBundle(person.getExtras()).getMalId());

        // an unknown anime: the server's error comes back as a dialog offering Close / Retry
        AnimeCharactersListActivity missing = Robolectric.buildActivity(AnimeCharactersListActivity.class,
                new Intent().putExtras(AnimeItem.toBundle(new AnimeItem().setMalId(1).setTitle("x")))).setup().get();
        // An anime with id 1 is unknown to the server. An error dialog must appear while the list
        // stays empty.
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null && list(missing).getAdapter().getItemCount() == 0);
        // Pressing the dialog's cancel button must finish the screen.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        assertTrue(missing.isFinishing());
    }
}
