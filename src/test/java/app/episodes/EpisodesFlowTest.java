package app.episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.anime.AnimeItem;
import app.auth.session.LoginMethod;
import app.auth.session.SessionManager;
import app.downloadtask.ServerLinkStore;
import app.links.LinkInfo;
import app.links.ServerEntry;
import app.res.ApiConfig;
import app.storage.LocalStore;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.episodes.list.webview.EmbedPlayer;
import stubserver.StubServer;

/** The episode list, watched marks and the servers dialog against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EpisodesFlowTest {

    private static final String KEY = "iron-garden", UID = "demo-user";
    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        ApiConfig.baseUrl = server.baseUrl();
        context = RuntimeEnvironment.getApplication();
        SessionManager.initialize(context).clearSession();
        Field instance = ServerLinkStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException ignored) { }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private EpisodesListFragment openList() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AnimeItem anime = new AnimeItem().setPrimaryKey(KEY).setTitle("Iron Garden").setType("TV");
        EpisodesListFragment fragment = EpisodesListFragment.newInstance(anime);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        waitFor(() -> fragment.episodes.size() == 3);
        return fragment;
    }

    private static String numbers(EpisodesListFragment f) {
        StringBuilder b = new StringBuilder();
        for (Episode e : f.episodes) b.append(e.number).append(e.watched ? "+" : "").append(' ');
        return b.toString().trim();
    }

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
        new LocalStore(context).addWatched(KEY, "3");
        EpisodesListFragment list = openList();
        assertEquals("3+ 2 1", numbers(list));
        assertEquals(Arrays.asList("الأخيرة", "فلر", null), Arrays.asList(list.episodes.get(0).type, list.episodes.get(1).type, list.episodes.get(2).type));

        RecyclerView rows = list.requireView().findViewById(R.id.fragment_episodes_list_episodesRecyclerView);
        View checkbox = rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_item_episode_checkboxEpisodeDone);
        checkbox.performClick();
        assertTrue(list.episodes.get(2).watched);
        assertTrue(ServerLinkStore.getInstance(context).containsEntry(KEY, "1"));
        assertEquals(2, new LocalStore(context).getWatched(KEY).size());
        checkbox.performClick();
        assertFalse(new LocalStore(context).getWatched(KEY).stream().anyMatch(e -> e.getEpisodeId().equals("1")));
    }

    @Test
    public void signedInMarksGoToTheServerAndComeBackWithTheList() throws Exception {
        SessionManager.getInstance().saveSession(LoginMethod.FIREBASE, UID, "DemoUser", "demo@example.com", null, "t", "r", 0);
        EpisodesListFragment list = openList();
        assertEquals("3 2 1", numbers(list));
        list.setEpisodeFavorite(true, "2");
        waitFor(() -> { try { return serverMarks().equals("2"); } catch (Exception e) { return false; } });
        assertEquals("3 2+ 1", numbers(openList()));
        list.setEpisodeFavorite(false, "2");
        waitFor(() -> { try { return serverMarks().isEmpty(); } catch (Exception e) { return false; } });
        assertTrue(new LocalStore(context).getWatched(KEY).isEmpty());
    }

    @Test
    public void serversDialogResolvesDirectAndPageLinksAndWatchSendsTheUrlAndHeaders() {
        EpisodesListFragment list = openList();
        Episode episode = list.episodes.get(2);
        list.showEpisodeNavigator(episode, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> episode.getServers().size() == 4);
        StringBuilder found = new StringBuilder();
        for (ServerEntry s : episode.getServers()) {
            found.append(s.name).append(':');
            for (LinkInfo l : s.links) found.append(l.getQuality()).append(l.isEmbedOnly() ? "(embed)" : "").append(',');
            found.append(' ');
        }
        // Sorted by level, highest first.
        assertEquals("StubPage:(embed), StubEmbed:720p, StubMirror:360p, StubDirect:720p,480p, ", found.toString());
        LinkInfo page = episode.getServers().get(1).links.get(0);
        assertEquals(server.baseUrl() + "/media/video/" + KEY + "/1/720p.mp4", page.getVideoUrl());
        assertEquals(server.baseUrl() + "/embed/" + KEY + "/1", page.getHeader("Referer"));

        // Watch on the page link flagged embed opens the embed player on the page; on a direct file
        // the in-app player gets the video URL and the headers.
        watch(dialog, 1);
        Intent embed = shadowOf(list.requireActivity()).getNextStartedActivity();
        assertEquals(EmbedPlayer.class.getName(), embed.getComponent().getClassName());
        assertEquals(page.getSourceUrl(), embed.getStringExtra(EmbedPlayer.EXTRA_KEY_URL));
        assertFalse(dialog.isShowing());

        list.showEpisodeNavigator(episode, 2);
        watch(ShadowDialog.getLatestDialog(), 3);
        Intent watch = shadowOf(list.requireActivity()).getNextStartedActivity();
        assertEquals("com.dorteza.animex.player.action.VIEW", watch.getAction());
        assertEquals(server.baseUrl() + "/media/video/" + KEY + "/1/720p.mp4", watch.getDataString());
        assertEquals("1", watch.getStringExtra("episode"));
        assertEquals(0, watch.getStringArrayExtra("headers").length);
    }

    private static void watch(Dialog dialog, int row) {
        RecyclerView rows = dialog.findViewById(R.id.dialog_servers_recyclerView);
        waitFor(() -> rows.findViewHolderForAdapterPosition(row) != null);
        View item = rows.findViewHolderForAdapterPosition(row).itemView;
        ((ViewGroup) item.findViewById(R.id.row_item_server_qualitiesLayout)).getChildAt(0).performClick();
        item.findViewById(R.id.row_item_server_btnWatch).performClick();
    }

    @Test
    public void playEndpointErrorClosesTheDialogWithTheServerMessage() {
        EpisodesListFragment list = openList();
        Episode missing = new Episode("99", "");
        list.episodes.add(missing);
        list.showEpisodeNavigator(missing, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        waitFor(() -> !dialog.isShowing());
        ViewGroup toast = (ViewGroup) ShadowToast.getLatestToast().getView();
        assertTrue(((TextView) toast.getChildAt(toast.getChildCount() - 1)).getText().toString().contains("99"));
        assertTrue(missing.getServers().isEmpty());
    }
}
