// Stand-in for ParsedUrl of the app maker's link-parser module (com.dorteza.urlsparser), which is
// neither in the tree nor served by a registry: one media link found by UrlParser. The app imports
// it as app.links.ParsedUrl, model.ParsedUrl and urls.ParsedUrl; all three are this class.
package com.dorteza.urlsparser.model;

import java.util.HashMap;
import java.util.Map;

public class ParsedUrl {
    private final String url;
    private final String quality;
    private final String label;
    private final String cookie;
    private final String referer;
    private final Map<String, String> headers;

    public ParsedUrl(String url, String quality, String label, String cookie, String referer, Map<String, String> headers) {
        this.url = url;
        this.quality = quality;
        this.label = label == null ? quality : label;
        this.cookie = cookie;
        this.referer = referer;
        this.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
    }

    /** The direct media link (mp4, m3u8, mkv, webm...). */
    public String getUrl() { return url; }

    /** "1080p", "720p"..., or "Normal" when the page does not tell; never null. */
    public String getQuality() { return quality; }

    /** The text the page gives the link (for example "HD 720p"), else the quality. */
    public String getLabel() { return label; }

    /** The cookies the page set ("a=1; b=2"), or null. */
    public String getCookie() { return cookie; }

    /** The page the link was found on; media hosts often want it as Referer. */
    public String getReferer() { return referer; }

    /** Headers to send when playing or downloading the link (Referer, User-Agent, Cookie). */
    public Map<String, String> getHeaders() { return new HashMap<>(headers); }

    @Override
    public String toString() {
        return "ParsedUrl{url=" + url + ", quality=" + quality + ", label=" + label + ", referer=" + referer
                + ", cookie=" + cookie + "}";
    }
}
