package app.config;

import android.content.Context;

import config.DownloadConfig;

/** App settings read by the download screens; the download folder lives in DownloadConfig. */
public class AppSettings {
    private final Context context;

    private AppSettings(Context context) {
        // The application context is kept so that a passed-in activity is not held.
        this.context = context.getApplicationContext();
    }

    public static AppSettings getInstance(Context context) {
        // Each call makes a new instance, and instances share no state.
        return new AppSettings(context);
    }

    public static DownloadConfig getDownloadConfig(Context context) {
        return DownloadConfig.get(context);
    }

    public String getDownloadDirectory() {
        return DownloadConfig.get(context).getDownloadPath();
    }
}
