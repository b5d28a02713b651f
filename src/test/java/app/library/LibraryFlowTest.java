/*
 * Runs the home screen, the library tabs, schedule, news, anime order, related anime and profile
 * list screens under Robolectric, against a StubServer started fresh for each test. Data is seeded
 * either locally, through FavoriteDatabase and HistoryStorage, or through the server's HTTP
 * endpoints as UID, before the screen opens. Screens start through MainActivity with a bottom-bar
 * tab, through FragmentsLoaderActivity with a fragment name, or directly by intent. Each test then
 * waits for the adapter count it expects and compares row texts, which rows, texts and row flatten
 * into strings and expose publicly for other tests.
 */
package app.library;

import static com.dorteza.animex.android.activities.StartFlowTest.findList;
import static com.dorteza.animex.android.activities.StartFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.dorteza.animex.android.R;
import com.dorteza.animex.android.activities.FragmentsLoaderActivity;
import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.activities.RelatedActivity;
import com.dorteza.animex.android.activities.StartFlowTest;
import com.dorteza.animex.android.activities.ViewNewsActivity;
import com.dorteza.animex.android.auth.ui.LoginActivity;
import com.dorteza.animex.android.episodes.list.neweplist.EpisodesActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.anime.AnimeItem;
import app.auth.session.LoginMethod;
import app.auth.session.SessionManager;
import app.notifications.NotificationSubscriptions;
import app.res.ApiConfig;
import app.theme.FavoriteDatabase;
import app.theme.HistoryStorage;
import app.ui.animelist.BaseListFragment;
import app.ui.animelist.FavoriteFragment;
import app.ui.dialog.AnimeStoryDialog;
import cn.pedant.SweetAlert.SweetAlertDialog;
import stubserver.StubServer;

/** Home, My library, schedule, news, order, related and the user's lists against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LibraryFlowTest {

    /**
     * UID keys the server-side lists that add seeds, and signIn saves it as the session user.
     */
    private static final String UID = "demo-user";
    private StubServer server;

    @Before
    public void setUp() {
        // Port 0 lets the server take any free port, and prepare points the run at it before any
        // screen starts.
        server = StubServer.start(0);
        StartFlowTest.prepare(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Each row's non-empty texts, "|"-joined. */
    public static List<String> rows(RecyclerView list) {
        // Walks adapter positions rather than attached children, so rows scrolled out of view are
        // included through row().
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) out.add(texts(row(list, i)));
        return out;
    }

    /**
     * Depth-first walk: a TextView yields its text plus "|" unless it is empty, a ViewGroup joins
     * its children, and any other view yields nothing, so a title and type row gives "Ghost
     * Signal|ONA|".
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).length() == 0 ? "" : ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Row i as laid out, or else bound on a fresh holder (so off-screen rows count too). */
    public static View row(RecyclerView list, int i) {
        RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(i);
        if (h != null) return h.itemView;
        // With no holder laid out, a new holder is created and bound for that position but never
        // attached to the list.
        h = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
        list.getAdapter().bindViewHolder(h, i);
        return h.itemView;
    }

    /**
     * Sends the request with a uid header and reads the error stream when the status is 400 or
     * above, so a failing call still returns its JSON body rather than throwing.
     */
    private JSONObject call(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("uid", UID);
        try (java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private void add(String list, String key) throws Exception {
        // Posts primary_key to a list endpoint and requires the reply's error flag to be false.
        assertFalse(call("POST", list + "?primary_key=" + key).getBoolean("error"));
    }

    private static void signIn() {
        // Saves a FIREBASE session for UID; screens that follow the session then switch to server
        // data.
        SessionManager.getInstance().saveSession(LoginMethod.FIREBASE, UID, "DemoUser", "demo@example.com", null, "t", "r", 0);
    }

    private static RecyclerView listOf(Fragment f) {
        // A fragment's view may not exist yet right after its tab or page is shown, so the wait
        // comes before findList.
        waitFor(() -> f.getView() != null);
        return findList(f.requireView());
    }

    private static Activity loader(String fragment) {
        // The fragment extra names which screen the loader shows, and tests then find it in
        // content_main.
        return Robolectric.buildActivity(FragmentsLoaderActivity.class, new Intent().putExtra("fragment", fragment)).setup().get();
    }

    private static MainActivity main(int tab) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.activity_main_bottomBar)).setSelectedItemId(tab);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Shows library tab i and returns its page fragment. */
    private static Fragment libraryTab(MainActivity main, int i) {
        // Pages are looked up by the tag "f" plus the index, and waiting for isResumed also
        // ensures the page is the current one, not merely created.
        ViewPager2 pager = main.findViewById(R.id.fragment_library_viewPager);
        pager.setCurrentItem(i, false);
        Fragment[] f = new Fragment[1];
        waitFor(() -> (f[0] = main.getSupportFragmentManager().findFragmentByTag("f" + i)) != null && f[0].isResumed());
        return f[0];
    }

    @Test
    public void homeListsNewestEpisodesAndATapRecordsHistoryAndOpensTheAnime() {
        // Home shows four newest episodes; tapping row 0 stores its key as the only history entry
        // and starts EpisodesActivity for that anime.
        MainActivity main = main(R.id.main_bottom_bar_itemHome);
        RecyclerView list = listOf(main.getSupportFragmentManager().findFragmentById(R.id.content_main));
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        List<String> rows = rows(list);
        assertTrue(rows.toString(), rows.get(0).contains("Starlight Couriers: Last Delivery") && rows.get(1).contains("Ghost Signal"));

        row(list, 0).performClick();
        assertEquals(List.of("starlight-couriers-movie"), HistoryStorage.getInstance(main).getKeys());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(EpisodesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("starlight-couriers-movie", AnimeItem.fromIntent(next).getPrimaryKey());
    }

    @Test
    public void favouritesComeFromTheLocalDatabaseAsGuestAndFromTheServerOnceSignedIn() throws Exception {
        // One favourite is local and a different one is on the server, so the single row shown
        // reveals which source is read.
        new FavoriteDatabase(RuntimeEnvironment.getApplication()).addFavorite("iron-garden", "Iron Garden");
        add("/v4/favorite/" + UID, "moonlit-bakery");
        MainActivity main = main(R.id.main_bottom_bar_itemMyLibrary);
        Fragment favourites = libraryTab(main, 0);
        RecyclerView list = listOf(favourites);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Iron Garden|", rows(list).get(0));

        ((FavoriteFragment) favourites).loadMore(20); // as scrolling past a full page does: the next page starts at 20
        signIn(); // the list follows the session, from its first page
        // After signing in, the list must hold exactly the server's one favourite, despite the
        // paging offset advanced above.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && rows(list).get(0).equals("Moonlit Bakery|"));
    }

    @Test
    public void ownListsAskGuestsToSignIn() {
        MainActivity main = main(R.id.main_bottom_bar_itemMyLibrary);
        // Tabs 2, 3 and 4 are the user's own lists; for a guest each shows a login prompt whose
        // confirm starts LoginActivity, after the one second of idling below.
        for (int tab : new int[] {2, 3, 4}) {
            libraryTab(main, tab);
            SweetAlertDialog prompt = (SweetAlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(prompt.isShowing());
            assertEquals(main.getString(R.string.you_have_to_login_first), prompt.getTitleText());
            prompt.findViewById(R.id.confirm_button).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void signedInListsShowTheServerListsAndASwipeRemovesOrPutsTheRowBack() throws Exception {
        // Seeds two watching, one on-hold and one completed anime on the server before signing in.
        String lists = "/v4/user/" + UID + "/animelist/";
        add(lists + "watching", "iron-garden");
        add(lists + "watching", "ghost-signal");
        add(lists + "on-hold", "sword-of-dawn");
        add(lists + "completed", "moonlit-bakery");
        signIn();
        MainActivity main = main(R.id.main_bottom_bar_itemMyLibrary);

        BaseListFragment watching = (BaseListFragment) libraryTab(main, 2);
        RecyclerView list = listOf(watching);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(List.of("Ghost Signal|", "Iron Garden|"), rows(list));
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        // onItemSwiped is called directly instead of a touch gesture; the row disappears at once,
        // and the server's watching list then drops to one entry.
        watching.onItemSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
        assertEquals(List.of("Iron Garden|"), rows(list));
        waitFor(() -> { try { return call("GET", lists + "watching").getJSONArray("data").length() == 1; } catch (Exception e) { return false; } });
        // a DELETE that fails once the user has left the list puts the row back, without a crash
        call("DELETE", lists + "watching/iron-garden");
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        watching.onItemSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
        // The fragment is removed right after the swipe, so the failing DELETE's reply arrives
        // once it has left; the row must still come back and nothing may crash.
        watching.getParentFragmentManager().beginTransaction().remove(watching).commitNow();
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        BaseListFragment onHold = (BaseListFragment) libraryTab(main, 3);
        RecyclerView held = listOf(onHold);
        waitFor(() -> held.getAdapter().getItemCount() == 1);
        call("DELETE", lists + "on-hold/sword-of-dawn"); // gone on the server: the DELETE fails
        waitFor(() -> held.findViewHolderForAdapterPosition(0) != null);
        // The row vanishes at once (count 0), then returns together with a toast naming the key,
        // because the DELETE fails.
        onHold.onItemSwiped(held.findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
        assertEquals(0, held.getAdapter().getItemCount());
        waitFor(() -> held.getAdapter().getItemCount() == 1);
        assertEquals("Sword of Dawn|", rows(held).get(0));
        assertTrue(texts(ShadowToast.getLatestToast().getView()).contains("sword-of-dawn"));

        RecyclerView completed = listOf(libraryTab(main, 4));
        waitFor(() -> completed.getAdapter().getItemCount() == 1);
        // The completed tab shows its single seeded anime.
        assertEquals("Moonlit Bakery|", rows(completed).get(0));
    }

    /** Destroys and rebuilds f's view, keeping f, as leaving it on the back stack and coming back does; returns its list once settled. */
    private static RecyclerView recreateView(Fragment f) {
        // Detaching and then attaching destroys and rebuilds the view while the same fragment
        // instance stays in the manager.
        f.getParentFragmentManager().beginTransaction().detach(f).commitNow();
        f.getParentFragmentManager().beginTransaction().attach(f).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        SwipeRefreshLayout pull = f.requireView().findViewById(R.id.base_recycler_view_fragment_swipeRefreshLayout);
        // Waiting for the refresh indicator to stop lets any reload finish, so rows added again on
        // top of kept ones would show up as a higher count.
        waitFor(() -> !pull.isRefreshing());
        return findList(f.requireView());
    }

    @Test
    public void homeNewsAndFavouritesKeepTheirRowsOnceWhenTheirViewIsRebuilt() {
        new FavoriteDatabase(RuntimeEnvironment.getApplication()).addFavorite("iron-garden", "Iron Garden");
        Fragment[] screens = {main(R.id.main_bottom_bar_itemHome).getSupportFragmentManager().findFragmentById(R.id.content_main),
                ((FragmentActivity) loader("NewsListFragment")).getSupportFragmentManager().findFragmentById(R.id.content_main),
                ((FragmentActivity) loader("FavoriteFragment")).getSupportFragmentManager().findFragmentById(R.id.content_main)};
        // Expected rows: home 4, news 3, and favourites 1 for the local favourite.
        int[] counts = {4, 3, 1};
        for (int i = 0; i < screens.length; i++) {
            RecyclerView list = listOf(screens[i]);
            int count = counts[i];
            waitFor(() -> list.getAdapter().getItemCount() == count);
            // The count after the rebuild must equal the count before it, so rows are neither lost
            // nor doubled.
            assertEquals(screens[i].toString(), count, recreateView(screens[i]).getAdapter().getItemCount());
        }
    }

    @Test
    public void recentlyViewedShowsTheHistoryNewestFirst() {
        HistoryStorage history = HistoryStorage.getInstance(RuntimeEnvironment.getApplication());
        // Keys are added oldest first, so the last one added must be the top row.
        history.add("iron-garden");
        history.add("ghost-signal");
        history.add("moonlit-bakery");
        MainActivity main = main(R.id.main_bottom_bar_itemMyLibrary);
        // Library tab 5 shows the viewing history.
        RecyclerView list = listOf(libraryTab(main, 5));
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        List<String> rows = rows(list);
        assertTrue(rows.toString(), rows.get(0).contains("Moonlit Bakery") && rows.get(1).contains("Ghost Signal") && rows.get(2).contains("Iron Garden"));
    }

    @Test
    public void scheduleGroupsByDayAndTheBellSubscribes() {
        Activity activity = loader("EpisodesScheduleFragment");
        RecyclerView list = findList(activity.findViewById(R.id.content_main));
        // Six rows: three day headers, each followed by one anime.
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        assertEquals(List.of("Sunday|", "Ghost Signal|ONA|", "Tuesday|", "Moonlit Bakery|TV|", "Friday|", "Starlight Couriers|TV|"), rows(list));
        // a day's header is one line high and that day's anime is on screen under it
        View sunday = list.findViewHolderForAdapterPosition(0).itemView;
        // A header under a quarter of the list's height, with the anime row bound beneath it,
        // covers both parts of the check above.
        assertTrue(sunday.getHeight() < list.getHeight() / 4 && list.findViewHolderForAdapterPosition(1) != null);
        ViewGroup r = (ViewGroup) row(list, 3);
        // The bell is the last child of position 3, Moonlit Bakery; one click subscribes it in
        // NotificationSubscriptions and a second unsubscribes it.
        View bell = r.getChildAt(r.getChildCount() - 1);
        assertEquals(View.VISIBLE, bell.getVisibility());
        bell.performClick();
        NotificationSubscriptions subs = NotificationSubscriptions.getInstance(activity);
        assertTrue(subs.isSubscribed("moonlit-bakery"));
        bell.performClick();
        assertFalse(subs.isSubscribed("moonlit-bakery"));
    }

    @Test
    public void scheduleServerErrorShowsAToast() {
        // Port 1 on the loopback address makes the schedule request fail, so a toast with some
        // text appears and the list stays empty.
        ApiConfig.baseUrl = "http://127.0.0.1:1";
        Activity activity = loader("EpisodesScheduleFragment");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(texts(ShadowToast.getLatestToast().getView()).length() > 1);
        assertEquals(0, findList(activity.findViewById(R.id.content_main)).getAdapter().getItemCount());
    }

    @Test
    public void newsListOpensTheArticle() {
        Activity activity = loader("NewsListFragment");
        RecyclerView list = findList(activity.findViewById(R.id.content_main));
        // Also waits for position 2's holder so that every row is laid out before rows() and the
        // click.
        waitFor(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(2) != null);
        assertTrue(rows(list).get(0).startsWith("Ghost Signal streams weekly"));
        row(list, 1).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewNewsActivity.class.getName(), open.getComponent().getClassName());
        // Row 1 opens ViewNewsActivity with ID 2, and that activity then loads the article's title
        // and HTML body into its WebView.
        assertEquals(2, open.getIntExtra("ID", -1));

        ViewNewsActivity news = Robolectric.buildActivity(ViewNewsActivity.class, open).setup().get();
        android.webkit.WebView web = news.findViewById(R.id.activity_view_news_web_view);
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Moonlit Bakery second cour announced") && html.contains("<p>More night shifts are coming.</p>"));
    }

    @Test
    public void orderAnimeChecksTheLinkThenSendsIt() throws Exception {
        Activity activity = loader("OrderAnimeFragment");
        TextView url = activity.findViewById(R.id.activity_order_anime_animeUrl);
        View send = activity.findViewById(R.id.activity_order_anime_btn_insert);
        send.performClick();
        // An empty field gets the fill_in_the_field error, and an example.com address is also
        // rejected with some error.
        assertEquals(activity.getString(R.string.fill_in_the_field), String.valueOf(url.getError()));
        url.setText("https://example.com/anime/5");
        // The error is cleared first, so the next check sees only an error set by this click.
        url.setError(null);
        send.performClick();
        assertTrue(url.getError() != null);

        url.setText("https://myanimelist.net/anime/4242/Brand_New");
        send.performClick();
        // An accepted link clears the field, and the server records the order with mal_id 4242
        // taken from the URL's path.
        waitFor(() -> url.getText().length() == 0);
        assertEquals(4242, call("GET", "/_stub/state").getJSONArray("orders").getJSONObject(0).getInt("mal_id"));
    }

    @Test
    public void relatedAnimeAreGroupedByTypeAndTheStoryDialogLoads() {
        Intent start = new Intent().putExtras(AnimeItem.toBundle(new AnimeItem().setPrimaryKey("iron-garden").setTitle("Iron Garden")));
        RelatedActivity related = Robolectric.buildActivity(RelatedActivity.class, start).setup().get();
        RecyclerView list = related.findViewById(R.id.recycler_view_recycler_view);
        // iron-garden has two related rows, and the second contains Sword of Dawn.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertTrue(rows(list).get(1).contains("Sword of Dawn"));

        // The story dialog loads iron-garden's story text and adds three children to its genres
        // layout.
        AnimeStoryDialog story = AnimeStoryDialog.create(related).loadAnime("Iron Garden", "iron-garden");
        story.show();
        TextView text = story.findViewById(R.id.dialog_anime_story_textStory);
        waitFor(() -> text.length() > 0);
        assertEquals("A pilot grows flowers inside a retired war machine.", text.getText().toString());
        assertEquals(3, ((ViewGroup) story.findViewById(R.id.dialog_anime_story_genresFlexboxLayout)).getChildCount());
    }

    @Test
    public void profileListsShowTheUsersLists() throws Exception {
        String lists = "/v4/user/" + UID + "/animelist/";
        // Each list gets one seeded anime, so every screen must show exactly the one that belongs
        // to it.
        add(lists + "completed", "iron-garden");
        add(lists + "watching", "ghost-signal");
        add(lists + "on-hold", "moonlit-bakery");
        add("/v4/favorite/" + UID, "sword-of-dawn");
        // the live useranimelist screens and the older myanimelist ones, both started by intent
        String[][] screens = {{"useranimelist.CompletedListActivity", "Iron Garden|"}, {"useranimelist.CurrentlyWatchingListActivity", "Ghost Signal|"},
                {"useranimelist.OnHoldListActivity", "Moonlit Bakery|"}, {"myanimelist.CompletedListActivity", "Iron Garden|"},
                {"myanimelist.CurrentlyWatchingListActivity", "Ghost Signal|"}, {"myanimelist.OnHoldListActivity", "Moonlit Bakery|"},
                {"myanimelist.FavoriteListActivity", "Sword of Dawn|"}};
        for (String[] screen : screens) {
            // Each screen is built by class name from the profile package with uid and username
            // extras, and asSubclass fails at once for a class that is not an Activity.
            Activity a = Robolectric.buildActivity(Class.forName("com.dorteza.animex.android.profile." + screen[0]).asSubclass(Activity.class),
                    new Intent().putExtra("uid", UID).putExtra("username", "DemoUser")).setup().get();
            RecyclerView list = findList(a.getWindow().getDecorView());
            waitFor(() -> list.getAdapter().getItemCount() == 1);
            // The screen name is the assertion message, so a failure names the screen that showed
            // the wrong row.
            assertEquals(screen[0], screen[1], rows(list).get(0));
        }
    }
}
