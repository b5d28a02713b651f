package app.res;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The server settings and feature flags. The base URLs are settings (preferences file
 * "ApiConfig", keys "base_url" and "character_api_url"), read by {@link #load}.
 */
public class ApiConfig {

    private static final String PREFS = "ApiConfig";

    /** The app's own server. */
    public static String baseUrl = "https://app.example";
    /** The public character API. */
    public static String characterApiUrl = "https://api.jikan.moe";
    /** The link-resolving script UrlResolverManager downloads; by default on the app's server. */
    public static String resolverScriptUrl = baseUrl + "/resolver.js";
    /** The outside address the proxy switch requests through the saved proxy to test it. */
    public static String proxyTestUrl = "https://ipinfo.io/?token=YOUR_IPINFO_TOKEN";

    /**
     * The flags below are plain statics, not read from preferences, so they fall back to these
     * values on every start.
     */
    public static boolean searchEnabled = true;
    public static boolean firebaseTopicsEnabled = true;
    public static boolean fcmTokenUpdateEnabled = true;
    public static boolean multiDownloadEnabled = true;
    public static int maxConcurrentDownloads = 5;

    private static ApiConfig instance;
    private final SharedPreferences prefs;

    private ApiConfig(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized ApiConfig getInstance(Context context) {
        if (instance == null) instance = new ApiConfig(context);
        return instance;
    }

    /** Reads the server settings; the app calls it at start. */
    public static void load(Context context) {
        SharedPreferences prefs = getInstance(context).prefs;
        baseUrl = prefs.getString("base_url", baseUrl);
        characterApiUrl = prefs.getString("character_api_url", characterApiUrl);
        // A stored "resolver_script_url" takes precedence over the derived address.
        resolverScriptUrl = prefs.getString("resolver_script_url", baseUrl + "/resolver.js");
        proxyTestUrl = prefs.getString("proxy_test_url", proxyTestUrl);
    }

    public boolean isNotificationsEnabled() {
        return prefs.getBoolean("notifications_enabled", true);
    }

    /** Whether shown notifications are reported back to the server. */
    public static class NotificationAnalysis {
        private static NotificationAnalysis instance;
        private final SharedPreferences prefs;

        private NotificationAnalysis(Context context) {
            // Reads the same preferences file as ApiConfig.
            prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }

        public static synchronized NotificationAnalysis getInstance(Context context) {
            if (instance == null) instance = new NotificationAnalysis(context);
            return instance;
        }

        public boolean isEnabled() {
            return prefs.getBoolean("notification_analysis", true);
        }
    }
}
