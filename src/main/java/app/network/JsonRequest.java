/*
 * Builds one Volley JSON request through chained setters and sends it on RequestManager's shared
 * queue. getUrl merges the query parameters into the base URL. send creates the request, applies
 * the cache and timeout settings and records it in running. The reply path clears running and
 * hands the body to deliverJson or deliverError, which pick the callback method. Because send
 * cancels the previous request first, one JsonRequest has at most one request in flight and can be
 * sent again to retry.
 */
package app.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import app.auth.session.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's JSON request builder over Volley: query and body parameters, cache flags, one
 * callback. A reply whose JSON says {@code "error": true} goes to {@link JsonCallback#onApiError}.
 */
public class JsonRequest {

    /** Replies of a request; the error callbacks end in {@link #onErrorMessage} by default. */
    public abstract static class JsonCallback {
        public abstract void onSuccess(JSONObject response);

        /**
         * Does nothing by default; onApiError and onFailure both end here unless overridden.
         */
        public void onErrorMessage(String message) {
        }

        public void onApiError(JSONObject response, String message) {
            onErrorMessage(message);
        }

        public void onFailure(Exception e) {
            onErrorMessage(e.getMessage());
        }
    }

    private final Context context;
    private final int method;
    private String baseUrl;
    private final JsonCallback callback;
    private final Map<String, String> headers = new HashMap<>();
    private final Map<String, String> queryParams = new LinkedHashMap<>();
    private final Map<String, String> bodyParams = new LinkedHashMap<>();
    private boolean useCache = false;
    private boolean skipCache = false;
    private int timeoutMs = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
    private Request<JSONObject> running;

    private JsonRequest(Context context, int method, String url, JsonCallback callback) {
        this.context = context.getApplicationContext();
        this.method = method;
        this.baseUrl = url;
        this.callback = callback;
    }

    public static JsonRequest createSimple(Context context, String url, JsonCallback callback) {
        return new JsonRequest(context, Request.Method.GET, url, callback);
    }

    public static JsonRequest createWithMethod(Context context, int method, String url, JsonCallback callback) {
        return new JsonRequest(context, method, url, callback);
    }

    public static JsonRequest createWithParams(Context context, int method, String url, Map<String, String> headers,
                                               Map<String, String> params, JsonCallback callback) {
        JsonRequest request = new JsonRequest(context, method, url, callback);
        if (headers != null) request.headers.putAll(headers);
        if (params != null) request.bodyParams.putAll(params);
        return request;
    }

    public static String urlEncode(String value) {
        try {
            // A null value encodes as empty; for example "a b&c" becomes "a+b%26c", spaces turning
            // into plus signs.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public JsonRequest addQueryParam(String key, Object value) {
        // A null value is sent as the text "null"; repeating a key replaces its value but keeps
        // its first position in the query.
        queryParams.put(key, String.valueOf(value));
        return this;
    }

    public JsonRequest removeQueryParam(String key) {
        queryParams.remove(key);
        return this;
    }

    public JsonRequest clearQueryParams() {
        queryParams.clear();
        return this;
    }

    public JsonRequest addBodyParam(String key, Object value) {
        bodyParams.put(key, value == null ? "" : String.valueOf(value));
        return this;
    }

    public JsonRequest setBaseUrl(String url) {
        baseUrl = url;
        return this;
    }

    public JsonRequest setUseCache(boolean useCache) {
        this.useCache = useCache;
        return this;
    }

    public JsonRequest setSkipCache(boolean skipCache) {
        this.skipCache = skipCache;
        return this;
    }

    public JsonRequest setTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    /** The full URL: the base URL (which may hold a query already) with the query parameters. */
    public String getUrl() {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        Uri base = Uri.parse(baseUrl);
        if (!queryParams.isEmpty()) {
            builder.clearQuery();
            for (String name : base.getQueryParameterNames()) {
                if (!queryParams.containsKey(name)) builder.appendQueryParameter(name, base.getQueryParameter(name));
            }
            for (Map.Entry<String, String> e : queryParams.entrySet()) builder.appendQueryParameter(e.getKey(), e.getValue());
        }
        return builder.build().toString();
    }

    public boolean isRunning() {
        return running != null && !running.isCanceled();
    }

    public void cancel() {
        if (running != null) running.cancel();
        running = null;
    }

    /** Sends the request; calling it again sends it anew (a retry). */
    public JsonRequest send() {
        // Canceling first means only the newest send reaches the callback, since a canceled Volley
        // request delivers neither response nor error.
        cancel();
        final String url = getUrl();
        Request<JSONObject> request = new Request<JSONObject>(method, url, error -> {
            // Clearing running before delivering lets the callback call send again or check
            // isRunning and see it finished.
            running = null;
            deliverError(error);
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The charset comes from the reply's Content-Type, UTF-8 if none; a body that
                    // is not a JSON object becomes a ParseError, which carries no network response
                    // and so ends in onFailure.
                    String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                    // The cache entry follows the reply's HTTP cache headers; it is only stored
                    // when useCache is set.
                    return Response.success(new JSONObject(text), HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException | JSONException e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(JSONObject response) {
                running = null;
                deliverJson(response);
            }

            @Override
            public Map<String, String> getHeaders() {
                // The server tells the signed-in user's own flags (favourite, watched...) by uid.
                SessionManager session = SessionManager.initialize(context);
                // The uid header is put into the headers map each time Volley reads the headers,
                // so a login made after this request was built is still picked up.
                if (session.isLoggedIn()) headers.put("uid", session.getId());
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Returning null when there are no body parameters makes Volley send no form body.
                return bodyParams.isEmpty() ? null : bodyParams;
            }
        };
        request.setShouldCache(useCache);
        // Dropping the stored entry for this request's cache key forces a network fetch even when
        // a cached reply exists.
        if (skipCache) RequestManager.getInstance(context).getQueue().getCache().remove(request.getCacheKey());
        // Zero retries with a backoff of 1 gives one attempt that times out after timeoutMs.
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 1f));
        running = request;
        RequestManager.getInstance(context).enqueue(request);
        return this;
    }

    private void deliverJson(JSONObject response) {
        if (callback == null) return;
        // A reply such as {"error": true, "message": "x"} calls onApiError with "x"; without a
        // message the text is null, and by default onErrorMessage receives that null.
        if (response.optBoolean("error", false)) {
            callback.onApiError(response, response.optString("message", null));
        } else {
            callback.onSuccess(response);
        }
    }

    private void deliverError(VolleyError error) {
        if (callback == null) return;
        NetworkResponse response = error.networkResponse;
        // An HTTP error status with a JSON body goes to onApiError even without an error flag,
        // while a non-JSON body such as an HTML page throws below and falls through; timeouts and
        // connection failures have no response and reach onFailure.
        if (response != null && response.data != null) {
            try {
                JSONObject body = new JSONObject(new String(response.data, StandardCharsets.UTF_8));
                callback.onApiError(body, body.optString("message", null));
                return;
            } catch (JSONException ignored) {
                // not a JSON error body: a plain failure
            }
        }
        callback.onFailure(error);
    }
}
