package app.links;

import java.util.HashMap;
import java.util.Map;

/** One video link found by com.dorteza.urlsparser.UrlParser. */
public class ParsedUrl {
    private final String url;
    private final String quality;
    private final String cookie;
    private final String referer;
    private final Map<String, String> headers;

    public ParsedUrl(String url, String quality, String cookie, String referer, Map<String, String> headers) {
        this.url = url;
        this.quality = quality;
        this.cookie = cookie;
        this.referer = referer;
        this.headers = headers != null ? headers : new HashMap<>();
    }

    public String getUrl() {
        return url;
    }

    public String getQuality() {
        return quality;
    }

    public String getLabel() {
        return quality;
    }

    public String getCookie() {
        return cookie;
    }

    public String getReferer() {
        return referer;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        return quality + " " + url;
    }
}
