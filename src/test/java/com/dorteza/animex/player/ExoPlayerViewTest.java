/*
 * Drives the ExoPlayerView activity under Robolectric with watch intents. The first test serves a
 * playlist from its own loopback HttpServer and checks that the link plays as HLS and sends the
 * Referer from the headers extra. The other tests open episode 1 from EpisodesFlowTest's episode
 * list against a StubServer prepared through StartFlowTest. They cover the resume dialog with next
 * and previous, the quality menu, marking an episode watched locally or on the server, and showing
 * a resolve error. setUp clears the static StreamResolverHolder.resolver before each test, and one
 * test clears it again before building its second player.
 */
package com.dorteza.animex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorteza.animex.android.R;
import com.dorteza.animex.android.activities.StartFlowTest;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.util.MimeTypes;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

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
import org.robolectric.shadows.ShadowPopupMenu;

import app.auth.session.LoginMethod;
import app.auth.session.SessionManager;
import app.episodes.EpisodesFlowTest;
import app.episodes.EpisodesListFragment;
import app.player.StreamResolverHolder;
import app.res.ApiConfig;
import app.storage.LocalStore;
import playerkit.ResumeStore;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExoPlayerViewTest {

    @Test
    public void playsTheWatchLinkAsHlsWithItsHeaders() throws Exception {
        AtomicReference<String> referer = new AtomicReference<>();
        // Binds to loopback on port 0, so the system picks a free port, which is read back below
        // to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers with a minimal playlist and records the Referer of the latest
        // request.
        server.createContext("/", exchange -> {
            referer.set(exchange.getRequestHeaders().getFirst("Referer"));
            byte[] body = "#EXTM3U\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/ep2/master.m3u8";
            // as EpisodesListFragment.buildPlayerIntent sends it; a trailing name without value is dropped
            Intent intent = new Intent("com.dorteza.animex.player.action.VIEW")
                    .setDataAndType(Uri.parse(url), "video/m3u8")
                    .putExtra("headers", new String[]{"Referer", "https://site.example/", "Origin"})
                    .putExtra("anime_title", "Title").putExtra("episode", "2")
                    .putExtra("primary_key", "42")
                    .putExtra("episodes", "[{\"episode\":\"1\"},{\"episode\":\"2\"}]");
            // setup() runs the activity through to resume, so the player already holds its media
            // item.
            ExoPlayerView activity = Robolectric.buildActivity(ExoPlayerView.class, intent).setup().get();

            StyledPlayerView playerView = activity.findViewById(R.id.player_view);
            MediaItem item = playerView.getPlayer().getCurrentMediaItem();
            assertEquals(url, item.localConfiguration.uri.toString());
            // The intent's "video/m3u8" type must come out as the HLS MIME type.
            assertEquals(MimeTypes.APPLICATION_M3U8, item.localConfiguration.mimeType);

            // Waits for the player's first request to reach the server before reading the header.
            StartFlowTest.waitFor(() -> referer.get() != null);
            assertEquals("https://site.example/", referer.get());
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * Started for every test, including the first, which does not use it.
     */
    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        stub = StubServer.start(0);
        StartFlowTest.prepare(stub);
        StreamResolverHolder.resolver = null;
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Returns "" when there is no player or no item, so polling comparisons never dereference
     * null.
     */
    private static String playing(ExoPlayerView player) {
        Player p = ((StyledPlayerView) player.findViewById(R.id.player_view)).getPlayer();
        return p == null || p.getCurrentMediaItem() == null ? "" : p.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private static AlertDialog latestDialog() {
        // Idles first so that a dialog shown from posted work exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Watch on episode 1's direct 720p file (bottom list row, last server row) from the episode list. */
    private static ExoPlayerView watchEpisodeOne(EpisodesListFragment list) {
        // Builds the activity from the intent the episode list produces for that row and server.
        return Robolectric.buildActivity(ExoPlayerView.class, EpisodesFlowTest.watchFromList(list, 2, 3)).setup().get();
    }

    @Test
    public void offersTheSavedPositionAndNextPreviousLoadTheNeighbours() {
        String video = stub.baseUrl() + "/media/video/iron-garden/";
        // Stores 2000 ms under the key formed from the anime key, the episode and
        // "playbackPosition".
        ResumeStore.getInstance(RuntimeEnvironment.getApplication()).putPosition("iron-garden_1_playbackPosition", 2000);
        ExoPlayerView player = watchEpisodeOne(EpisodesFlowTest.openList("iron-garden", "TV"));
        AlertDialog resume = latestDialog();
        // The title shows the stored 2000 ms as 00:00:02.
        assertTrue(((TextView) resume.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString().contains("00:00:02"));
        resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(video + "1/720p.mp4", playing(player));
        long at = ((StyledPlayerView) player.findViewById(R.id.player_view)).getPlayer().getCurrentPosition();
        // Must land between 1995 and 2500 ms, just after the stored position.
        assertTrue(at + "", at >= 1995 && at < 2500);

        player.findViewById(R.id.exo_next_episode).performClick();
        StartFlowTest.waitFor(() -> playing(player).equals(video + "2/720p.mp4"));
        // Back on episode 1 its position, kept when leaving it, is offered again.
        player.findViewById(R.id.exo_prev_episode).performClick();
        AlertDialog again = latestDialog();
        // Returning to episode 1 must show a new dialog rather than the earlier one.
        assertTrue(again != resume && again.isShowing());
        // The negative button starts from the beginning, so the position stays under 500 ms.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(video + "1/720p.mp4", playing(player));
        assertTrue(((StyledPlayerView) player.findViewById(R.id.player_view)).getPlayer().getCurrentPosition() < 500);
    }

    @Test
    public void theQualityMenuListsTheSelectedServersLinks() {
        ResumeStore.getInstance(RuntimeEnvironment.getApplication()).putPosition("iron-garden_1_playbackPosition", 0);
        Intent watch = EpisodesFlowTest.watchFromList(EpisodesFlowTest.openList("iron-garden", "TV"), 2, 3);
        // The intent names the server chosen in the list, and the quality menu is built from that
        // server's links.
        assertEquals("StubDirect", watch.getStringExtra("selected_server"));
        ExoPlayerView player = Robolectric.buildActivity(ExoPlayerView.class, watch).setup().get();
        StartFlowTest.waitFor(() -> playing(player).endsWith("720p.mp4"));
        // Calls the player's listener directly, as ExoPlayer would.
        player.onPlaybackStateChanged(Player.STATE_READY);
        // paused, then ready again after a seek: the pause holds
        Player p = ((StyledPlayerView) player.findViewById(R.id.player_view)).getPlayer();
        p.pause();
        player.onPlaybackStateChanged(Player.STATE_READY);
        assertFalse(p.getPlayWhenReady());
        View quality = player.findViewById(R.id.quality);
        assertEquals(View.VISIBLE, quality.getVisibility());
        quality.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Items 1 and 2 hold the two qualities in either order, so they are compared as a set, and
        // whichever is 480p is clicked.
        MenuItem first = menu.getMenu().findItem(1), second = menu.getMenu().findItem(2);
        assertEquals(Set.of("720p", "480p"), Set.of(first.getTitle().toString(), second.getTitle().toString()));
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick("480p".contentEquals(first.getTitle()) ? first : second);
        assertEquals(stub.baseUrl() + "/media/video/iron-garden/1/480p.mp4", playing(player));
    }

    @Test
    public void theEndMarksTheEpisodeLocallyForAGuestAndOnTheServerWhenSignedIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The player's own listener as ExoPlayer calls it when the episode has played out.
        watchEpisodeOne(EpisodesFlowTest.openList("iron-garden", "TV")).onPlaybackStateChanged(Player.STATE_ENDED);
        // For a guest, episode 1 is stored locally as the first watched entry.
        assertEquals("1", new LocalStore(context).getWatched("iron-garden").get(0).getEpisodeId());

        // Cleared again so the second player starts without the first one's resolver.
        StreamResolverHolder.resolver = null;
        SessionManager.getInstance().saveSession(LoginMethod.FIREBASE, "demo-user", "DemoUser", "demo@example.com", null, "t", "r", 0);
        watchEpisodeOne(EpisodesFlowTest.openList("iron-garden", "TV")).onPlaybackStateChanged(Player.STATE_ENDED);
        // Polls the stub's episode list for this user until an entry has is_done set to true. Any
        // read or parse error counts as not yet.
        StartFlowTest.waitFor(() -> {
            try (InputStream in = new URL(stub.baseUrl() + "/v4/episodes/iron-garden?uid=demo-user").openStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data").toString().contains("\"is_done\":true");
            } catch (Exception e) { return false; }
        });
    }

    @Test
    public void aResolveErrorIsShown() {
        ExoPlayerView player = watchEpisodeOne(EpisodesFlowTest.openList("iron-garden", "TV"));
        // Points the API at a prefix the stub does not serve, so resolving the next episode fails.
        ApiConfig.baseUrl = stub.baseUrl() + "/gone";
        player.findViewById(R.id.exo_next_episode).performClick();
        // Waits for an AlertDialog whose message contains the server's "no such endpoint" text.
        StartFlowTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText()).contains("no such endpoint"));
    }
}
