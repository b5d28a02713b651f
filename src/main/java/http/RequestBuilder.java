/*
 * Connects OkHttp's cookie jar to a ListCallback. The jar wraps each response's cookies in Value
 * objects keyed by the request URL and reads them back for each outgoing request.
 */
package http;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Builds the OkHttp client of a request whose cookies go through a {@link ListCallback}.
 */
public class RequestBuilder {

    public static class Builder {
        private ListCallback listener;

        public Builder setListener(ListCallback listener) {
            this.listener = listener;
            return this;
        }

        public OkHttpClient build() {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Without a listener the client keeps OkHttp's default cookie jar, which stores no
            // cookies.
            if (listener != null) builder.cookieJar(new CookieJar() {
                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                    List<Value> values = new ArrayList<>();
                    for (Cookie c : cookies) values.add(new Value(c));
                    listener.save(new Key(url), values);
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    List<Cookie> cookies = new ArrayList<>();
                    // The loaded list is iterated directly, so load must return a list, which may
                    // be empty, and not null.
                    for (Value v : listener.load(new Key(url))) cookies.add(v.cookie);
                    return cookies;
                }
            });
            return builder.build();
        }
    }
}
