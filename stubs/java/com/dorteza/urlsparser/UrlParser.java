// Stand-in for UrlParser of the app maker's link-parser module (com.dorteza.urlsparser), which is
// neither in the tree nor served by a registry. A generic media-link extractor, not one parser per
// host: it loads the page (OkHttp, with the given headers), unpacks "eval(function(p,a,c,k,e,d)"
// scripts, collects links to .mp4/.m3u8/.mkv/.webm files and the file:/src=/source values of
// players, follows up to three iframes when the page itself has none, and labels each link with a
// quality taken from the link or the text around it (1080p, 720p... else "Normal"). Work runs on a
// background thread; the listener is called on the main thread.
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
    private static final int MAX_IFRAMES = 3;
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
    /** file: "...", src="...", source = '...' (also JSON keys in quotes). */
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "(?i)(?<![A-Za-z0-9_-])[\"']?(file|src|source)[\"']?\\s*[:=]\\s*[\"']([^\"'\\s<>]{2,2000})[\"']");
    private static final Pattern MEDIA_PATH = Pattern.compile("(?i)\\." + EXT + "(?![A-Za-z0-9])");
    private static final Pattern NOT_MEDIA = Pattern.compile(
            "(?i)\\.(?:js|css|png|jpe?g|gif|svg|webp|ico|vtt|srt|ass|html?|php|json|xml|woff2?|ttf)(?:[?#].*)?$");
    private static final Pattern IFRAME = Pattern.compile("(?i)<iframe[^>]+?src\\s*=\\s*[\"']([^\"']+)[\"']");
    private static final Pattern PACKED = Pattern.compile(
            "eval\\(function\\(p,a,c,k,e,[rd]\\).*?\\}\\('((?:[^'\\\\]|\\\\.)*)',\\s*(\\d+),\\s*(\\d+),\\s*'((?:[^'\\\\]|\\\\.)*)'\\.split\\('\\|'\\)",
            Pattern.DOTALL);
    private static final Pattern WORD = Pattern.compile("\\b\\w+\\b");
    private static final Pattern QUALITY_P = Pattern.compile("(?i)(?<![0-9])(\\d{3,4})p(?![a-z0-9])");
    private static final Pattern QUALITY_BARE = Pattern.compile("(?<![A-Za-z0-9])(2160|1440|1080|720|480|360|240|144)(?![A-Za-z0-9])");
    private static final Pattern LABEL = Pattern.compile(
            "(?i)[\"']?(?:label|quality|res|resolution|size|title)[\"']?\\s*[:=]\\s*[\"']?([^\"',}\\]<>]{1,24})");

    private final Context context;
    private final Map<String, String> headers;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile UrlParserListener listener;

    /** @param headers sent with every page request (may be null) */
    public UrlParser(Context context, Map<String, String> headers) {
        this.context = context == null ? null : context.getApplicationContext();
        this.headers = headers == null ? new HashMap<>() : new HashMap<>(headers);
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
            Page page = load(url, null);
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
                extract(page, found);
                if (found.isEmpty()) {
                    Set<String> frames = new LinkedHashSet<>();
                    Matcher m = IFRAME.matcher(page.text);
                    while (m.find() && frames.size() < MAX_IFRAMES) {
                        String src = resolve(page.url, decode(m.group(1)));
                        if (src != null) frames.add(src);
                    }
                    for (String frame : frames) {
                        try {
                            Page inner = load(frame, page.url);
                            if (inner.status >= 200 && inner.status < 400) {
                                if (inner.media) add(found, inner.url, "", 0, inner);
                                else extract(inner, found);
                            }
                        } catch (IOException ignored) {
                            // try the next frame
                        }
                        if (!found.isEmpty()) break;
                    }
                }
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
        String referer;
    }

    private Page load(String url, String referer) throws IOException {
        Request.Builder b = new Request.Builder().url(url);
        boolean agent = false;
        for (Map.Entry<String, String> h : headers.entrySet()) {
            if (h.getKey() == null || h.getValue() == null) continue;
            b.header(h.getKey(), h.getValue());
            agent |= h.getKey().equalsIgnoreCase("User-Agent");
        }
        if (!agent) b.header("User-Agent", USER_AGENT);
        if (referer != null) b.header("Referer", referer);
        try (Response response = CLIENT.newCall(b.build()).execute()) {
            Page page = new Page();
            page.url = response.request().url().toString();
            page.status = response.code();
            page.referer = referer;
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

    private void extract(Page page, Map<String, ParsedUrl> found) {
        StringBuilder all = new StringBuilder(decode(page.text));
        Matcher packed = PACKED.matcher(page.text);
        while (packed.find()) {
            String unpacked = unpack(packed.group(1), Integer.parseInt(packed.group(2)),
                    Integer.parseInt(packed.group(3)), packed.group(4).split("\\|", -1));
            if (unpacked != null) all.append('\n').append(decode(unpacked));
        }
        String text = all.toString();

        Matcher m = MEDIA_LINK.matcher(text);
        while (m.find()) add(found, resolve(page.url, m.group()), text, m.start(), page);

        m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            String key = m.group(1).toLowerCase(Locale.ROOT);
            String value = m.group(2);
            String link = resolve(page.url, value);
            if (link == null) continue;
            String path = HttpUrl.get(link).encodedPath();
            boolean media = MEDIA_PATH.matcher(path).find();
            if (!media) {
                if (NOT_MEDIA.matcher(path).find() || value.startsWith("data:") || value.startsWith("#")) continue;
                // src= counts only on <video>/<source> tags; file:/source: are player settings.
                if (key.equals("src") && !tagAt(text, m.start()).matches("video|source")) continue;
            }
            add(found, link, text, m.start(), page);
        }
    }

    /** The name of the HTML tag the position is inside, or "". */
    private static String tagAt(String text, int pos) {
        int open = text.lastIndexOf('<', pos);
        if (open < 0 || text.lastIndexOf('>', pos) > open) return "";
        Matcher m = Pattern.compile("<\\s*([A-Za-z0-9]+)").matcher(text.substring(open, Math.min(text.length(), open + 20)));
        return m.lookingAt() ? m.group(1).toLowerCase(Locale.ROOT) : "";
    }

    private void add(Map<String, ParsedUrl> found, String link, String text, int at, Page page) {
        if (link == null || found.containsKey(link)) return;
        String label = labelNear(text, at);
        String quality = quality(link);
        if (quality == null && label != null) quality = quality(label);
        if (quality == null) quality = DEFAULT_QUALITY;
        Map<String, String> h = new HashMap<>();
        h.put("User-Agent", headers.containsKey("User-Agent") ? headers.get("User-Agent") : USER_AGENT);
        String referer = page.media ? page.referer : page.url;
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

    /**
     * Unpacks a script packed as eval(function(p,a,c,k,e,d){...}('payload', radix, count, 'w1|w2'.split('|')):
     * every word of the payload is a number in base {@code radix} (digits 0-9a-zA-Z) indexing the word list.
     */
    static String unpack(String payload, int radix, int count, String[] words) {
        if (radix < 2 || radix > 62) return null;
        payload = payload.replace("\\'", "'").replace("\\\\", "\\");
        Matcher m = WORD.matcher(payload);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String word = m.group();
            long index = 0;
            boolean number = true;
            for (int i = 0; i < word.length() && number; i++) {
                char c = word.charAt(i);
                int digit = c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'z' ? c - 'a' + 10
                        : c >= 'A' && c <= 'Z' ? c - 'A' + 36 : 99;
                if (digit >= radix) number = false;
                else index = index * radix + digit;
            }
            String replacement = word;
            if (number && index < Math.min(count, words.length) && !words[(int) index].isEmpty())
                replacement = words[(int) index];
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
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
