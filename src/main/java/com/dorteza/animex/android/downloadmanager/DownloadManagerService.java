/*
 * Runs the app's download engine as a foreground service and turns the engine's events into one
 * status notification per download. Callers use the static methods. When the service is not
 * running, each call starts it, waits for the "service_started" broadcast that onStartCommand
 * sends, and then repeats itself. Single downloads are queued directly, and group downloads are
 * handed to DownloadGroupHelper and counted in activeGroupTasks. Notification builders are cached
 * by download id in a static map and dropped when a download reaches an end state. After each
 * completed download the service stops itself if the engine has nothing left to run and no group
 * task is open. A download that fails with an unsuccessful or not-found response has its original
 * URL resolved again by UrlParser. Its request is then replaced in place.
 */
package com.dorteza.animex.android.downloadmanager;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.ArrayMap;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.dorteza.animex.android.R;
import com.dorteza.urlsparser.UrlParser;

import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Extras;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import app.notifications.NotificationHelper;

import app.download3.DownloadGroupHelper;

import app.download.adapter.DownloadFormats;

import app.theme.HeaderHelper;
import app.theme.ToastHelper;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2.Status;

import java.net.CookieManager;
import java.net.CookieStore;

import androidx.documentfile.provider.DocumentFile;

import media.MimeTypes;

import com.dorteza.urlsparser.model.ParsedUrl;

public class DownloadManagerService extends Service implements FetchListener {
    /**
     * Shared engine that every static method works through. startForegroundNotification creates it
     * and onDestroy closes it, so callers must check for null or isClosed before each use.
     */
    public static Fetch fetch;
    /**
     * Channel id used both by the foreground notification and by every per-download notification.
     */
    private static final String notificationChannelId = String.valueOf(836111702);
    /**
     * Replaced by a fresh store each time startForegroundNotification runs.
     */
    private static CookieStore cookies;
    /**
     * Maps a download id to the builder of its notification, so each engine event edits the same
     * builder instead of building a new one. Entries are removed when a download completes, fails
     * for good, or is cancelled, removed or deleted, and the whole map is cleared in onDestroy.
     */
    private static final ArrayMap<Integer, NotificationCompat.Builder> notificationBuilders = new ArrayMap<>();
    /**
     * Counts group tasks that have started but not yet reported back. stopIfIdle will not stop the
     * service while this is above zero, even if the engine queue is empty.
     */
    private static int activeGroupTasks = 0;
    /**
     * One counter for connection timeouts, shared by all downloads. onError raises it, and
     * onCompleted resets it, as do the final-failure and refresh paths of onError.
     */
    private static int retryCount = 0;

    /**
     * Cancels every notification whose id is still a key in the map. It stops early if the
     * notification manager is null. onDestroy calls this before clearing the map, because the keys
     * are the only record of which ids were posted.
     */
    public static void cancelAllNotifications() {
        if (notificationBuilders != null) {
            for (int id : notificationBuilders.keySet()) {
                if (NotificationHelper.getNotificationManager() == null) {
                    break;
                }
                NotificationHelper.getNotificationManager().cancel(id);
            }
        }
    }

    /**
     * The check sleeps for a second, so it runs on a new thread and does not block the engine
     * callback that called it.
     */
    public static synchronized void scheduleIdleStop(final Context context) {
        new Thread(() -> waitAndCheckIdle(context)).start();
    }

    /**
     * Shortcut with default choices: no target directory (null), any network type, and toasts
     * shown for success and failure.
     */
    public static void enqueueDownload(Context context, String filename, String extension, String originalUrl, String url, String cookie, Map<String, String> headers) {
        enqueueDownloadInternal(context, filename, extension, originalUrl, url, cookie, headers, null, false, true);
    }

    /**
     * If the service is not running, it is started and the request is repeated once the service
     * broadcasts that it has started. The repeated call passes every argument on, targetDir, wifi
     * and showDownloadingMessage included.
     */
    public static void enqueueDownloadInternal(Context context, String filename, String extension, String originalUrl, String url, String cookie, Map<String, String> headers, String targetDir, boolean wifi, boolean showDownloadingMessage) {
        if (!isServiceRunning(context)) {
            // Enqueue again once the service reports that it has started
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Unregisters before repeating the call, so a later service_started broadcast,
                    // such as one from the next service start, does not queue the same file a
                    // second time.
                    context.unregisterReceiver(this);
                    enqueueDownloadInternal(context, filename, extension, originalUrl, url, cookie, headers, targetDir, wifi, showDownloadingMessage);
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dorteza.animex.android.service_started");
            DownloadFormats.registerReceiver(context, receiver, filter);
            startServiceCompat(context);
            return;
        }
        // Extension is joined before sanitizing, so the whole name is cleaned. For example
        // "Episode 1" and "mp4" become "Episode 1.mp4" before sanitizeFileName runs.
        String filenameExt = filename + "." + extension;
        filenameExt = DownloadFormats.sanitizeFileName(filenameExt);

        Uri fileUri = DownloadFormats.createFileUri(context, targetDir, filenameExt);
        Log.i("DownloadManagerService", "download: fileUri: " + fileUri);
        // Without a file location nothing is queued, and the user only gets the error toast with
        // its fixed code.
        if (fileUri == null) {
            ToastHelper.makeErrorToast(context, context.getString(R.string.download_failed_with_error_code, 912)).show();
            return;
        }

        final Request request = new Request(url, fileUri);
        request.setPriority(DownloadFormats.DEFAULT_PRIORITY);
        if (wifi) {
            request.setNetworkType(NetworkType.WIFI_ONLY);
        }
        // These extras travel with the download. retryDownload reads ORIGINAL_URL back to resolve
        // a fresh link, and the whole map is copied into any replacement request.
        Map<String, String> exts = new HashMap<>();
        exts.put("FILENAME", filenameExt);
        exts.put("ORIGINAL_URL", originalUrl);
        exts.put("EXTENSION", extension);
        request.setExtras(new Extras(exts));
        if (cookie != null)
            request.addHeader("Cookie", cookie);
        if (headers != null) {
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                // A null header value throws NullPointerException here, so the request is never
                // queued and no toast is shown.
                Objects.requireNonNull(value);
                request.addHeader(key, value);
            }
        }

        // The service can be reported running while the engine is missing or closed. In that case
        // the request is dropped without any message.
        if (fetch == null || fetch.isClosed()) {
            return;
        }

        // Both callbacks show their toast only when showDownloadingMessage is true, so batch
        // callers can enqueue quietly.
        fetch.enqueue(request, updatedRequest -> {
            showDownloadingToast(showDownloadingMessage, context, updatedRequest);
        }, error -> {
            showErrorToast(showDownloadingMessage, context, error);
        });
    }

    public static void enqueueDownloadGroup(Context context, String name, String animeId, String quality, String server, int startEpisode, int endEpisode, boolean createSubFolder, boolean wifiOnly) {
        if (!isServiceRunning(context)) {
            // Enqueue again once the service reports that it has started
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    receiverContext.unregisterReceiver(this);
                    // The repeated call passes the caller's original context, not receiverContext.
                    // The receiverContext is used only to unregister.
                    enqueueDownloadGroup(context, name, animeId, quality, server, startEpisode, endEpisode, createSubFolder, wifiOnly);
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dorteza.animex.android.service_started");
            DownloadFormats.registerReceiver(context, receiver, filter);
            startServiceCompat(context);
            return;
        }

        // The counter is raised before the helper is built, so an idle check running during group
        // setup already sees the task. onGroupTaskFinished lowers it again.
        activeGroupTasks++;
        String sanitizedName = DownloadFormats.sanitizeFileName(name);

        // The finish callback is the only link back to this class. If the helper never calls it,
        // activeGroupTasks stays raised and the service will not stop itself.
        new DownloadGroupHelper(context, sanitizedName, animeId, quality, server, startEpisode, endEpisode, createSubFolder, wifiOnly,
                downloadGroupHelper -> onGroupTaskFinished(downloadGroupHelper));
        Log.d("DownloadManagerService", "downloadGroup: Task was added");
    }

    /**
     * Returns the cached builder for this download id, or builds one, caches it and returns it
     * without posting it, since callers post it themselves. The first content text shows the
     * progress at that moment, and tapping the notification opens DownloadManagerActivity. It
     * returns null only when the map is null.
     */
    public static NotificationCompat.Builder getOrCreateNotification(Context context, Download download) {
        if (notificationBuilders == null)
            return null;
        if (notificationBuilders.containsKey(download.getId())) {
            return notificationBuilders.get(download.getId());
        }
        // FLAG_IMMUTABLE exists only from API 23 (M), so older versions get FLAG_UPDATE_CURRENT
        // alone.
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(null)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setAutoCancel(true)
                .setContentTitle(DownloadFormats.getDownloadTitle(context, download))
                .setNotificationSilent();
        // Locale.ENGLISH keeps the number formatting the same on any device locale. For example,
        // progress 42 gives "42% | " followed by the two sizes from formatSize and the status
        // text.
        builder.setContentText(String.format(Locale.ENGLISH, "%1$d%% | %2$s / %3$s | %4$s",
                download.getProgress(), DownloadFormats.formatSize(download.getDownloaded(), Locale.ENGLISH),
                DownloadFormats.formatSize(download.getTotal(), Locale.ENGLISH),
                DownloadFormats.getStatusText(context, download.getStatus())));
        builder.setContentIntent(PendingIntent.getActivity(
                context,
                0,
                new Intent(context, DownloadManagerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                flags
        ));
        notificationBuilders.put(download.getId(), builder);
        return builder;
    }

    /**
     * Runs on every start command, so it must keep an engine that already exists. It registers
     * this service as the engine's listener only when it creates the engine, which keeps a second
     * start from adding a second listener.
     */
    private synchronized void startForegroundNotification() {
        // The cookie store is created again on every start command. The engine is created only
        // when there is none or it was closed, so a second start keeps the running engine.
        cookies = new CookieManager().getCookieStore();

        if (fetch == null || fetch.isClosed()) {
            fetch = Fetch.Impl.getInstance(DownloadFormats.getEngineConfig(this));
            fetch.addListener(this);
        }
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), notificationChannelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(getResources().getColor(R.color.notification_color))
                .setContentTitle(getString(R.string.download_manager))
                .setContentText(getString(R.string.the_service_is_running))
                .setSound(null)
                .setContentIntent(PendingIntent.getActivity(
                        this,
                        0,
                        new Intent(this, DownloadManagerActivity.class),
                        flags
                ))
                .addAction(0, getString(R.string.exit), PendingIntent.getBroadcast(this, 0, new Intent(this, StopServiceReceiver.class).setAction("STOP_DOWNLOAD_SERVICE"), flags));
        // The channel is set up before startForeground posts the first notification on it.
        DownloadFormats.createNotificationChannel(getApplicationContext(), null, notificationChannelId, "التنزيلات", true);
        // The foreground notification gets a random id from 0 to 998, drawn again on each start
        // command.
        startForeground(new Random().nextInt(999), builder.build());
    }

    /**
     * Finds the service by comparing class names in the running-service list. Integer.MAX_VALUE is
     * passed so no entry is cut off by the list limit. Callers use the answer to choose between
     * queuing now and starting the service first.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (DownloadManagerService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both conditions must hold: the engine reports nothing pending, and every group task has
     * called back.
     */
    private static void stopIfIdle(Context context, Boolean hasPendingDownloads) {
        if (!hasPendingDownloads && activeGroupTasks == 0) {
            Log.d("DownloadManagerService", "No downloads in queue, Service has been stopped auto.");
            stopServiceCompat(context);
        }
    }

    /**
     * Waits one second before asking the engine, with the flag set to true, whether downloads are
     * still active. The engine's callback then decides whether to stop. An interrupt only logs its
     * stack trace, and the check still runs.
     */
    private static void waitAndCheckIdle(Context context) {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (fetch != null && !fetch.isClosed())
            fetch.hasActiveDownloads(true, hasPendingDownloads -> stopIfIdle(context, hasPendingDownloads));
    }

    private static void showDownloadingToast(boolean showMessage, Context context, Request updatedRequest) {
        if (showMessage) {
            ToastHelper.makeInfoToast(context, context.getString(R.string.downloading)).show();
        }
    }

    private static void showErrorToast(boolean showMessage, Context context, Error error) {
        if (showMessage) {
            ToastHelper.makeErrorToast(context, DownloadFormats.getErrorText(context, error)).show();
        }
    }

    /**
     * Only lowers the counter. The next idle check runs after a later download completes, not
     * here.
     */
    private static void onGroupTaskFinished(DownloadGroupHelper downloadGroupHelper) {
        activeGroupTasks--;
        Log.d("DownloadManagerService", "downloadGroup: Task finished");
    }

    // Sets the download concurrent limit on a background task
    public static void setConcurrentLimit(int limit) {
        if (fetch != null) {
            // The task keeps the engine reference it was given, so a later swap of the static
            // field does not affect a task already running.
            new SetConcurrentLimitTask(fetch, limit).execute();
        }
    }

    public static void startServiceCompat(Context context) {
        startServiceWithIntent(context, null);
    }

    /**
     * Extras of the given intent are copied onto an explicit intent for this service. From API 26
     * (O), startForegroundService requires the service to call startForeground soon, which
     * onStartCommand does first.
     */
    public static void startServiceWithIntent(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, DownloadManagerService.class);
        if (intent != null) {
            // merge intent extras into the service intent
            serviceIntent.putExtras(intent);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    public static void stopServiceCompat(Context context) {
        context.stopService(new Intent(context, DownloadManagerService.class));
    }

    /**
     * Resolves the download's original page URL again, picks a fresh link, and swaps it into the
     * existing download. The file, id and extras stay the same. Its progress is reported through
     * the download's own notification. Every failure path posts a finished notification with a
     * fixed error code instead of throwing.
     */
    public static void retryDownload(Context context, Download download) {
        if (fetch == null || fetch.isClosed()) {
            return;
        }

        if (download == null) {
            Log.e("DownloadManagerService", "updateRequest: download is null");
            return;
        }
        // "none" stands for a missing extra in both reads, so a stored value of "none" counts as
        // missing too.
        final String downloadUrl = download.getExtras().getString("ORIGINAL_URL", "none");
        final String preferredQuality = download.getExtras().getString("FAV_Q", "none");
        // The extras are copied before the parse starts, so the replacement request carries the
        // same keys, ORIGINAL_URL included. That lets a later failure retry again.
        final Map<String, String> clone = new HashMap<>(download.getExtras().getMap());
        // A one-element array lets the anonymous listener read and reset the builder, because
        // captured locals must be effectively final.
        final NotificationCompat.Builder[] builder = {null};

        builder[0] = getOrCreateNotification(context.getApplicationContext(), download);
        if (builder[0] != null)
            builder[0].setContentTitle(DownloadFormats.getDownloadTitle(context, download));
        // Without an original URL there is nothing to parse. The notification is closed as failed
        // and the builder stays in the map.
        if (downloadUrl.equals("none")) {
            Log.e("DownloadManagerService", "updateRequest: Cannot update the request, original url is empty!");
            if (builder[0] != null) {
                builder[0].setContentText(context.getString(R.string.download_failed_with_error_code, 603))
                        .setOngoing(false)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done);
                NotificationHelper.postNotificationOnChannel(context, builder[0].build(), "التنزيلات", download.getId(), -1, true);
            }
            return;
        }
        if (builder[0] != null) {
            // Marks the notification as in progress while the parser works, and stores the builder
            // again so later engine events reuse it.
            builder[0].setContentText("يتم تحديث البيانات..")
                    .setOngoing(true);
            NotificationHelper.postNotificationOnChannel(context, builder[0].build(), "التنزيلات", download.getId(), -1, true);
            if (notificationBuilders != null)
                notificationBuilders.put(download.getId(), builder[0]);
        }

        UrlParser parser = new UrlParser(context, null);
        parser.setListener(new UrlParser.UrlParserListener() {
            // Retries using the replacement request's id, which the engine now holds in place of
            // the old request.
            private void onReplaced(Request request, Download updatedDownload) {
                Log.d("DownloadManagerService", "updateRequest: The request has been updated");
                fetch.retry(request.getId());
            }

            // The update was refused. The notification is closed as failed, and its builder is
            // dropped so the next event starts a new one.
            private void onReplaceFailed(NotificationCompat.Builder[] builder, Context context, Download download, Error error) {
                Log.e("DownloadManagerService", "updateRequest: Unable to update the request", error.getThrowable());
                if (builder[0] != null) {
                    builder[0].setContentText(context.getString(R.string.download_failed_with_error_code, 603))
                            .setOngoing(false)
                            .setSmallIcon(android.R.drawable.stat_sys_download_done);
                    NotificationHelper.postNotificationOnChannel(context, builder[0].build(), "التنزيلات", download.getId(), -1, true);
                    if (notificationBuilders != null)
                        notificationBuilders.remove(download.getId());
                }
            }

            @Override
            public void onProgress(int progress) {

            }

            // The loop has no break, so the last entry whose quality equals FAV_Q wins. For
            // example, with [720p, 1080p, 720p] and FAV_Q "720p", the third entry is chosen. With
            // no match, or with FAV_Q missing, the first entry is taken. An empty list falls
            // through to the failure branch.
            @Override
            public void onParsed(ArrayList<ParsedUrl> list, boolean isCacheEnabled) {
                ParsedUrl parsedUrl = null;
                if (!preferredQuality.equals("none")) {
                    for (ParsedUrl parsed : list) {
                        if (parsed.getQuality() != null && parsed.getQuality().equals(preferredQuality)) {
                            parsedUrl = parsed;
                        }
                    }
                }

                if (parsedUrl == null) {
                    if (list.size() > 0) {
                        parsedUrl = list.get(0);
                    } else {
                        Log.e("DownloadManagerService", "onTaskCompleted: Failed fetch url ! ");
                    }
                }
                if (parsedUrl == null) {
                    if (builder[0] != null) {
                        builder[0].setContentText(context.getString(R.string.download_failed_with_error_code, 602))
                                .setOngoing(false)
                                .setSmallIcon(android.R.drawable.stat_sys_download_done);
                        NotificationHelper.postNotificationOnChannel(context, builder[0].build(), "التنزيلات", download.getId(), -1, true);
                        if (notificationBuilders != null)
                            notificationBuilders.remove(download.getId());
                    }
                    return;
                }

                Log.d("DownloadManagerService", "onTaskCompleted: " + parsedUrl.toString());
                // The new request writes to the same file path as the old download and copies its
                // network type, identifier, group, enqueue settings, retry limit and tag. Priority
                // is raised to HIGH instead of the default.
                final Request request = new Request(parsedUrl.getUrl(), download.getFile());
                request.setPriority(Priority.HIGH);
                request.setNetworkType(download.getNetworkType());
                request.setIdentifier(download.getIdentifier());
                request.setDownloadOnEnqueue(download.getDownloadOnEnqueue());
                request.setGroupId(download.getGroup());
                request.setEnqueueAction(download.getEnqueueAction());
                request.setAutoRetryMaxAttempts(download.getAutoRetryMaxAttempts());
                request.setTag(download.getTag());
                request.setExtras(new Extras(clone));
                if (parsedUrl.getCookie() != null)
                    request.addHeader("Cookie", parsedUrl.getCookie());

                // The engine can close while the parser is still running, so it is checked again
                // before the swap.
                if (fetch == null || fetch.isClosed()) {
                    if (builder[0] != null) {
                        builder[0].setContentText(context.getString(R.string.download_failed_with_error_code, 604))
                                .setOngoing(false)
                                .setSmallIcon(android.R.drawable.stat_sys_download_done);
                        NotificationHelper.postNotificationOnChannel(context, builder[0].build(), "التنزيلات", download.getId(), -1, true);
                        if (notificationBuilders != null)
                            notificationBuilders.remove(download.getId());
                    }
                    return;
                }

                // On success, onReplaced retries the download under the new request. On failure,
                // onReplaceFailed closes the notification.
                fetch.updateRequest(download.getId(), request, false, updated -> onReplaced(request, updated), error -> onReplaceFailed(builder, context, download, error));
            }

            // The parser could not resolve the URL. The notification is closed, and the local
            // reference is cleared so this listener posts nothing more.
            @Override
            public void onFailed() {
                Log.e("DownloadManagerService", "XParser.Error: " + downloadUrl);
                if (builder[0] != null) {
                    builder[0].setContentText(context.getString(R.string.download_failed_with_error_code, 602))
                            .setOngoing(false)
                            .setSmallIcon(android.R.drawable.stat_sys_download_done);
                    NotificationHelper.postNotificationOnChannel(context, builder[0].build(), "التنزيلات", download.getId(), -1, true);
                    builder[0] = null;
                }
            }
        });
        // Parsing runs asynchronously, and retryDownload returns before any listener callback.
        parser.parse(downloadUrl);

    }

    /**
     * Turns the cached or new builder into an ongoing progress notification and stores it again
     * under the download id.
     */
    @Override
    public void onStarted(Download download, List<? extends DownloadBlock> list, int totalBlocks) {
        NotificationCompat.Builder builder = getOrCreateNotification(getApplicationContext(), download);
        if (builder != null) {
            builder.setContentTitle(DownloadFormats.getDownloadTitle(DownloadManagerService.this, download))
                    .setContentText(getString(R.string.downloading))
                    .setOngoing(true)
                    .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                    .setWhen(System.currentTimeMillis());
            NotificationHelper.postNotificationOnChannel(getApplicationContext(), builder.build(), "التنزيلات", download.getId(), -1, true);
            if (notificationBuilders != null)
                notificationBuilders.put(download.getId(), builder);
        }
    }

    /**
     * Rewrites title and progress text on the same builder at each update. The text uses the same
     * four-part format as getOrCreateNotification.
     */
    @Override
    public void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
        NotificationCompat.Builder builder = getOrCreateNotification(getApplicationContext(), download);
        if (builder == null) {
            return;
        }

        builder.setContentTitle(DownloadFormats.getDownloadTitle(DownloadManagerService.this, download))
                .setContentText(String.format(Locale.ENGLISH, "%1$d%% | %2$s / %3$s | %4$s",
                        download.getProgress(), DownloadFormats.formatSize(download.getDownloaded(), Locale.ENGLISH),
                        DownloadFormats.formatSize(download.getTotal(), Locale.ENGLISH),
                        DownloadFormats.getStatusText(DownloadManagerService.this, download.getStatus())))
                .setCategory(NotificationCompat.CATEGORY_PROGRESS);

        NotificationHelper.postNotificationOnChannel(getApplicationContext(), builder.build(), "التنزيلات", download.getId(), -1, true);
        if (notificationBuilders != null)
            notificationBuilders.put(download.getId(), builder);
    }

    @Override
    public void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int totalBlocks) {
    }

    /**
     * If the stored path lacks the extension, a uniquely named file is made from the title and the
     * extension, and its uri replaces the old one. Only a download whose stored path already
     * contained the extension, checked as a plain substring, gets an open-with-viewer action. The
     * notification is then finished, the file is passed to the media scanner, and an idle check is
     * scheduled.
     */
    @Override
    public void onCompleted(Download download) {
        retryCount = 0;

        Uri uri = Uri.parse(download.getFile());
        final String extension = DownloadFormats.getFileExtension(download, "mp4");
        final String filenameExt = DownloadFormats.getDownloadTitle(DownloadManagerService.this, download) + "." + extension;
        if (!download.getFile().contains(extension)) {
            final DocumentFile file = DownloadFormats.createUniqueFile(DownloadManagerService.this, uri, filenameExt);
            if (file != null) {
                uri = file.getUri();
            } else {
                Log.e("DownloadManagerService", "onCompleted: Failed to add file extension! " + download.toString());
            }
        }

        Intent intent = null;
        if (download.getFile().contains(extension)) {
            String mime = MimeTypes.getMimeType(extension);
            // Falls back to a generic video type when the extension has no known mime type.
            if (mime == null) {
                mime = "video/*";
            }
            try {
                // FileProvider.getUriForFile throws when the path is outside the provider's
                // configured roots. The catch then leaves intent null, and the notification is
                // shown without an open action.
                Uri fileUri = FileProvider.getUriForFile(DownloadManagerService.this, "com.dorteza.animex.android.provider", new File(uri.getPath()));
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(fileUri, mime);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        NotificationCompat.Builder builder = getOrCreateNotification(getApplicationContext(), download);
        if (builder != null) {
            builder.setContentText(getString(R.string.download_completed))
                    .setOngoing(false)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setCategory(NotificationCompat.CATEGORY_STATUS);
            if (intent != null)
                builder.setContentIntent(PendingIntent.getActivity(DownloadManagerService.this, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationHelper.postNotificationOnChannel(getApplicationContext(), builder.build(), "التنزيلات", download.getId(), -1, true);
            if (notificationBuilders != null)
                notificationBuilders.remove(download.getId());
        }

        // The media scanner broadcast lets gallery and player apps see the file without a rescan.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

        // Every completion triggers an idle check, so the service stops about a second after the
        // last download when no group task is open.
        scheduleIdleStop(DownloadManagerService.this);
    }

    /**
     * A timeout is retried while the shared counter is below 3. Counts 0, 1 and 2 each cause a
     * retry, and at 3 the error is treated as final. Unsuccessful and not-found responses go to
     * retryDownload with the counter reset. Any other error shows a toast, closes the
     * notification, drops its builder, and resets the counter.
     */
    @Override
    public void onError(Download download, Error error, Throwable throwable) {
        final NotificationCompat.Builder builder = getOrCreateNotification(getApplicationContext(), download);
        if (Error.CONNECTION_TIMED_OUT == error && retryCount < 3) {
            retryCount++;
            if (fetch != null && !fetch.isClosed()) {
                fetch.retry(download.getId());
            }
            return;
        }
        if (Error.REQUEST_NOT_SUCCESSFUL == error || Error.HTTP_NOT_FOUND == error) {
            retryCount = 0;
            retryDownload(DownloadManagerService.this, download);
            return;
        }

        ToastHelper.makeErrorToast(DownloadManagerService.this, DownloadFormats.getDownloadTitle(DownloadManagerService.this, download) + ":" + DownloadFormats.getErrorText(DownloadManagerService.this, error)).show();

        if (builder != null) {
            builder.setContentText(DownloadFormats.getErrorText(DownloadManagerService.this, error))
                    .setOngoing(false)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setCategory(NotificationCompat.CATEGORY_ERROR)
                    .setWhen(System.currentTimeMillis());
            NotificationHelper.postNotificationOnChannel(getApplicationContext(), builder.build(), "التنزيلات", download.getId(), -1, true);
            if (notificationBuilders != null)
                notificationBuilders.remove(download.getId());
        }

        retryCount = 0;
    }

    /**
     * The notification is cancelled first and then posted again under the same id, with the paused
     * status in the text. The builder is kept so resuming reuses it.
     */
    @Override
    public void onPaused(Download download) {
        final NotificationCompat.Builder builder = getOrCreateNotification(getApplicationContext(), download);

        NotificationHelper.cancelNotification(DownloadManagerService.this, download.getId());


        final String filenameExt = DownloadFormats.getDownloadTitle(DownloadManagerService.this, download);
        if (builder != null) {
            builder.setContentText(String.format(Locale.ENGLISH, "%1$d%% | %2$s / %3$s | %4$s",
                            download.getProgress(), DownloadFormats.formatSize(download.getDownloaded(), Locale.ENGLISH),
                            DownloadFormats.formatSize(download.getTotal(), Locale.ENGLISH),
                            DownloadFormats.getStatusText(DownloadManagerService.this, download.getStatus())))
                    .setContentTitle(filenameExt);
            NotificationHelper.postNotificationOnChannel(getApplicationContext(), builder.build(), "التنزيلات", download.getId(), -1, true);
            if (notificationBuilders != null)
                notificationBuilders.put(download.getId(), builder);

        }
    }

    @Override
    public void onAdded(Download download) {

    }

    @Override
    public void onResumed(Download download) {
    }

    @Override
    public void onQueued(Download download, boolean waitingOnNetwork) {

    }

    /**
     * Reposts the current builder as it is, then drops it from the map, so the next event for this
     * download builds a fresh notification.
     */
    @Override
    public void onWaitingNetwork(Download download) {
        final NotificationCompat.Builder builder = getOrCreateNotification(getApplicationContext(), download);
        if (builder != null) {
            NotificationHelper.postNotificationOnChannel(getApplicationContext(), builder.build(), "التنزيلات", download.getId(), -1, true);
            if (notificationBuilders != null)
                notificationBuilders.remove(download.getId());
        }
    }

    /**
     * Removes the notification and forgets its builder. Because getOrCreateNotification builds one
     * when none is cached, the builder is never null here unless the map is null.
     */
    @Override
    public void onCancelled(Download download) {
        final NotificationCompat.Builder builder = getOrCreateNotification(getApplicationContext(), download);
        if (builder != null) {
            NotificationHelper.cancelNotification(DownloadManagerService.this, download.getId());
            if (notificationBuilders != null)
                notificationBuilders.remove(download.getId());
        }
    }

    /**
     * Same cleanup as onCancelled: cancel the notification and drop its builder.
     */
    @Override
    public void onRemoved(Download download) {
        final NotificationCompat.Builder builder = getOrCreateNotification(getApplicationContext(), download);
        if (builder != null) {
            NotificationHelper.cancelNotification(DownloadManagerService.this, download.getId());
            if (notificationBuilders != null)
                notificationBuilders.remove(download.getId());
        }
    }

    /**
     * Same cleanup as onCancelled: cancel the notification and drop its builder.
     */
    @Override
    public void onDeleted(Download download) {
        final NotificationCompat.Builder builder = getOrCreateNotification(getApplicationContext(), download);
        if (builder != null) {
            NotificationHelper.cancelNotification(DownloadManagerService.this, download.getId());
            if (notificationBuilders != null)
                notificationBuilders.remove(download.getId());
        }
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The destroyed broadcast goes out first. Then the engine is frozen, detached from this
     * listener and closed, so no callbacks run against a destroyed service. All notifications are
     * cancelled while the builder map still lists their ids, and only then is the map cleared.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        sendBroadcast(new Intent("com.dorteza.animex.android.service_destroyed"));

        if (fetch != null && !fetch.isClosed()) {
            fetch.freeze();
            fetch.removeListener(this);
            fetch.close();
        }

        cancelAllNotifications();

        if (notificationBuilders != null)
            notificationBuilders.clear();
    }

    /**
     * startForeground must come before the service_started broadcast. Receivers registered by the
     * enqueue methods react to that broadcast and expect a live engine. The return value is left
     * to the base Service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification();
        sendBroadcast(new Intent("com.dorteza.animex.android.service_started"));
        return super.onStartCommand(intent, flags, startId);
    }

    // Background task that applies the download concurrent limit
    private static class SetConcurrentLimitTask extends AsyncTask<Void, Void, Void> {
        /**
         * The limit and the engine reference are fixed at construction. The task runs off the
         * caller's thread because it sleeps for two seconds.
         */
        private final int concurrentLimit;
        private final Fetch fetch;

        public SetConcurrentLimitTask(Fetch fetch, int limit) {
            this.fetch = fetch;
            this.concurrentLimit = limit;
        }

        /**
         * Returns at once with a log line when the engine is missing or closed, and the limit is
         * then not applied.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            if (fetch == null || fetch.isClosed()) {
                Log.i("DownloadManagerService", "setDownloadConcurrentLimit: Cannot set concurrent limit! fetch is null or closed");
                return null;
            }
            // The new limit is applied, and after a two-second pause every downloading and queued
            // item is paused and resumed, so the engine queues them again under the new limit.
            fetch.setDownloadConcurrentLimit(concurrentLimit);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // One callback serves both queries, so downloading and queued items are restarted the
            // same way. Each query's list arrives in a separate callback.
            final Func<List<? extends Download>> callback =
                    update -> pauseAndResumeTasks(update);
            fetch.getDownloadsWithStatus(com.tonyodev.fetch2.Status.DOWNLOADING, callback);
            fetch.getDownloadsWithStatus(com.tonyodev.fetch2.Status.QUEUED, callback);
            Log.i("DownloadManagerService", "setDownloadConcurrentLimit: Apply new download concurrent limit. New value: " +
                    concurrentLimit);
            return null;
        }

        /**
         * Pausing and at once resuming each download makes the engine schedule it again under the
         * new concurrent limit.
         */
        private void pauseAndResumeTasks(List<? extends Download> list) {
            for (Download download : list) {
                fetch.pause(download.getId());
                fetch.resume(download.getId());
            }
        }
    }
}
