package app.links;

import java.util.HashMap;
import java.util.Map;

import webview.WebViewSettings;

/**
 * One quality of a server: the page link, the video URL found in it (null when it was not parsed),
 * cookie, referer and whether it is played in a web view (embed).
 */
public class LinkInfo {
    private String link;
    private String url;
    private String quality;
    private String cookie;
    private String referer;
    private String serverName;
    private boolean embed;
    private boolean unparsed;
    private WebViewSettings webViewSettings;

    public LinkInfo setLink(String link) {
        this.link = link;
        return this;
    }

    public LinkInfo setUrl(String url) {
        this.url = url;
        return this;
    }

    public LinkInfo setQuality(String quality) {
        this.quality = quality;
        return this;
    }

    public LinkInfo setCookie(String cookie) {
        this.cookie = cookie;
        return this;
    }

    public LinkInfo setReferer(String referer) {
        this.referer = referer;
        return this;
    }

    public LinkInfo setEmbed(boolean embed) {
        this.embed = embed;
        return this;
    }

    public LinkInfo setUnparsed(boolean unparsed) {
        this.unparsed = unparsed;
        return this;
    }

    public LinkInfo setWebViewSettings(WebViewSettings webViewSettings) {
        this.webViewSettings = webViewSettings;
        return this;
    }

    public LinkInfo setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    public String getSourceUrl() {
        return link;
    }

    /**
     * An unparsed link gives null even when a url was set.
     */
    public String getVideoUrl() {
        return unparsed ? null : url;
    }

    public String getDirectUrl() {
        return getVideoUrl();
    }

    public String getQuality() {
        return quality;
    }

    public String getLabel() {
        return quality;
    }

    public String getCookies() {
        return cookie;
    }

    /**
     * A new map on each call. Null or empty referer and cookie are left out, so the map may be
     * empty.
     */
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        if (referer != null && !referer.isEmpty()) headers.put("Referer", referer);
        if (cookie != null && !cookie.isEmpty()) headers.put("Cookie", cookie);
        return headers;
    }

    public String getHeader(String name) {
        return getHeaders().get(name);
    }

    /** Headers as name, value, name, value... */
    public String[] getHeaderArray() {
        Map<String, String> headers = getHeaders();
        String[] array = new String[headers.size() * 2];
        int i = 0;
        for (Map.Entry<String, String> header : headers.entrySet()) {
            array[i++] = header.getKey();
            array[i++] = header.getValue();
        }
        return array;
    }

    public boolean isM3u8() {
        // Looks at the raw url, so an unparsed link can still count as m3u8.
        return url != null && url.contains(".m3u8");
    }

    /** Only playable in a web view: an embed link the parser did not read. */
    public boolean isEmbedOnly() {
        return embed && unparsed;
    }

    public boolean prefersEmbed() {
        return embed;
    }

    public WebViewSettings getWebViewSettings() {
        return webViewSettings;
    }

    public String getServerName() {
        return serverName;
    }

    public String getServer() {
        return serverName;
    }

    /** Watch only: the link can only be opened in the embed player. */
    public boolean isDirect() {
        return isEmbedOnly();
    }

    /** A link the parser did not read and that is no embed: opened by an outside player. */
    public boolean isExternal() {
        return unparsed && !embed;
    }

    /** It can also be watched here (a web view setting comes with it). */
    public boolean isAvailable() {
        return webViewSettings != null;
    }

    @Override
    public String toString() {
        // Falls back to the page link when no video url is set.
        return quality + " " + (url != null ? url : link);
    }
}
