package app.download2;

import android.app.Application;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableField;
import androidx.lifecycle.AndroidViewModel;

import config.DownloadConfig;

/** The "add download" settings; the folder picker reads and writes its storage root. */
public class DownloadSettingsViewModel extends AndroidViewModel {
    public final ObservableField<Uri> pickedDirectory = new ObservableField<>();
    public final Storage storage;

    public DownloadSettingsViewModel(@NonNull Application application) {
        super(application);
        storage = new Storage(DownloadConfig.get(application));
    }

    /** The download folder, shared with DownloadConfig. */
    public static class Storage {
        private final DownloadConfig config;

        Storage(DownloadConfig config) {
            this.config = config;
        }

        public Uri getRootUri() {
            String path = config.getDownloadPath();
            return path.isEmpty() ? null : Uri.parse(path);
        }

        public void setRootUri(Uri uri) {
            config.setDownloadPath(uri.toString());
        }
    }
}
