/*
 * Drives EpisodesListFragment inside a Robolectric host activity against a StubServer started
 * fresh for each test. The tests cover watched marks, kept in LocalStore for guests and on the
 * server for signed-in sessions, and how the servers dialog resolves its links. They also check
 * the intents its buttons start, next and previous navigation, the play error path, problem
 * reports, and the menu's filter and sort. Helpers open the list and wait for its episodes, reach
 * rows once their view holders exist, and read the server's JSON over plain HTTP so assertions can
 * see what the fragment sent. The shared waitFor is called with a condition after every step whose
 * result arrives asynchronously.
 */
package app.episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.dorteza.animex.android.activities.StartFlowTest.prepare;
import static com.dorteza.animex.android.activities.StartFlowTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import app.anime.AnimeItem;
import app.auth.session.LoginMethod;
import app.auth.session.SessionManager;
import app.downloadtask.ServerLinkStore;
import app.links.LinkInfo;
import app.links.ServerEntry;
import app.storage.LocalStore;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.episodes.list.webview.EmbedPlayer;
import stubserver.StubServer;

/** The episode list, watched marks and the servers dialog against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EpisodesFlowTest {

    /**
     * KEY is the TV anime whose three episodes the server returns, and UID is the user that
     * signed-in tests save in the session and that serverMarks queries with.
     */
    private static final String KEY = "iron-garden", UID = "demo-user";
    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, so every URL in these tests is built from
        // baseUrl() rather than a fixed address.
        server = StubServer.start(0);
        prepare(server);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Paired with the start in setUp so no server or its recorded state outlives a test.
        server.stop();
    }

    /**
     * The default list is KEY as a TV anime, which yields the episodes 3, 2 and 1.
     */
    private static EpisodesListFragment openList() {
        return openList(KEY, "TV");
    }

    /** The episode list of an anime in a host activity, once loaded. */
    public static EpisodesListFragment openList(String key, String type) {
        // setup() takes the activity through create, start and resume, so the fragment can be
        // committed straight into its content view.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AnimeItem anime = new AnimeItem().setPrimaryKey(key).setTitle(key).setType(type);
        EpisodesListFragment fragment = EpisodesListFragment.newInstance(anime);
        // commitNow runs the transaction synchronously, so the fragment's view exists before the
        // wait below starts.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // Episodes arrive from the server after the commit, so returning earlier would hand
        // callers an empty list.
        waitFor(() -> !fragment.episodes.isEmpty());
        return fragment;
    }

    /**
     * Recreates the host right after adding the list, while the first request may still be
     * pending; the fragment found afterwards must still end up with every episode.
     */
    @Test
    public void aListRecreatedBeforeItsReplyLoadsTheEpisodes() {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                EpisodesListFragment.newInstance(new AnimeItem().setPrimaryKey(KEY).setTitle(KEY).setType("TV"))).commitNow();
        // recreate() destroys and rebuilds the activity, and the fragment manager restores the
        // fragment, so it is looked up again rather than reused from the line above.
        host.recreate();
        EpisodesListFragment list = (EpisodesListFragment) host.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        waitFor(() -> !list.episodes.isEmpty());
        assertEquals("3 2 1", numbers(list));
    }

    /**
     * Waits until the last adapter position has a view holder, so that every row is bound and
     * callers can click any position.
     */
    private static RecyclerView rows(EpisodesListFragment list) {
        RecyclerView rows = list.requireView().findViewById(R.id.fragment_episodes_list_episodesRecyclerView);
        waitFor(() -> rows.findViewHolderForAdapterPosition(rows.getAdapter().getItemCount() - 1) != null);
        return rows;
    }

    /**
     * Renders the list as space-separated numbers with '+' after each watched one; episodes 3, 2
     * and 1 with only 3 watched give "3+ 2 1".
     */
    private static String numbers(EpisodesListFragment f) {
        StringBuilder b = new StringBuilder();
        for (Episode e : f.episodes) b.append(e.number).append(e.watched ? "+" : "").append(' ');
        return b.toString().trim();
    }

    /**
     * Fetches KEY's episodes as UID and concatenates the numbers whose user.is_done is true, so a
     * single mark on episode 2 gives "2" and no marks give an empty string.
     */
    private String serverMarks() throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "/v4/episodes/" + KEY + "?uid=" + UID).openStream()) {
            JSONArray data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data");
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < data.length(); i++)
                if (data.getJSONObject(i).getJSONObject("user").getBoolean("is_done")) b.append(data.getJSONObject(i).getString("number"));
            return b.toString();
        }
    }

    @Test
    public void guestListShowsLocalMarksAndTheRowCheckboxTogglesThem() {
        // Seeding a local mark on episode 3 before the list opens shows that guest marks are read
        // from LocalStore when the list loads.
        new LocalStore(context).addWatched(KEY, "3");
        EpisodesListFragment list = openList();
        assertEquals("3+ 2 1", numbers(list));
        // Episodes 3 and 2 each carry a type label from the server, and episode 1 has none (null).
        assertEquals(Arrays.asList("الأخيرة", "فلر", null), Arrays.asList(list.episodes.get(0).type, list.episodes.get(1).type, list.episodes.get(2).type));

        RecyclerView rows = list.requireView().findViewById(R.id.fragment_episodes_list_episodesRecyclerView);
        // In the default newest-first order, position 2 is episode 1.
        View checkbox = rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_item_episode_checkboxEpisodeDone);
        // The first click marks episode 1 in memory, records it in ServerLinkStore and adds it to
        // LocalStore, making two local marks with episode 3's.
        checkbox.performClick();
        assertTrue(list.episodes.get(2).watched);
        assertTrue(ServerLinkStore.getInstance(context).containsEntry(KEY, "1"));
        assertEquals(2, new LocalStore(context).getWatched(KEY).size());
        // A second click removes only episode 1's local mark.
        checkbox.performClick();
        assertFalse(new LocalStore(context).getWatched(KEY).stream().anyMatch(e -> e.getEpisodeId().equals("1")));
    }

    @Test
    public void signedInMarksGoToTheServerAndComeBackWithTheList() throws Exception {
        // Saving a session for UID switches the list to reading and writing marks on the server.
        SessionManager.getInstance().saveSession(LoginMethod.FIREBASE, UID, "DemoUser", "demo@example.com", null, "t", "r", 0);
        EpisodesListFragment list = openList();
        assertEquals("3 2 1", numbers(list));
        // The mark is set through the fragment method rather than a row; the server should soon
        // report episode 2 as the only one done.
        list.setEpisodeWatched(true, "2");
        waitFor(() -> { try { return serverMarks().equals("2"); } catch (Exception e) { return false; } });
        // A freshly opened list shows the mark too, so the mark is loaded back from the server and
        // not kept only in this fragment.
        assertEquals("3 2+ 1", numbers(openList()));
        list.setEpisodeWatched(false, "2");
        waitFor(() -> { try { return serverMarks().isEmpty(); } catch (Exception e) { return false; } });
        // After unmarking, LocalStore holds nothing for KEY.
        assertTrue(new LocalStore(context).getWatched(KEY).isEmpty());
    }

    @Test
    public void serversDialogResolvesDirectAndPageLinksAndWatchSendsTheUrlAndHeaders() {
        EpisodesListFragment list = openList();
        // Index 2 is episode 1, and the same index is passed to the dialog.
        Episode episode = list.episodes.get(2);
        list.showServersDialog(episode, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog fetches four servers asynchronously, and their links are read only after
        // every one has arrived.
        waitFor(() -> episode.getServers().size() == 4);
        // Builds "name:quality,quality, " per server with "(embed)" on embed-only links, so one
        // string pins both the order of the servers and each server's links.
        StringBuilder found = new StringBuilder();
        for (ServerEntry s : episode.getServers()) {
            found.append(s.name).append(':');
            for (LinkInfo l : s.links) found.append(l.getQuality()).append(l.isEmbedOnly() ? "(embed)" : "").append(',');
            found.append(' ');
        }
        // Sorted by level, highest first.
        assertEquals("StubPage:(embed), StubEmbed:720p, StubMirror:360p, StubDirect:720p,480p, ", found.toString());
        // Server 1's first link is the one parsed from an embed page, and its video URL and
        // Referer header point at episode 1's media file and embed page.
        LinkInfo page = episode.getServers().get(1).links.get(0);
        assertEquals(server.baseUrl() + "/media/video/" + KEY + "/1/720p.mp4", page.getVideoUrl());
        assertEquals(server.baseUrl() + "/embed/" + KEY + "/1", page.getHeader("Referer"));

        // Watch on the embed-only page link and on the page link flagged embed opens the embed player
        // on the page; on a direct file the in-app player gets the video URL and the headers.
        watch(dialog, 0);
        // getNextStartedActivity returns and drops the most recent started intent, so each check
        // reads only the intent from the click just before it.
        Intent embedOnly = shadowOf(list.requireActivity()).getNextStartedActivity();
        assertEquals(EmbedPlayer.class.getName(), embedOnly.getComponent().getClassName());
        // Row 0's embed-only link opens its embed page with js=1 appended.
        assertEquals(server.baseUrl() + "/embed/" + KEY + "/1?js=1", embedOnly.getStringExtra(EmbedPlayer.EXTRA_KEY_URL));
        // Watch closes the dialog, as the isShowing check below confirms, so the dialog is opened
        // again before each further pick.
        list.showServersDialog(episode, 2);
        dialog = ShadowDialog.getLatestDialog();
        watch(dialog, 1);
        Intent embed = shadowOf(list.requireActivity()).getNextStartedActivity();
        assertEquals(EmbedPlayer.class.getName(), embed.getComponent().getClassName());
        assertEquals(page.getSourceUrl(), embed.getStringExtra(EmbedPlayer.EXTRA_KEY_URL));
        assertFalse(dialog.isShowing());

        list.showServersDialog(episode, 2);
        // Row 3 is the direct-file server, whose first quality is 720p.
        watch(ShadowDialog.getLatestDialog(), 3);
        Intent watch = shadowOf(list.requireActivity()).getNextStartedActivity();
        // The in-app player is addressed by a custom action and receives the file URL, the episode
        // number and an empty headers array for this direct link.
        assertEquals("com.dorteza.animex.player.action.VIEW", watch.getAction());
        assertEquals(server.baseUrl() + "/media/video/" + KEY + "/1/720p.mp4", watch.getDataString());
        assertEquals("1", watch.getStringExtra("episode"));
        assertEquals(0, watch.getStringArrayExtra("headers").length);
    }

    @Test
    public void dialogNextAndPreviousOpenTheNeighbourEpisodeAndHideAtTheEnds() {
        EpisodesListFragment list = openList();
        // One sort toggle switches to ascending order, so position 0 becomes episode 1.
        list.onOptionsItemSelected(menu(list).findItem(R.id.action_sort_list)); // 1 2 3
        rows(list).findViewHolderForAdapterPosition(0).itemView.performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        // On the first episode, Back is INVISIBLE rather than GONE, so it keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.dialog_servers_btnBack).getVisibility());
        // Next dismisses this dialog and opens one for episode 2, whose servers are fetched anew.
        first.findViewById(R.id.dialog_servers_btnNext).performClick();
        assertFalse(first.isShowing());
        Dialog second = ShadowDialog.getLatestDialog();
        Episode two = list.episodes.get(1);
        waitFor(() -> two.getServers().size() == 4);
        assertTrue(((TextView) second.findViewById(R.id.dialog_servers_episodeNumber)).getText().toString().contains("2"));
        // The first link carries episode 2's path, which shows the new dialog loaded the neighbour
        // rather than reusing episode 1's servers.
        assertTrue(two.getServers().get(0).links.get(0).getSourceUrl().contains("/" + KEY + "/2"));
        assertEquals(View.VISIBLE, second.findViewById(R.id.dialog_servers_btnBack).getVisibility());
        // Back returns to episode 1, and two Next presses then reach episode 3, where Next is
        // hidden.
        second.findViewById(R.id.dialog_servers_btnBack).performClick();
        assertEquals("1", list.selectedEpisode.number);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_servers_btnNext).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_servers_btnNext).performClick();
        assertEquals("3", list.selectedEpisode.number);
        assertEquals(View.INVISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.dialog_servers_btnNext).getVisibility());
    }

    private static void watch(Dialog dialog, int row) {
        pick(dialog, row, R.id.row_item_server_btnWatch);
    }

    /** In the servers dialog, once all four servers are in: the server row's first quality, then an action button. */
    private static void pick(Dialog dialog, int row, int button) {
        // The wait is for all four servers as well as the row's holder, because a partly filled
        // list would change which server a row index points to.
        RecyclerView rows = dialog.findViewById(R.id.dialog_servers_recyclerView);
        waitFor(() -> rows.getAdapter().getItemCount() == 4 && rows.findViewHolderForAdapterPosition(row) != null);
        View item = rows.findViewHolderForAdapterPosition(row).itemView;
        ((ViewGroup) item.findViewById(R.id.row_item_server_qualitiesLayout)).getChildAt(0).performClick();
        item.findViewById(button).performClick();
    }

    /** Taps the list row of an episode and, in its servers dialog, Watch on a server row; returns the started intent. */
    public static Intent watchFromList(EpisodesListFragment list, int episodeRow, int serverRow) {
        // episodeRow is a position in the list's current order, and serverRow is a position in the
        // dialog's sorted server list.
        rows(list).findViewHolderForAdapterPosition(episodeRow).itemView.performClick();
        watch(ShadowDialog.getLatestDialog(), serverRow);
        return shadowOf(list.requireActivity()).getNextStartedActivity();
    }

    @Test
    public void playEndpointErrorClosesTheDialogWithTheServerMessage() {
        EpisodesListFragment list = openList();
        // Episode "99" does not exist on the server; it is appended so that index 3 in the dialog
        // refers to it.
        Episode missing = new Episode("99", "");
        list.episodes.add(missing);
        list.showServersDialog(missing, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog closes by itself when the play request fails, so the test only waits for
        // that.
        waitFor(() -> !dialog.isShowing());
        ViewGroup toast = (ViewGroup) ShadowToast.getLatestToast().getView();
        // The toast's last child shows the server's message, which names episode 99, and no
        // servers are kept for it.
        assertTrue(((TextView) toast.getChildAt(toast.getChildCount() - 1)).getText().toString().contains("99"));
        assertTrue(missing.getServers().isEmpty());
    }

    @Test
    public void mxPlayerAdmAndOthersGetTheLinkWithItsHeadersOrTheStorePage() {
        EpisodesListFragment list = openList();
        Episode episode = list.episodes.get(2);
        // cookie is the session cookie the server sets for KEY's episode 1.
        String video = server.baseUrl() + "/media/video/" + KEY + "/1/720p.mp4", cookie = "stub_session=" + KEY + "-1";
        // With neither external app installed, each button opens that app's store page instead.
        assertEquals("https://play.google.com/store/apps/details?id=com.mxtech.videoplayer.ad", act(list, episode, R.id.row_item_server_btnMxPlayer).getDataString());
        assertEquals("https://play.google.com/store/apps/details?id=com.dv.adm", act(list, episode, R.id.row_item_server_btnAdm).getDataString());

        // Once launcher activities are registered for the two packages, the same buttons target
        // those packages directly.
        install("com.mxtech.videoplayer.pro");
        install("com.dv.adm");
        Intent mx = act(list, episode, R.id.row_item_server_btnMxPlayer);
        assertEquals("com.mxtech.videoplayer.pro", mx.getPackage());
        assertEquals(video, mx.getDataString());
        // The cookie is sent both as Cookie and Set-Cookie extras and inside headers, a flat array
        // of alternating names and values, which is why each value is read right after its name.
        assertEquals(cookie, mx.getStringExtra("Cookie"));
        assertEquals(cookie, mx.getStringExtra("Set-Cookie"));
        List<String> headers = Arrays.asList(mx.getStringArrayExtra("headers"));
        assertEquals(server.baseUrl() + "/embed/" + KEY + "/1", headers.get(headers.indexOf("Referer") + 1));
        assertEquals(cookie, headers.get(headers.indexOf("Cookie") + 1));
        Intent adm = act(list, episode, R.id.row_item_server_btnAdm);
        assertEquals("com.dv.adm", adm.getPackage());
        assertEquals(video, adm.getDataString());

        // Others starts a chooser over the video link, with the in-app player intent, cookie
        // included, first among its initial intents.
        Intent chooser = act(list, episode, R.id.row_item_server_btnOthers);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(video, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        Intent inApp = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("com.dorteza.animex.player.action.VIEW", inApp.getAction());
        assertEquals(video, inApp.getDataString());
        assertEquals(cookie, inApp.getStringExtra("Cookie"));
    }

    /** Opens the servers dialog of the episode and an action on the parsed page link (StubEmbed, row 1). */
    private static Intent act(EpisodesListFragment list, Episode episode, int button) {
        // The index passed is the episode's own position in the list.
        list.showServersDialog(episode, list.episodes.indexOf(episode));
        pick(ShadowDialog.getLatestDialog(), 1, button);
        return shadowOf(list.requireActivity()).getNextStartedActivity();
    }

    private void install(String pkg) {
        // Registers, in Robolectric's package manager, a ResolveInfo for the MAIN/LAUNCHER intent
        // naming pkg and a Main activity under it, with the application's package and process
        // names set to pkg.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = info.activityInfo.applicationInfo.processName = pkg;
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    @Test
    public void reportSendsTheChosenProblemWithTheReporter() throws Exception {
        // The session makes every report carry UID as reported_by.
        SessionManager.getInstance().saveSession(LoginMethod.FIREBASE, UID, "DemoUser", "demo@example.com", null, "t", "r", 0);
        EpisodesListFragment list = openList();
        // Position 2 is episode 1, so all three reports are filed for episode 1.
        View report = rows(list).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_item_episode_btnSendReport);
        report.performClick();
        // The negative button sends the first problem type, and waiting for the button's scaleX to
        // reach -1 lets that report finish before the next dialog opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> report.getScaleX() == -1);
        report.performClick();
        // Positive sends the second type; neutral opens a free-text dialog, shown once the looper
        // idles, whose custom view has the text field as its first child.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        report.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog other = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) other.findViewById(android.R.id.custom)).getChildAt(0)).setText("no sound after 10:00");
        other.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A one-element array lets the lambda keep the last fetched list for use after the wait.
        JSONArray[] reports = new JSONArray[1];
        waitFor(() -> { try { return (reports[0] = stubState().getJSONArray("episode_reports")).length() == 3; } catch (Exception e) { return false; } });
        String[] got = new String[3];
        for (int i = 0; i < 3; i++) {
            JSONObject r = reports[0].getJSONObject(i);
            got[i] = r.getInt("type") + " " + r.getString("primary_key") + " " + r.getString("episode") + " " + r.getString("message") + " " + r.getString("reported_by");
        }
        // Sorting orders the strings by their leading type digit, so the check does not depend on
        // arrival order: 1 is episode_not_working, 2 is bad_subtitle, and 3 is the typed text.
        Arrays.sort(got);
        assertEquals(Arrays.asList("1 " + KEY + " 1 " + context.getString(R.string.episode_not_working) + " " + UID,
                "2 " + KEY + " 1 " + context.getString(R.string.bad_subtitle) + " " + UID,
                "3 " + KEY + " 1 no sound after 10:00 " + UID), Arrays.asList(got));
    }

    /**
     * Fetches the server's /_stub/state JSON, where the reports it received appear under
     * episode_reports.
     */
    private JSONObject stubState() throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "/_stub/state").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void menuNumberFilterAndSortPickTheRightEpisodeAndAreHiddenForMovies() {
        EpisodesListFragment list = openList();
        Menu menu = menu(list);
        ((SearchView) menu.findItem(R.id.action_search_episodes_list).getActionView()).setQuery("2", false);
        RecyclerView rows = rows(list);
        assertEquals(1, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("2", list.selectedEpisode.number);
        assertEquals(1, list.selectedIndex);
        ShadowDialog.getLatestDialog().dismiss();

        ((SearchView) menu.findItem(R.id.action_search_episodes_list).getActionView()).setQuery("", false);
        list.onOptionsItemSelected(menu.findItem(R.id.action_sort_list));
        assertEquals("1 2 3", numbers(list));
        rows(list).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("1", list.selectedEpisode.number);
        ShadowDialog.getLatestDialog().dismiss();
        list.onOptionsItemSelected(menu.findItem(R.id.action_sort_list));
        assertEquals("3 2 1", numbers(list));

        // For an anime of type Movie, both the search and the sort items are hidden.
        Menu movie = menu(openList("starlight-couriers-movie", "Movie"));
        assertFalse(movie.findItem(R.id.action_search_episodes_list).isVisible());
        assertFalse(movie.findItem(R.id.action_sort_list).isVisible());
    }

    private static Menu menu(EpisodesListFragment list) {
        // A PopupMenu anchored on the list's view supplies an empty Menu into which the fragment
        // inflates its options, so no toolbar is needed.
        Menu menu = new PopupMenu(list.requireActivity(), list.requireView()).getMenu();
        list.onCreateOptionsMenu(menu, list.requireActivity().getMenuInflater());
        return menu;
    }
}
