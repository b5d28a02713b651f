package app.anime.api;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A readable message for a Volley error: the JSON body's "message" when there is one, else null
 * (callers then show their own text).
 */
public class ErrorMessages {

    public static Exception create(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        String message = null;
        if (response != null && response.data != null) {
            try {
                // The null fallback keeps message null when the key is absent, so callers use
                // their own text.
                message = new JSONObject(new String(response.data, StandardCharsets.UTF_8)).optString("message", null);
            } catch (Exception ignored) {
                // not a JSON body
            }
        }
        // The Volley error is kept as the cause even when no message was found.
        return new Exception(message, error);
    }
}
