package config;

import android.content.Context;
import android.content.SharedPreferences;

import app.download.adapter.DownloadFormats;

/** The download folder and the number of downloads run at once, kept in the download preferences. */
public class DownloadConfig {
    private final SharedPreferences prefs;

    /**
     * Uses the preferences DownloadFormats returns, so these keys sit beside the format settings.
     */
    private DownloadConfig(Context context) {
        prefs = DownloadFormats.getPreferences(context);
    }

    public static DownloadConfig get(Context context) {
        return new DownloadConfig(context);
    }

    /**
     * Defaults to 1, so downloads run one at a time until a limit is stored.
     */
    public int getConcurrentLimit() {
        return prefs.getInt("SPK_DOWNLOAD_CONCURRENT_LIMIT", 1);
    }

    /**
     * apply() updates memory at once and writes to disk in the background.
     */
    public void setConcurrentLimit(int limit) {
        prefs.edit().putInt("SPK_DOWNLOAD_CONCURRENT_LIMIT", limit).apply();
    }

    /** A document tree Uri, a folder path, or "" for the default folder. */
    public String getDownloadPath() {
        return prefs.getString("SPK_DOWNLOAD_PATH", "");
    }

    public void setDownloadPath(String path) {
        prefs.edit().putString("SPK_DOWNLOAD_PATH", path).apply();
    }
}
