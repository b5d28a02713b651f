/*
 * Robolectric tests for building an episode's server list, run with a plain Application so the
 * screens' app setup does not run. Play replies are fetched from a per-test stub server: their
 * video_files go through ServerListParser, and their wlinks through a LinkResolver subclass that
 * counts its callbacks. describe turns the servers into a short string for the asserts. Further
 * tests fetch and run the resolver script through UrlResolverManager, with jsCodeUrl aimed at the
 * stub, and check that LocalStore keeps one watched mark per episode.
 */
package app.downloadtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.dorteza.animex.android.activities.StartFlowTest.waitFor;
import static com.dorteza.animex.android.activities.StartFlowTest.forgetInstances;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import app.episodes.Episode;
import app.links.LinkInfo;
import app.links.ServerEntry;
import app.resolver.PrefsHolder;
import app.resolver.UrlResolverManager;
import app.resolver.UrlResolverModel;
import app.storage.LocalStore;
import stubserver.StubServer;

/** Link resolving of a play reply (direct files, page links, failures) and the resolver script. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LinkResolverTest {

    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        context = RuntimeEnvironment.getApplication();
        forgetInstances(UrlResolverManager.class);
        // jsCodeUrl is static, so each test points it at its own server's port before any manager
        // is built.
        UrlResolverManager.jsCodeUrl = server.baseUrl() + "/resolver.js";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Fetches /v4/episodes/{key}/play/{n} and returns its "data" object; a reply without one
     * throws JSONException to the test.
     */
    private JSONObject play(String key, String n) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "/v4/episodes/" + key + "/play/" + n).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
        }
    }

    /**
     * Example: a server StubDirect with 720p and 480p plus StubMirror with 360p gives
     * "StubDirect:720p,480p, StubMirror:360p,"; embed-only links get "(embed)" after their
     * quality, and trim drops the final space.
     */
    private static String describe(Episode episode) {
        StringBuilder b = new StringBuilder();
        for (ServerEntry s : episode.getServers()) {
            b.append(s.name).append(':');
            for (LinkInfo l : s.links) b.append(l.getQuality()).append(l.isEmbedOnly() ? "(embed)" : "").append(',');
            b.append(' ');
        }
        return b.toString().trim();
    }

    /** Runs a LinkResolver over the links; returns how often onAllResolved fired. */
    private int resolve(Episode episode, JSONArray links) throws Exception {
        AtomicInteger done = new AtomicInteger(), added = new AtomicInteger();
        // Servers already on the episode are counted first, so only those added by this run are
        // compared with onLinkAdded calls.
        int before = episode.getServers().size();
        LinkResolver resolver = new LinkResolver(context, episode) {
            @Override protected void onAllResolved() { done.incrementAndGet(); }
            @Override protected void onLinkAdded(ServerEntry result) { assertTrue(result != null); added.incrementAndGet(); }
        };
        resolver.setLinks(links);
        // The pending count is set to the number of links handed over.
        resolver.setPendingCount(links.length());
        resolver.start();
        waitFor(() -> done.get() > 0);
        // After the first onAllResolved, the main looper is idled for about 200 ms more so that a
        // late duplicate callback is counted and fails the callers' check for 1.
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10); }
        // Every server the resolver added must have been reported through onLinkAdded exactly
        // once.
        assertEquals(episode.getServers().size() - before, added.get());
        return done.get();
    }

    @Test
    public void directFilesAndPageLinksBecomeQualities() throws Exception {
        JSONObject data = play("iron-garden", "1");
        Episode episode = new Episode("1", "");
        new ServerListParser().parse(data.getJSONArray("video_files"), episode);
        // Direct files are parsed without any network resolving, in reply order.
        assertEquals("StubDirect:720p,480p, StubMirror:360p,", describe(episode));

        assertEquals(1, resolve(episode, data.getJSONArray("wlinks")));
        // The wlinks add a page kept only as an embed and an embed page resolved to a real 720p
        // file, after the direct servers.
        assertEquals("StubDirect:720p,480p, StubMirror:360p, StubPage:(embed), StubEmbed:720p,", describe(episode));
        LinkInfo parsed = null;
        for (ServerEntry s : episode.getServers()) if (s.name.equals("StubEmbed")) parsed = s.links.get(0);
        String page = server.baseUrl() + "/embed/iron-garden/1";
        assertEquals(server.baseUrl() + "/media/video/iron-garden/1/720p.mp4", parsed.getVideoUrl());
        assertEquals(page, parsed.getSourceUrl());
        // The resolved file keeps its embed page both as source URL and as Referer header.
        assertEquals(page, parsed.getHeader("Referer"));
        assertTrue(parsed.getWebViewSettings().blockAds);
    }

    @Test
    public void a404LinkIsDroppedAndAPageWithoutMediaKeepsOnlyItsEmbed() throws Exception {
        String base = server.baseUrl();
        // the embed keeps its own webview settings, though a later server brings others before it resolves
        JSONArray links = new JSONArray()
                .put(new JSONObject().put("server", "EmptyEmbed").put("link", base + "/v4/app/version?e=1").put("fansub", "f").put("embed", true)
                        .put("webview_settings", new JSONObject().put("block_ads", false)))
                .put(new JSONObject().put("server", "Gone").put("link", base + "/no/such/page").put("fansub", "f").put("webview_settings", new JSONObject()))
                .put(new JSONObject().put("server", "Empty").put("link", base + "/v4/app/version").put("fansub", "f"));
        Episode episode = new Episode("1", "");
        // Of three links, the 404 one and the page without media add no playable file, yet
        // onAllResolved fires once.
        assertEquals(1, resolve(episode, links));
        // Only the embed link stays, with the quality label "Normal".
        assertEquals("EmptyEmbed:Normal(embed),", describe(episode));
        assertFalse(episode.getServers().get(0).links.get(0).getWebViewSettings().blockAds);
    }

    @Test
    public void resolverScriptIsFetchedAndResolvesAPage() {
        // a first download that fails is made again by the next getInstance
        UrlResolverManager.jsCodeUrl = server.baseUrl() + "/no/such.js";
        // This call uses the missing script URL; the URL is then restored so a later getInstance
        // can download it.
        UrlResolverManager.getInstance(context);
        UrlResolverManager.jsCodeUrl = server.baseUrl() + "/resolver.js";
        // getInstance is called again on each check until the script text is stored under "js" in
        // the prefs.
        waitFor(() -> UrlResolverManager.getInstance(context) != null && PrefsHolder.create(context).getPrefs().getString("js", null) != null);
        UrlResolverManager manager = UrlResolverManager.getInstance(context);
        AtomicReference<ArrayList<UrlResolverModel>> out = new AtomicReference<>();
        UrlResolverManager.ResolveCallback callback = new UrlResolverManager.ResolveCallback() {
            // Any error callback fails the test.
            @Override public void onError(String message) { throw new AssertionError(message); }
            @Override public void onSuccess(ArrayList<UrlResolverModel> list) { out.set(list); }
        };
        manager.resolve(server.baseUrl() + "/embed/iron-garden/2", callback);
        waitFor(() -> out.get() != null);
        // The stub script resolves the page to one 720p file and sets its own User-Agent header.
        assertEquals(1, out.get().size());
        assertEquals(server.baseUrl() + "/media/video/iron-garden/2/720p.mp4", out.get().get(0).getUrl());
        assertEquals("720p", out.get().get(0).getQuality());
        assertEquals("StubResolver/1.0", out.get().get(0).getHeaders().get("User-Agent"));

        // the resolved links sort, also when one quality has no digits
        PrefsHolder.create(context).getPrefs().edit().putString("js", "function getRequestInfo(url) { return '{\"url\":\"' + url + '\"}'; }"
                + " function parse(url, body) { return '[{\"url\":\"' + url + '\",\"quality\":\"720p\"},{\"url\":\"' + url + '\"}]'; }").commit();
        out.set(null);
        manager.resolve(server.baseUrl() + "/embed/iron-garden/2", callback);
        waitFor(() -> out.get() != null);
        Collections.sort(out.get());
        // The entry without a quality comes back as "" and sorts before "720p".
        assertEquals(Arrays.asList("", "720p"), Arrays.asList(out.get().get(0).getQuality(), out.get().get(1).getQuality()));
    }

    @Test
    public void localStoreKeepsOneMarkPerEpisode() {
        LocalStore store = new LocalStore(context);
        store.addWatched("k", "1");
        // Marking the same key and episode twice leaves one mark.
        store.addWatched("k", "1");
        store.addWatched("other", "1");
        assertEquals(1, store.getWatched("k").size());
        store.removeWatched("k", "1");
        assertTrue(store.getWatched("k").isEmpty());
        store.clearWatched();
        // clearWatched drops marks for every key, not only the last one used.
        assertTrue(store.getWatched("other").isEmpty());
    }
}
