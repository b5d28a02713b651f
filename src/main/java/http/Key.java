package http;

import okhttp3.HttpUrl;

/**
 * The URL a cookie list belongs to; stored per host.
 */
public class Key {
    private final HttpUrl url;

    public Key(HttpUrl url) {
        this.url = url;
    }

    /**
     * The host alone names the key, so every path of a host shares one list.
     */
    public String getName() {
        return url.host();
    }
}
