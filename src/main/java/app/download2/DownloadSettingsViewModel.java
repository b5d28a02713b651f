/*
 * Holds what the add-download screen edits and turns it into a queued download. addDownload copies
 * the URL, file name and optional user agent from its params into the Source and Downloader
 * holders, and the Downloader setters add cookies and extras. start must run after them: it checks
 * the URL, builds the request headers and passes everything to DownloadManagerService. Storage
 * reads and writes the download folder through the application's DownloadConfig, so the chosen
 * root outlives this view model.
 */
package app.download2;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableField;
import androidx.lifecycle.AndroidViewModel;

import com.dorteza.animex.android.downloadmanager.DownloadManagerService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.errors.LoadException;
import app.errors.WrappedException;
import config.DownloadConfig;

/**
 * The "add download" settings: the folder picker reads and writes its storage root, and the
 * V2 download path (reached only when dm.v2 is set) hands its download to the download service.
 */
public class DownloadSettingsViewModel extends AndroidViewModel {
    public final ObservableField<Uri> pickedDirectory = new ObservableField<>();
    public final Storage storage;
    public final Source source = new Source();
    public final Downloader downloader = new Downloader();

    public DownloadSettingsViewModel(@NonNull Application application) {
        super(application);
        storage = new Storage(DownloadConfig.get(application));
    }

    public void addDownload(AddInitParams params) {
        source.url = params.url;
        downloader.fileName = params.fileName;
        // A missing user agent leaves any value already set through setUserAgent in place.
        if (params.userAgent != null)
            downloader.userAgent = params.userAgent;
    }

    /** Queues the download; an url without a scheme is refused. */
    public void start() throws IOException, LoadException, WrappedException {
        // Uri.parse gives no scheme for text like "example.com/a.mp4", so such a URL throws here
        // before anything is queued; a null URL is refused the same way.
        if (source.url == null || Uri.parse(source.url).getScheme() == null)
            throw new WrappedException("Invalid url: " + source.url, null);
        Map<String, String> headers = new HashMap<>();
        if (downloader.userAgent != null)
            headers.put("User-Agent", downloader.userAgent);
        // Without extras, or without that key in them, no original episode URL is passed.
        String originalUrl = downloader.extras == null ? null : downloader.extras.getString("EPISODE_ORIGINAL_URL");
        // The file type is always passed as mp4, whatever the URL points at.
        DownloadManagerService.enqueueDownload(getApplication(), downloader.fileName, "mp4", originalUrl, source.url, downloader.cookies, headers);
    }

    public static class Source {
        private String url;

        public String getUrl() {
            return url;
        }
    }

    public static class Downloader {
        private String fileName;
        private String cookies;
        private String userAgent;
        private Bundle extras;
        private Uri destination;
        private int numPieces = 1;

        public void setCookies(String cookies) { this.cookies = cookies; }
        public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
        public void setExtras(Bundle extras) { this.extras = extras; }
        public void setDestination(Uri destination) { this.destination = destination; }
        public void setNumPieces(int numPieces) { this.numPieces = numPieces; }
        public String getFileName() { return fileName; }

        public long getFreeBytes() {
            // Measures free space on the primary external storage volume, not in pickedDirectory
            // or the storage root.
            return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
        }

        public long getNeededBytes() {
            return 0;
        }
    }

    /** The download folder, shared with DownloadConfig. */
    public static class Storage {
        private final DownloadConfig config;

        Storage(DownloadConfig config) {
            this.config = config;
        }

        public Uri getRootUri() {
            String path = config.getDownloadPath();
            // An empty stored path yields null instead of an empty Uri.
            return path.isEmpty() ? null : Uri.parse(path);
        }

        public void setRootUri(Uri uri) {
            // Writes the URI's string form, which getRootUri parses back into a Uri.
            config.setDownloadPath(uri.toString());
        }
    }
}
