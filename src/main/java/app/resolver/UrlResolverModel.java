/*
 * Holds one resolved stream entry and orders entries by quality. When both qualities start with a
 * digit they compare by the number made from all their digits; otherwise they compare by string
 * length.
 */
package app.resolver;

import com.google.gson.Gson;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlResolverModel implements Comparable<UrlResolverModel> {
    private String quality;
    private String url;
    private String cookie;
    private Map<String, String> headers;

    /**
     * Matches text whose first character is a digit, followed only by letters, digits, hyphens,
     * whitespace or commas; MULTILINE lets any single line of a multi-line value satisfy it.
     */
    private boolean isNumberedQuality(String quality) {
        Pattern pattern = Pattern.compile("^[0-9][A-Za-z0-9-\\s,]*$", Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(quality);
        return matcher.find();
    }

    /**
     * Both sides must be numbered to compare numerically: "720p" against "1080p" gives 720 - 1080,
     * which is negative, so 720p sorts first. "720p" against "HD" compares lengths 4 and 2. Both
     * qualities must be non-null.
     */
    @Override
    public int compareTo(UrlResolverModel other) {
        int value;
        int otherValue;
        if (isNumberedQuality(quality) && isNumberedQuality(other.quality)) {
            value = Integer.parseInt(quality.replaceAll("\\D+", ""));
            otherValue = Integer.parseInt(other.quality.replaceAll("\\D+", ""));
        } else {
            value = quality.length();
            otherValue = other.quality.length();
        }
        return value - otherValue;
    }

    public String getCookie() {
        return cookie;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getQuality() {
        return quality;
    }

    public String getUrl() {
        return url;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "URLResolverModel{" +
                "quality='" + quality + '\'' +
                ", url='" + url + '\'' +
                ", cookie='" + cookie + '\'' +
                ", headers=" + new Gson().toJson(headers) +
                '}';
    }
}
