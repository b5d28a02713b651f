/*
 * Checks which callback method JsonRequest calls for each kind of reply, using a StubServer on a
 * free port that is started before each test and stopped after it. Each test sends one or two
 * requests and then calls await. await runs the Robolectric main looper until the callback has
 * filled the outcome slot or ten seconds pass. The outcome string records the route taken:
 * "success", "api:" followed by the message, or "failure". This lets each test check the route and
 * the message with a single string comparison.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.HashMap;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsonRequestTest {
    private StubServer server;
    private Context context;

    /** What reached the callback: "success", "api:<message>" or "failure". */
    private final String[] outcome = new String[1];
    /**
     * Both outcome and body are one-element arrays so the anonymous callback can write to them
     * while the fields stay final. body holds the JSON passed to the most recent onSuccess or
     * onApiError call; onFailure leaves it unchanged.
     */
    private final JSONObject[] body = new JSONObject[1];

    private final JsonRequest.JsonCallback callback = new JsonRequest.JsonCallback() {
        @Override
        public void onSuccess(JSONObject response) {
            body[0] = response;
            outcome[0] = "success";
        }

        @Override
        public void onApiError(JSONObject response, String message) {
            body[0] = response;
            outcome[0] = "api:" + message;
        }

        @Override
        public void onFailure(Exception e) {
            outcome[0] = "failure";
        }
    };

    @Before
    public void setUp() {
        // Port 0 lets the server choose a free port, and baseUrl() returns the address that
        // includes it.
        server = StubServer.start(0);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each pass runs whatever the request has posted to the main looper, then sleeps 20 ms so the
     * network thread can make progress. If nothing arrives within 10000 ms it returns null, and
     * the caller's assertEquals then fails with that null.
     */
    private String await() {
        long deadline = System.currentTimeMillis() + 10000;
        while (outcome[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
        }
        return outcome[0];
    }

    @Test
    public void successReplyReachesOnSuccess() throws Exception {
        JsonRequest.createSimple(context, server.baseUrl() + "/v4/app/version", callback).send();
        assertEquals("success", await());
        assertEquals(1, body[0].getInt("version_code"));
    }

    @Test
    public void errorTrueReplyReachesOnApiError() {
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", "u-json-test");
        params.put("username", "Tester");
        JsonRequest.createWithParams(context, 1, server.baseUrl() + "/v4/user", null, params, callback).send();
        assertEquals("success", await());
        // The slot must be cleared before the second send; otherwise await would return the first
        // "success" at once without waiting for the second reply.
        outcome[0] = null;
        // the same user registered twice: the server answers 200 with error:true
        JsonRequest.createWithParams(context, 1, server.baseUrl() + "/v4/user", null, params, callback).send();
        assertEquals("api:user already registered", await());
    }

    @Test
    public void httpErrorWithJsonBodyReachesOnApiError() {
        JsonRequest.createSimple(context, server.baseUrl() + "/v3/anime/no-such-anime/info", callback).send();
        String result = await();
        assertNotNull(result);
        // The outcome string also serves as the assertion message. Only its prefix is checked, so
        // text following the server's message does not fail the test.
        assertTrue(result, result.startsWith("api:anime not found"));
    }

    @Test
    public void noServerReachesOnFailure() throws Exception {
        int port;
        // Binding a socket to port 0 and closing it at once gives a port that was free a moment
        // ago. The request is then refused, which must reach onFailure rather than onApiError.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        JsonRequest.createSimple(context, "http://127.0.0.1:" + port + "/v4/check-access", callback).send();
        assertEquals("failure", await());
    }
}
