// Stand-in for the WebView ad-block helper the app imports as adblock.AdBlocker (a library that is
// not served): tells whether a WebView request goes to a known ad or tracking host, so the
// WebViewClient can answer it with an empty response (responses.BlankResponse). The host list is
// built in; an optional asset "adblock_hosts.txt" (hosts-file lines "0.0.0.0 host" or "host") adds
// more. A host matches when it or any parent domain is listed.
package adblock;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class AdBlocker {
    private static final Set<String> HOSTS = Collections.synchronizedSet(new HashSet<>(Arrays.asList(
            "doubleclick.net", "googlesyndication.com", "googleadservices.com", "google-analytics.com",
            "googletagmanager.com", "googletagservices.com", "adservice.google.com", "pagead2.googlesyndication.com",
            "amazon-adsystem.com", "adnxs.com", "criteo.com", "criteo.net", "taboola.com", "outbrain.com",
            "mgid.com", "revcontent.com", "media.net", "rubiconproject.com", "pubmatic.com", "openx.net",
            "smartadserver.com", "moatads.com", "adsafeprotected.com", "casalemedia.com", "quantserve.com",
            "scorecardresearch.com", "popads.net", "popcash.net", "propellerads.com", "adsterra.com",
            "exoclick.com", "juicyads.com", "trafficjunky.net", "onclickads.net", "adcash.com",
            "hilltopads.net", "a-ads.com", "clickadu.com", "yllix.com", "bidvertiser.com", "adf.ly",
            "admaven.com", "ad-maven.com", "richads.com", "adskeeper.com", "adskeeper.co.uk", "zedo.com",
            "mc.yandex.ru", "an.yandex.ru", "ad.mail.ru", "facebook.net", "ads.pubmatic.com",
            "inmobi.com", "unityads.unity3d.com", "applovin.com", "applvn.com", "vungle.com", "chartboost.com")));
    private static volatile boolean assetLoaded;

    private AdBlocker() {
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        /** Loads the optional host asset once. */
        public AdBlocker attach(WebView webView) {
            loadAsset(context);
            return new AdBlocker();
        }
    }

    /**
     * Whether the url goes to a listed ad host. Safe off the main thread (shouldInterceptRequest):
     * the view is not touched.
     */
    public static boolean isAd(WebView view, String url) {
        if (url == null) return false;
        String host = Uri.parse(url).getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        while (true) {
            if (HOSTS.contains(host)) return true;
            int dot = host.indexOf('.');
            if (dot < 0 || host.indexOf('.', dot + 1) < 0) return false;
            host = host.substring(dot + 1);
        }
    }

    private static void loadAsset(Context context) {
        if (assetLoaded) return;
        assetLoaded = true;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.getAssets().open("adblock_hosts.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.replaceFirst("#.*", "").trim();
                if (line.isEmpty()) continue;
                String[] parts = line.split("\\s+");
                String host = parts[parts.length - 1].toLowerCase(Locale.ROOT);
                if (!host.equals("localhost")) HOSTS.add(host);
            }
        } catch (Exception ignored) {
            // no asset: the built-in list is used
        }
    }
}
