/*
 * Fetches one anime's info from a local stub server through JsonRequest. It then checks that
 * AnimeItem reads each field the reply carries and keeps its key through a Bundle round trip. The
 * request answers asynchronously, so the test drains the Robolectric main looper in a loop until
 * the callback stores a reply or ten seconds pass.
 */
package app.anime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.network.JsonRequest;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnimeItemTest {

    @Test
    public void readsTheServersAnimeInfo() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            // A one-element array lets the anonymous callback hand the reply back, because inner
            // classes can only capture effectively final locals.
            JSONObject[] reply = new JSONObject[1];
            JsonRequest.createSimple(RuntimeEnvironment.getApplication(),
                    server.baseUrl() + "/v3/anime/starlight-couriers/info", new JsonRequest.JsonCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            reply[0] = response;
                        }
                    }).send();
            long deadline = System.currentTimeMillis() + 10000;
            while (reply[0] == null && System.currentTimeMillis() < deadline) {
                // Idling the main looper runs any tasks waiting there, so a callback delivered on
                // the main thread can fire. The 20 ms sleep gives the network side time between
                // passes.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertNotNull(reply[0]);

            // The anime sits under the reply's "data" object. Every parsed field is compared with
            // the server's record, and the item must not be marked as a favourite.
            AnimeItem item = new AnimeItem(reply[0].getJSONObject("data"), false, null);
            assertEquals("starlight-couriers", item.getPrimaryKey());
            assertEquals("Starlight Couriers", item.getTitle());
            assertEquals(90001, item.getMalId());
            assertEquals(8.7f, item.getScore(), 0.001f);
            assertEquals(2024, item.getReleaseYear());
            assertEquals("PG-13", item.getAgeRating());
            assertArrayEquals(new String[]{"Studio Lumen"}, item.getStudios());
            assertEquals(3, item.getGenres().length);
            assertNotNull(item.getImageUrl());
            assertFalse(item.isFavorite());

            // Converting to a Bundle and back must keep the primary key.
            AnimeItem copy = AnimeItem.fromBundle(AnimeItem.toBundle(item));
            assertEquals("starlight-couriers", copy.getPrimaryKey());
        } finally {
            // Stopped in finally, so a failed assertion still shuts the server.
            server.stop();
        }
    }
}
