/*
 * get and post create a Builder that collects the URL, an optional client, the user agent and a
 * JSON body. callback then builds the OkHttp request, enqueues it and posts the outcome through a
 * main-looper Handler, because OkHttp calls back on its own thread. Transport failures become an
 * HttpException with code 0. Statuses of 400 and above carry their code, and lower statuses
 * deliver the body text.
 */
package networking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;

import errors.HttpException;
import listeners.ResponseCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Small asynchronous GET/POST client over OkHttp; answers come back on the main thread as text.
 */
public class HttpClient {
    /**
     * Shared fallback client set by init and used by requests that were given no client through
     * config.
     */
    private static OkHttpClient defaultClient;

    public static synchronized void init(Context context) {
        // The null check stops repeat calls from replacing the shared client and its connection
        // pool.
        if (defaultClient == null) defaultClient = new OkHttpClient();
    }

    public static Builder get(String url) {
        return new Builder(url, false);
    }

    public static Builder post(String url) {
        return new Builder(url, true);
    }

    public static class Builder {
        private final String url;
        private final boolean post;
        private OkHttpClient client;
        private String userAgent;
        private JSONObject body;

        Builder(String url, boolean post) {
            this.url = url;
            this.post = post;
        }

        public Builder config(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public Builder userAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder body(JSONObject body) {
            this.body = body;
            return this;
        }

        /** Ends a GET. */
        public Builder buildRequest() {
            // Nothing is assembled here; the request is built only in callback, so calling this
            // changes nothing.
            return this;
        }

        /** Ends a POST. */
        public Builder build() {
            return this;
        }

        public void callback(ResponseCallback callback) {
            Handler main = new Handler(Looper.getMainLooper());
            Request.Builder request = new Request.Builder().url(url);
            if (userAgent != null) request.header("User-Agent", userAgent);
            // A POST with no body set still sends an empty JSON object, "{}".
            if (post) request.post(RequestBody.create(String.valueOf(body != null ? body : new JSONObject()),
                    MediaType.get("application/json; charset=utf-8")));
            // Client order: the one given to config, then the shared client from init, then a new
            // client used for this request only.
            OkHttpClient httpClient = client != null ? client : defaultClient != null ? defaultClient : new OkHttpClient();
            httpClient.newCall(request.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    main.post(() -> callback.onError(new HttpException(e.getMessage(), 0, e)));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read before close because a ResponseBody can be read only once
                    // and not after closing; a missing body gives an empty string.
                    String text = response.body() != null ? response.body().string() : "";
                    int code = response.code();
                    response.close();
                    // For example, a 404 arrives as an HttpException with the message "HTTP 404"
                    // and code 404, and the body text is dropped.
                    if (code >= 400)
                        main.post(() -> callback.onError(new HttpException("HTTP " + code, code, null)));
                    else
                        main.post(() -> callback.onSuccess(text));
                }
            });
        }
    }
}
