// Stand-in for UrlParser of the app maker's link-parser module (com.dorteza.urlsparser), which is
// neither in the tree nor served by a registry. A generic media-link extractor, not one parser per
// host: it loads the page (OkHttp), collects links to .mp4/.m3u8/.mkv/.webm files and labels each
// link with a quality taken from the link or the text around it (1080p, 720p... else "Normal").
// Work runs on a background thread; the listener is called on the main thread.
package com.dorteza.urlsparser;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorteza.urlsparser.model.ParsedUrl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class UrlParser {

    /** Results of parse(); every method is called on the main thread. */
    public interface UrlParserListener {
        /** The links found (at least one), best quality first; multipleQualities when they differ in quality. */
        void onParsed(ArrayList<ParsedUrl> urls, boolean multipleQualities);

        /** The page could not be loaded, or holds no media link. */
        void onFailed();

        /** The page answered with an HTTP error status. By default the same as onFailed(). */
        default void onHttpError(int statusCode) {
            onFailed();
        }

        /** 0-100 while a parse runs. */
        default void onProgress(int progress) {
        }
    }

    /** The quality given to links whose quality is not known. */
    public static final String DEFAULT_QUALITY = "Normal";

    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    private static final int MAX_PAGE_BYTES = 3 * 1024 * 1024;
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "url-parser");
        t.setDaemon(true);
        return t;
    });
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    private static final String EXT = "(?:mp4|m3u8|mkv|webm)";
    /** Absolute or protocol-relative links whose path ends in a media extension. */
    private static final Pattern MEDIA_LINK = Pattern.compile(
            "(?i)(?:https?:)?//[^\\s\"'<>\\\\(){}\\[\\]]+?\\." + EXT + "(?![A-Za-z0-9])(?:[?#][^\\s\"'<>\\\\]*)?");
    private static final Pattern MEDIA_PATH = Pattern.compile("(?i)\\." + EXT + "(?![A-Za-z0-9])");
    private static final Pattern QUALITY_P = Pattern.compile("(?i)(?<![0-9])(\\d{3,4})p(?![a-z0-9])");
    private static final Pattern QUALITY_BARE = Pattern.compile("(?<![A-Za-z0-9])(2160|1440|1080|720|480|360|240|144)(?![A-Za-z0-9])");
    private static final Pattern LABEL = Pattern.compile(
            "(?i)[\"']?(?:label|quality|res|resolution|size|title)[\"']?\\s*[:=]\\s*[\"']?([^\"',}\\]<>]{1,24})");

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile UrlParserListener listener;

    public UrlParser(Context context, Map<String, String> headers) {
    }

    public void setListener(UrlParserListener listener) {
        this.listener = listener;
    }

    /** Loads the link and reports to the listener; several parses may run at once. */
    public void parse(String url) {
        EXECUTOR.execute(() -> run(url));
    }

    // ---- one parse

    private void run(String url) {
        progress(0);
        try {
            if (url == null || HttpUrl.parse(url) == null) {
                post(UrlParserListener::onFailed);
                return;
            }
            Page page = load(url);
            if (page.status >= 400 || page.status < 200) {
                int status = page.status;
                post(l -> l.onHttpError(status));
                return;
            }
            progress(40);
            Map<String, ParsedUrl> found = new LinkedHashMap<>();
            if (page.media) {
                add(found, page.url, "", 0, page);
            } else {
                String text = decode(page.text);
                Matcher m = MEDIA_LINK.matcher(text);
                while (m.find()) add(found, resolve(page.url, m.group()), text, m.start(), page);
            }
            progress(90);
            if (found.isEmpty()) {
                post(UrlParserListener::onFailed);
                return;
            }
            ArrayList<ParsedUrl> list = new ArrayList<>(found.values());
            list.sort((a, b) -> Integer.compare(rank(b.getQuality()), rank(a.getQuality())));
            Set<String> qualities = new LinkedHashSet<>();
            for (ParsedUrl p : list) qualities.add(p.getQuality());
            boolean multiple = qualities.size() > 1;
            progress(100);
            post(l -> l.onParsed(list, multiple));
        } catch (IOException | RuntimeException e) {
            post(UrlParserListener::onFailed);
        }
    }

    /** A loaded page: its final url, status, cookies and (unless it is media itself) its text. */
    private static final class Page {
        String url;
        int status;
        boolean media;
        String text = "";
        String cookie;
    }

    private Page load(String url) throws IOException {
        Request.Builder b = new Request.Builder().url(url).header("User-Agent", USER_AGENT);
        try (Response response = CLIENT.newCall(b.build()).execute()) {
            Page page = new Page();
            page.url = response.request().url().toString();
            page.status = response.code();
            List<String> cookies = new ArrayList<>();
            for (String c : response.headers("Set-Cookie")) {
                int semi = c.indexOf(';');
                cookies.add((semi < 0 ? c : c.substring(0, semi)).trim());
            }
            page.cookie = cookies.isEmpty() ? null : String.join("; ", cookies);
            ResponseBody body = response.body();
            MediaType type = body == null ? null : body.contentType();
            String mime = type == null ? "" : (type.type() + "/" + type.subtype()).toLowerCase(Locale.ROOT);
            page.media = mime.startsWith("video/") || mime.startsWith("audio/") || mime.contains("mpegurl")
                    || (mime.equals("application/octet-stream") && MEDIA_PATH.matcher(HttpUrl.get(page.url).encodedPath()).find());
            if (!page.media && body != null && response.isSuccessful()) {
                Charset charset = type == null ? StandardCharsets.UTF_8 : type.charset(StandardCharsets.UTF_8);
                page.text = read(body.byteStream(), charset);
            }
            return page;
        }
    }

    private static String read(InputStream in, Charset charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int n;
        while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return new String(out.toByteArray(), charset);
    }

    // ---- extraction

    private void add(Map<String, ParsedUrl> found, String link, String text, int at, Page page) {
        if (link == null || found.containsKey(link)) return;
        String label = labelNear(text, at);
        String quality = quality(link);
        if (quality == null && label != null) quality = quality(label);
        if (quality == null) quality = DEFAULT_QUALITY;
        Map<String, String> h = new HashMap<>();
        h.put("User-Agent", USER_AGENT);
        String referer = page.media ? null : page.url;
        if (referer != null) h.put("Referer", referer);
        if (page.cookie != null) h.put("Cookie", page.cookie);
        found.put(link, new ParsedUrl(link, quality, label == null ? quality : label.trim(), page.cookie, referer, h));
    }

    /** A label/quality/res value in the player object around the link, if any. */
    private static String labelNear(String text, int at) {
        if (text.isEmpty()) return null;
        int start = Math.max(text.lastIndexOf('{', at), Math.max(0, at - 200));
        int close = text.indexOf('}', at);
        int end = Math.min(text.length(), close < 0 || close - at > 300 ? at + 300 : close);
        Matcher m = LABEL.matcher(text.substring(start, end));
        while (m.find()) {
            String value = m.group(1).trim();
            if (!value.isEmpty() && !value.startsWith("http") && !value.startsWith("/")) return value;
        }
        return null;
    }

    /** "1080p" style quality from a link or label, or null. */
    static String quality(String s) {
        Matcher m = QUALITY_P.matcher(s);
        if (m.find()) return m.group(1) + "p";
        m = QUALITY_BARE.matcher(s);
        if (m.find()) return m.group(1) + "p";
        return null;
    }

    private static int rank(String quality) {
        Matcher m = QUALITY_P.matcher(quality);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** Undoes the escapes pages wrap links in: \/ \u0026 &amp; and the like. */
    private static String decode(String s) {
        return s.replace("\\/", "/").replace("\\u0026", "&").replace("\\u002F", "/").replace("\\u002f", "/")
                .replace("&amp;", "&").replace("&#038;", "&").replace("&quot;", "\"").replace("&#39;", "'");
    }

    /** An absolute http(s) url for href relative to base, or null. */
    private static String resolve(String base, String href) {
        if (href == null) return null;
        href = href.trim();
        HttpUrl baseUrl = HttpUrl.parse(base);
        HttpUrl url = baseUrl == null ? HttpUrl.parse(href) : baseUrl.resolve(href);
        return url == null ? null : url.toString();
    }

    // ---- main-thread delivery

    private interface Call {
        void on(UrlParserListener listener);
    }

    private void post(Call call) {
        main.post(() -> {
            UrlParserListener l = listener;
            if (l != null) call.on(l);
        });
    }

    private void progress(int value) {
        post(l -> l.onProgress(value));
    }
}
