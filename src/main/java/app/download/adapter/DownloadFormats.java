/*
 * Gathers static helpers for the download manager. They build file names and choose where a file
 * is written, either in a picked document tree or in a plain folder. They also configure the Fetch
 * engine and its concurrency, create notification channels and register the app's receivers. Other
 * helpers turn a download's status, error and size into text, and pick the best playable link from
 * a server list. Several methods are aliases that return the same result as another one.
 */
package app.download.adapter;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import com.dorteza.animex.android.R;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Status;

import java.io.File;
import java.util.List;
import java.util.Locale;

import app.links.LinkInfo;
import app.links.ServerEntry;

/**
 * Static helpers of the download manager: file names and targets, the engine configuration,
 * notification channels and the texts shown for a download's status and error.
 */
public class DownloadFormats {
    public static final Priority DEFAULT_PRIORITY = Priority.NORMAL;

    public static SharedPreferences getPreferences(Context context) {
        // Concurrency and the other download settings are kept in this private preferences file.
        return context.getSharedPreferences("DownloadSettings", Context.MODE_PRIVATE);
    }

    public static FetchConfiguration getEngineConfig(Context context) {
        // The limit defaults to 1, so without a saved setting only one download runs at a time.
        return new FetchConfiguration.Builder(context)
                .setNamespace("DownloadManager")
                .setDownloadConcurrentLimit(getPreferences(context).getInt("SPK_DOWNLOAD_CONCURRENT_LIMIT", 1))
                .build();
    }

    /** Characters that no file system takes are replaced by "_". */
    public static String sanitizeFileName(String name) {
        // For example "Ep 1/2: Part?" becomes "Ep 1_2_ Part_" once leading and trailing whitespace
        // is trimmed.
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    }

    /** The download folder: the picked document tree, else the given path, else the public Download folder. */
    private static Object getDownloadFolder(Context context, String subDir) {
        String path = config.DownloadConfig.get(context).getDownloadPath();
        if (path.startsWith("content://")) {
            DocumentFile dir = DocumentFile.fromTreeUri(context, Uri.parse(path));
            if (dir != null && subDir != null) {
                DocumentFile sub = dir.findFile(subDir);
                // An existing sub-folder is reused, otherwise one is created. If creation fails
                // the result is null.
                dir = sub != null ? sub : dir.createDirectory(subDir);
            }
            return dir;
        }
        File dir = path.isEmpty() ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) : new File(Uri.parse(path).getPath());
        return subDir == null ? dir : new File(dir, subDir);
    }

    /** A new file named name in the download folder (in subDir when given); null when it cannot be made. */
    public static Uri createFileUri(Context context, String subDir, String name) {
        // The sub-folder name is cleaned, but the file name is used exactly as given.
        Object folder = getDownloadFolder(context, subDir == null ? null : sanitizeFileName(subDir));
        if (folder instanceof DocumentFile) {
            DocumentFile dir = (DocumentFile) folder;
            // A file that already has this name is reused instead of creating a second one.
            DocumentFile file = dir.findFile(name);
            if (file == null && dir.canWrite())
                file = dir.createFile("application/octet-stream", name);
            return file == null ? null : file.getUri();
        }
        if (folder == null)
            return null;
        File dir = (File) folder;
        if (!dir.isDirectory() && !dir.mkdirs())
            return null;
        // The File branch only makes the folders and returns a file: URI, without creating the
        // file itself.
        return Uri.fromFile(new File(dir, name));
    }

    public static boolean hasWriteAccess(Context context, Uri folderUri) {
        // For a content tree the given uri is checked directly.
        if ("content".equals(folderUri.getScheme())) {
            DocumentFile dir = DocumentFile.fromTreeUri(context, folderUri);
            return dir != null && dir.canWrite();
        }
        // For any other scheme the given uri is not read; the configured download folder is
        // checked instead, and created if it is missing.
        File dir = (File) getDownloadFolder(context, null);
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    public static boolean isDirectoryWritable(Context context, Uri folderUri) {
        // Gives the same result as hasWriteAccess.
        return hasWriteAccess(context, folderUri);
    }

    /** Renames the finished file at uri to a free name made from name; null when that fails. */
    public static DocumentFile createUniqueFile(Context context, Uri uri, String name) {
        if ("content".equals(uri.getScheme())) {
            DocumentFile file = DocumentFile.fromSingleUri(context, uri);
            // A content URI is simply renamed, with no numbering loop.
            return file != null && file.renameTo(name) ? file : null;
        }
        File file = new File(uri.getPath());
        int dot = name.lastIndexOf('.');
        File target = new File(file.getParentFile(), name);
        // A number is added before the extension until the name is free. For example "ep.mp4"
        // becomes "ep (1).mp4" and then "ep (2).mp4", while a name with no dot becomes "ep (1)".
        for (int i = 1; target.exists(); i++)
            target = new File(file.getParentFile(), dot < 0 ? name + " (" + i + ")" : name.substring(0, dot) + " (" + i + ")" + name.substring(dot));
        return file.renameTo(target) ? DocumentFile.fromFile(target) : null;
    }

    public static String getFileExtension(Download download, String defaultExtension) {
        // Reads the extension stored with the download's extras when it was enqueued.
        return download.getExtras().getString("EXTENSION", defaultExtension);
    }

    /** The file name given at enqueue, without its extension; else the last part of the file path. */
    public static String getDownloadTitle(Context context, Download download) {
        String name = download.getExtras().getString("FILENAME", null);
        if (name == null)
            return Uri.parse(download.getFile()).getLastPathSegment();
        // For example FILENAME "Ep 1.mp4" with EXTENSION "mp4" gives "Ep 1". With no extension
        // stored, ext is just ".", so only a trailing dot would be cut.
        String ext = "." + getFileExtension(download, "");
        return name.endsWith(ext) ? name.substring(0, name.length() - ext.length()) : name;
    }

    public static String getTitle(Context context, Download download) {
        return getDownloadTitle(context, download);
    }

    public static String getStatusText(Context context, Status status) {
        switch (status) {
            case DOWNLOADING: return context.getString(R.string.downloading);
            case PAUSED: return context.getString(R.string.paused);
            case COMPLETED: return context.getString(R.string.download_completed);
            case FAILED: return context.getString(R.string.download_failed);
            case CANCELLED: return context.getString(R.string.cancel);
            // Removed and deleted downloads show the same text.
            case REMOVED:
            case DELETED: return context.getString(R.string.delete_successful);
            // Every status not listed above is shown as pending.
            default: return context.getString(R.string.pending);
        }
    }

    public static String getErrorText(Context context, Error error) {
        switch (error) {
            // No error gives an empty string, so nothing extra is displayed.
            case NONE: return "";
            case CONNECTION_TIMED_OUT:
            case NO_NETWORK_CONNECTION:
            case UNKNOWN_HOST: return context.getString(R.string.no_internet_connection);
            case NO_STORAGE_SPACE: return context.getString(R.string.download_error_no_enough_free_space);
            case FILE_NOT_CREATED:
            case WRITE_PERMISSION_DENIED: return context.getString(R.string.the_app_need_permission_access_to_the_storage);
            case REQUEST_NOT_SUCCESSFUL:
            case HTTP_NOT_FOUND:
            case EMPTY_RESPONSE_FROM_SERVER: return context.getString(R.string.connection_failed)
                    + (error.getThrowable() != null ? " (" + error.getThrowable().getMessage() + ")" : "");
            // Any other error is shown by its enum ordinal number.
            default: return context.getString(R.string.download_failed_with_error_code, error.ordinal());
        }
    }

    public static String getErrorMessage(Context context, Error error) {
        return getErrorText(context, error);
    }

    /** For example 1536 gives "1.5 KB"; locale null uses the default one. */
    public static String formatSize(long bytes, Locale locale) {
        // Values below 1024 are shown as whole bytes, for example "512 B".
        if (bytes < 1024)
            return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        // Each pass divides by 1024 and moves up one unit, stopping at TB. For example 1048576
        // gives "1.0 MB", and 2^50 bytes stays "1024.0 TB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(locale == null ? Locale.getDefault() : locale, "%.1f %s", value, units[unit]);
    }

    public static String formatBytes(long bytes, Locale locale) {
        return formatSize(bytes, locale);
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void createNotificationChannel(Context context, NotificationManager manager, String id, String name, boolean showBadge) {
        // Notification channels exist only from Android O, so earlier versions create nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        if (manager == null)
            manager = getNotificationManager(context);
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setShowBadge(showBadge);
        manager.createNotificationChannel(channel);
    }

    /** Registers a receiver for the app's own broadcasts (not exported, as targetSdk 34 requires a flag). */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // The flag argument exists from API 33; older releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter);
    }

    /**
     * The link of the given server and quality; else another quality of that server, else that
     * quality on another server, else the first playable link; null when there is none. Embed-only
     * links are skipped (they cannot play natively).
     */
    public static LinkInfo findMatchingLink(List<ServerEntry> servers, String quality, String serverName) {
        // The fallbacks keep the first match found in list order.
        LinkInfo sameServer = null, sameQuality = null, any = null;
        for (ServerEntry server : servers) {
            boolean isServer = server.name != null && server.name.equals(serverName);
            for (LinkInfo link : server.links) {
                if (link.isEmbedOnly() || link.getVideoUrl() == null)
                    continue;
                boolean isQuality = link.getQuality() != null && link.getQuality().equals(quality);
                // An exact match on both server and quality ends the search at once.
                if (isServer && isQuality)
                    return link;
                if (isServer && sameServer == null)
                    sameServer = link;
                if (isQuality && sameQuality == null)
                    sameQuality = link;
                if (any == null)
                    any = link;
            }
        }
        // Same server wins over same quality. For example, with servers A{720, 480} and B{1080},
        // asking for A at 1080 returns A's 720 link, not B's 1080.
        return sameServer != null ? sameServer : sameQuality != null ? sameQuality : any;
    }

    public static LinkInfo findLink(List<ServerEntry> servers, String quality, String serverName) {
        // Gives the same result as findMatchingLink.
        return findMatchingLink(servers, quality, serverName);
    }
}
