package com.dorteza.animex.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dorteza.animex.android.R;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.util.MimeTypes;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExoPlayerViewTest {

    @Test
    public void playsTheWatchLinkAsHlsWithItsHeaders() throws Exception {
        AtomicReference<String> referer = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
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
            ExoPlayerView activity = Robolectric.buildActivity(ExoPlayerView.class, intent).setup().get();

            StyledPlayerView playerView = activity.findViewById(R.id.player_view);
            MediaItem item = playerView.getPlayer().getCurrentMediaItem();
            assertEquals(url, item.localConfiguration.uri.toString());
            assertEquals(MimeTypes.APPLICATION_M3U8, item.localConfiguration.mimeType);

            long deadline = System.currentTimeMillis() + 10_000;
            while (referer.get() == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals("https://site.example/", referer.get());
        } finally {
            server.stop(0);
        }
    }
}
