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

import eb.c_2;
import eb.f_2;
import eb.n_2;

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

import ua.b_2;
import ua.d_2;
import ua.e_2;
import ua.l_2;
import ua.o_2;
import ua.p_2;
import ua.r_2;
import ua.t_2;

import cookies.CookieStore;
import cookies.CookieStores;

import storage.StorageFile;

import media.MimeTypes;

import com.dorteza.urlsparser.model.ParsedUrl;

/**
 * Foreground service that owns the shared download engine in the static field fetch and mirrors
 * each download's state into a notification keyed by the download id. Most state is static, so
 * enqueue and retry helpers can be called from outside without binding, but they only act while
 * the service has created the engine.
 */
public class DownloadManagerService extends Service implements l_2 {
    public static e_2 fetch;
    private static final String notificationChannelId = String.valueOf(836111702);
    private static CookieStore cookies;
    /**
     * Builders are cached per download id so progress updates reuse one notification instead of
     * building a new one each time. Entries are removed when a download reaches a final state, and
     * the whole map is cleared in onDestroy.
     */
    private static final ArrayMap<Integer, NotificationCompat.Builder> notificationBuilders = new ArrayMap<>();
    /**
     * Counts group tasks that are still resolving episodes. It is raised when a group is enqueued
     * and lowered when the group helper reports that it has finished. A value above zero keeps the
     * idle check from stopping the service while a group has not yet queued its files.
     */
    private static int activeDownloads = 0;
    /**
     * A single counter shared by every download, not one per download. It is reset on any
     * completion or non-timeout failure, so timeouts on different downloads count against the same
     * limit of three.
     */
    private static int retryCount = 0;

    public static void cancelAllNotifications() {
        if (notificationBuilders != null) {
            for (int id : notificationBuilders.keySet()) {
                // The manager is checked on every pass because it can be unavailable. The loop
                // stops at the first null rather than skipping that entry.
                if (NotificationHelper.getNotificationManager() == null) {
                    break;
                }
                NotificationHelper.getNotificationManager().cancel(id);
            }
        }
    }

    /**
     * The wait and the query run on a new thread so the completion callback is not blocked by the
     * one-second sleep.
     */
    public static synchronized void scheduleIdleStop(final Context context) {
        new Thread(() -> waitAndCheckIdle(context)).start();
    }

    public static void enqueueDownload(Context context, String filename, String extension, String originalUrl, String url, String cookie, Map<String, String> headers) {
        enqueueDownloadInternal(context, filename, extension, originalUrl, url, cookie, headers, null, false, true);
    }

    /**
     * If the service is not running, it is started and the request is repeated once the service
     * broadcasts that it has started. The repeated call goes through enqueueDownload, so
     * targetDir, wifi and showDownloadingMessage fall back to their defaults: no target directory,
     * any network, and the toast shown.
     */
    public static void enqueueDownloadInternal(Context context, String filename, String extension, String originalUrl, String url, String cookie, Map<String, String> headers, String targetDir, boolean wifi, boolean showDownloadingMessage) {
        if (!isServiceRunning(context)) {
            // Enqueue again once the service reports that it has started
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The receiver unregisters itself first so that later start broadcasts do not
                    // enqueue the same file a second time.
                    context.unregisterReceiver(this);
                    enqueueDownload(context, filename, extension, originalUrl, url, cookie, headers);
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dorteza.animex.android.service_started");
            context.registerReceiver(receiver, filter);
            startServiceCompat(context);
            return;
        }
        // For example, a filename of "Ep 01" with extension "mp4" becomes "Ep 01.mp4" before it is
        // sanitized.
        String filenameExt = filename + "." + extension;
        filenameExt = DownloadFormats.sanitizeFileName(filenameExt);

        Uri fileUri = DownloadFormats.createFileUri(context, targetDir, filenameExt);
        Log.i("DownloadManagerService", "download: fileUri: " + fileUri);
        // A null location means no file could be created. The error toast uses code 912 so this
        // case can be told apart from engine errors.
        if (fileUri == null) {
            ToastHelper.makeErrorToast(context, context.getString(R.string.download_failed_with_error_code, 912)).show();
            return;
        }

        final r_2 request = new r_2(url, fileUri);
        request.k(DownloadFormats.DEFAULT_PRIORITY);
        if (wifi) {
            request.j(o_2.WIFI_ONLY);
        }
        // The filename, original url and extension are stored as extras on the request.
        // retryDownload later reads ORIGINAL_URL back from these extras to fetch a fresh link, so
        // this key must stay the same on both sides.
        Map<String, String> exts = new HashMap<>();
        exts.put("FILENAME", filenameExt);
        exts.put("ORIGINAL_URL", originalUrl);
        exts.put("EXTENSION", extension);
        request.g(new f_2(exts));
        if (cookie != null)
            request.a("Set-Cookie", cookie);
        if (headers != null) {
            for (String key : headers.keySet()) {
                String value = headers.get(key);
                // Throws if any header value is null, which would abort the enqueue after the file
                // location has already been created.
                Objects.requireNonNull(value);
                request.a(key, value);
            }
        }

        // The request is silently dropped when the engine is missing or closed. This can happen if
        // the service stops between the running check and this point.
        if (fetch == null || fetch.isClosed()) {
            return;
        }

        fetch.w(request, updatedRequest -> {
            showDownloadingToast(showDownloadingMessage, context, updatedRequest);
        }, error -> {
            showErrorToast(showDownloadingMessage, context, error);
        });
    }

    public static void enqueueDownloadGroup(Context context, String name, String preferredQuality, String server, String url, int startEp, int endEp, boolean padZero, boolean embedSub) {
        if (!isServiceRunning(context)) {
            // Enqueue again once the service reports that it has started
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent intent) {
                    receiverContext.unregisterReceiver(this);
                    // The outer context is passed, not the receiver's context, so the repeated
                    // call sees the same caller context.
                    enqueueDownloadGroup(context, name, preferredQuality, server, url, startEp, endEp, padZero, embedSub);
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dorteza.animex.android.service_started");
            context.registerReceiver(receiver, filter);
            startServiceCompat(context);
            return;
        }

        // The counter is raised before the helper starts, so the idle check cannot stop the
        // service while the group is still being set up.
        activeDownloads++;
        String sanitizedName = DownloadFormats.sanitizeFileName(name);

        new DownloadGroupHelper(context, sanitizedName, preferredQuality, server, url, startEp, endEp, padZero, embedSub,
                downloadGroupHelper -> onGroupTaskFinished(downloadGroupHelper));
        Log.d("DownloadManagerService", "downloadGroup: Task was added");
    }

    public static NotificationCompat.Builder getOrCreateNotification(Context context, b_2 download) {
        if (notificationBuilders == null)
            return null;
        // Only the first call for a download builds the builder and its click intent. Later calls
        // return the cached builder unchanged, so callers set the title and text themselves.
        if (notificationBuilders.containsKey(download.getId())) {
            return notificationBuilders.get(download.getId());
        }
        // FLAG_IMMUTABLE only exists from API 23, so older versions pass only FLAG_UPDATE_CURRENT.
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId)
                .B(android.R.drawable.stat_sys_download)
                .m(4)
                .y(1)
                .C(null)
                .I(System.currentTimeMillis())
                .w(true)
                .f(true)
                .l(DownloadFormats.getDownloadTitle(context, download))
                .u();
        // Produces text such as "42% | 120 MB / 300 MB | Downloading". The English locale keeps
        // the digits Western whatever the device language is.
        builder.k(String.format(Locale.ENGLISH, "%1$d%% | %2$s / %3$s | %4$s",
                download.l0(), DownloadFormats.formatSize(download.X(), Locale.ENGLISH),
                DownloadFormats.formatSize(download.F(), Locale.ENGLISH),
                DownloadFormats.getStatusText(context, download.g2())));
        builder.j(PendingIntent.getActivity(
                context,
                0,
                new Intent(context, DownloadManagerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                flags
        ));
        notificationBuilders.put(download.getId(), builder);
        return builder;
    }

    private synchronized void startForegroundNotification() {
        // The cookie store and the engine are created again on every start command. A second start
        // replaces fetch without closing the engine that was there before.
        cookies = CookieStores.create(this);

        fetch = e_2.a.a(DownloadFormats.getEngineConfig(this));
        fetch.A(this);
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), notificationChannelId)
                .B(R.drawable.notification_icon)
                .m(4)
                .y(1)
                .i(getResources().getColor(R.color.notification_color))
                .l(getString(R.string.download_manager))
                .k(getString(R.string.the_service_is_running))
                .C(null)
                .j(PendingIntent.getActivity(
                        this,
                        0,
                        new Intent(this, DownloadManagerActivity.class),
                        flags
                ))
                .a(0, getString(R.string.exit), PendingIntent.getBroadcast(this, 0, new Intent(this, StopServiceReceiver.class).setAction("STOP_DOWNLOAD_SERVICE"), flags));
        // The channel must exist before startForeground posts on it. Newer Android versions reject
        // a foreground notification on a missing channel.
        DownloadFormats.createNotificationChannel(getApplicationContext(), null, notificationChannelId, "التنزيلات", true);
        // The foreground notification id is random in the range 0 to 998. It can therefore
        // coincide with a download id that is also used as a notification id.
        startForeground(new Random().nextInt(999), builder.b());
    }

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // This relies on getRunningServices. On newer Android versions it only reports the
            // caller's own services, which is enough here because it looks for this class.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (DownloadManagerService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void stopIfIdle(Context context, Boolean hasPendingDownloads) {
        // The service stops only when the engine has nothing pending and no group task is still
        // resolving.
        if (!hasPendingDownloads && activeDownloads == 0) {
            Log.d("DownloadManagerService", "No downloads in queue, Service has been stopped auto.");
            stopServiceCompat(context);
        }
    }

    private static void waitAndCheckIdle(Context context) {
        try {
            // The one-second delay gives the engine time to move the next queued item into place
            // before the pending check runs.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The engine is asked whether anything is pending. The boolean it returns decides whether
        // the service stops itself.
        if (fetch != null && !fetch.isClosed())
            fetch.y(true, hasPendingDownloads -> stopIfIdle(context, hasPendingDownloads));
    }

    private static void showDownloadingToast(boolean showMessage, Context context, r_2 updatedRequest) {
        if (showMessage) {
            ToastHelper.makeInfoToast(context, context.getString(R.string.downloading)).show();
        }
    }

    private static void showErrorToast(boolean showMessage, Context context, d_2 error) {
        if (showMessage) {
            ToastHelper.makeErrorToast(context, DownloadFormats.getErrorText(context, error)).show();
        }
    }

    private static void onGroupTaskFinished(DownloadGroupHelper downloadGroupHelper) {
        activeDownloads--;
        Log.d("DownloadManagerService", "downloadGroup: Task finished");
    }

    // Sets the download concurrent limit on a background task
    public static void setConcurrentLimit(int limit) {
        if (fetch != null) {
            new SetConcurrentLimitTask(fetch, limit).execute();
        }
    }

    public static void startServiceCompat(Context context) {
        startServiceWithIntent(context, null);
    }

    public static void startServiceWithIntent(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, DownloadManagerService.class);
        if (intent != null) {
            // merge intent extras into the service intent
            serviceIntent.putExtras(intent);
        }
        // From API 26 a background app must use startForegroundService, and the service then has
        // to call startForeground promptly. onStartCommand does this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    public static void stopServiceCompat(Context context) {
        context.stopService(new Intent(context, DownloadManagerService.class));
    }

    public static void retryDownload(Context context, b_2 download) {
        if (fetch == null || fetch.isClosed()) {
            return;
        }

        if (download == null) {
            Log.e("DownloadManagerService", "updateRequest: download is null");
            return;
        }
        // "none" is the sentinel for a missing extra and is compared literally below. An extra
        // whose real value is "none" is treated as absent.
        final String downloadUrl = download.getExtras().f("ORIGINAL_URL", "none");
        final String favq = download.getExtras().f("FAV_Q", "none");
        // The extras are copied now so the new request keeps FILENAME, EXTENSION, ORIGINAL_URL and
        // any other extras.
        final Map<String, String> clone = new HashMap<>(download.getExtras().e());
        // A one-element array lets the parser callbacks read and clear the builder from inside the
        // anonymous class.
        final NotificationCompat.Builder[] builder = {null};

        builder[0] = getOrCreateNotification(context.getApplicationContext(), download);
        if (builder[0] != null)
            builder[0].l(DownloadFormats.getDownloadTitle(context, download));
        if (downloadUrl.equals("none")) {
            Log.e("DownloadManagerService", "updateRequest: Cannot update the request, original url is empty!");
            if (builder[0] != null) {
                builder[0].k(context.getString(R.string.download_failed_with_error_code, 603))
                        .w(false)
                        .B(android.R.drawable.stat_sys_download_done);
                NotificationHelper.postNotificationOnChannel(context, builder[0].b(), "التنزيلات", download.getId(), -1, true);
            }
            return;
        }
        if (builder[0] != null) {
            builder[0].k("يتم تحديث البيانات..")
                    .w(true);
            NotificationHelper.postNotificationOnChannel(context, builder[0].b(), "التنزيلات", download.getId(), -1, true);
            if (notificationBuilders != null)
                notificationBuilders.put(download.getId(), builder[0]);
        }

        UrlParser parser = new UrlParser(context, HeaderHelper.getProxy(context));
        parser.setListener(new UrlParser.UrlParserListener() {
            // Once the new request is stored under the old download, the engine is told to resume
            // or retry by the request id.
            private static void onReplaced(r_2 request, b_2 download1) {
                Log.d("DownloadManagerService", "updateRequest: The request has been updated");
                fetch.E(request.getId());
            }

            private static void onReplaceFailed(NotificationCompat.Builder[] builder, Context context, b_2 download, d_2 error) {
                Log.e("DownloadManagerService", "updateRequest: Unable to update the request", error.a());
                if (builder[0] != null) {
                    builder[0].k(context.getString(R.string.download_failed_with_error_code, 603))
                            .w(false)
                            .B(android.R.drawable.stat_sys_download_done);
                    NotificationHelper.postNotificationOnChannel(context, builder[0].b(), "التنزيلات", download.getId(), -1, true);
                    if (notificationBuilders != null)
                        notificationBuilders.remove(download.getId());
                }
            }

            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onParsed(ArrayList<ParsedUrl> list, boolean isCacheEnabled) {
                ParsedUrl parsedUrl = null;
                // When a preferred quality is stored, the last matching entry in the list wins. If
                // none matches, the first parsed link is used.
                if (!favq.equals("none")) {
                    for (ParsedUrl parsed : list) {
                        if (parsed.getQuality() != null && parsed.getQuality().equals(favq)) {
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
                        builder[0].k(context.getString(R.string.download_failed_with_error_code, 602))
                                .w(false)
                                .B(android.R.drawable.stat_sys_download_done);
                        NotificationHelper.postNotificationOnChannel(context, builder[0].b(), "التنزيلات", download.getId(), -1, true);
                        if (notificationBuilders != null)
                            notificationBuilders.remove(download.getId());
                    }
                    return;
                }

                Log.d("DownloadManagerService", "onTaskCompleted: " + parsedUrl.toString());
                // The new request reuses the existing file location and copies the network,
                // priority-related and other settings from the failed download. Only the url and
                // the cookie change.
                final r_2 request = new r_2(parsedUrl.getUrl(), download.R0());
                request.k(p_2.HIGH);
                request.j(download.N0());
                request.i(com.dorteza.animex.android.R());
                request.e(download.q0());
                request.h(download.H0());
                request.f(download.d1());
                request.d(download.Q0());
                request.l(download.x());
                request.g(new f_2(clone));
                if (parsedUrl.getCookie() != null)
                    request.a("Set-Cookie", parsedUrl.getCookie());

                // The engine is checked again because parsing is asynchronous, and the service may
                // have stopped in the meantime.
                if (fetch == null || fetch.isClosed()) {
                    if (builder[0] != null) {
                        builder[0].k(context.getString(R.string.download_failed_with_error_code, 604))
                                .w(false)
                                .B(android.R.drawable.stat_sys_download_done);
                        NotificationHelper.postNotificationOnChannel(context, builder[0].b(), "التنزيلات", download.getId(), -1, true);
                        if (notificationBuilders != null)
                            notificationBuilders.remove(download.getId());
                    }
                    return;
                }

                // Passing false as the third argument keeps the existing download record and
                // replaces its request. On failure the notification shows code 603.
                fetch.F(download.getId(), request, false, updated -> onReplaced(request, updated), error -> onReplaceFailed(builder, context, download, error));
            }

            @Override
            public void onFailed() {
                Log.e("DownloadManagerService", "XParser.Error: " + downloadUrl);
                if (builder[0] != null) {
                    builder[0].k(context.getString(R.string.download_failed_with_error_code, 602))
                            .w(false)
                            .B(android.R.drawable.stat_sys_download_done);
                    NotificationHelper.postNotificationOnChannel(context, builder[0].b(), "التنزيلات", download.getId(), -1, true);
                    // The builder reference is cleared here, but its map entry is left in place. A
                    // later event for this id will reuse the cached builder.
                    builder[0] = null;
                }
            }
        });
        parser.parse(downloadUrl);

    }

    @Override
    public void a(b_2 download, List<? extends c_2> list, int totalBlocks) {
        NotificationCompat.Builder builder = getOrCreateNotification(getApplicationContext(), download);
        if (builder != null) {
            builder.l(DownloadFormats.getDownloadTitle(DownloadManagerService.this, download))
                    .k(getString(R.string.downloading))
                    .w(true)
                    .g("progress")
                    .I(System.currentTimeMillis());
            NotificationHelper.postNotificationOnChannel(getApplicationContext(), builder.b(), "التنزيلات", download.getId(), -1, true);
            if (notificationBuilders != null)
                notificationBuilders.put(download.getId(), builder);
        }
    }

    @Override
    public void c(b_2 download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
        NotificationCompat.Builder builder = getOrCreateNotification(getApplicationContext(), download);
        if (builder == null) {
            return;
        }

        builder.l(DownloadFormats.getDownloadTitle(DownloadManagerService.this, download))
                .k(String.format(Locale.ENGLISH, "%1$d%% | %2$s / %3$s | %4$s",
                        download.l0(), DownloadFormats.formatSize(download.X(), Locale.ENGLISH),
                        DownloadFormats.formatSize(download.F(), Locale.ENGLISH),
                        DownloadFormats.getStatusText(DownloadManagerService.this, download.g2())))
                .g("progress");

        NotificationHelper.postNotificationOnChannel(getApplicationContext(), builder.b(), "التنزيلات", download.getId(), -1, true);
        if (notificationBuilders != null)
            notificationBuilders.put(download.getId(), builder);
    }

    @Override
    public void d(b_2 download, c_2 downloadBlock, int totalBlocks) {
    }

    @Override
    public void x(b_2 download) {
        // Any completion resets the shared timeout retry counter.
        retryCount = 0;

        Uri uri = Uri.parse(download.R0());
        final String extension = DownloadFormats.getFileExtension(download, "mp4");
        final String filenameExt = DownloadFormats.getDownloadTitle(DownloadManagerService.this, download) + "." + extension;
        // When the stored path does not contain the extension, a uniquely named copy with the
        // extension is created, and its uri is used for the scan broadcast.
        if (!download.R0().contains(extension)) {
            final StorageFile file = DownloadFormats.createUniqueFile(DownloadManagerService.this, uri, filenameExt);
            if (file != null) {
                uri = file.getUri();
            } else {
                Log.e("DownloadManagerService", "onCompleted: Failed to add file extension! " + download.toString());
            }
        }

        Intent intent = null;
        // The open-file action is only attached when the original path already contains the
        // extension. After a rename this branch is skipped, so the notification has no view
        // intent.
        if (download.R0().contains(extension)) {
            String mime = MimeTypes.getMimeType(extension);
            if (mime == null) {
                // An unknown extension falls back to the generic video type, so a video player is
                // still offered.
                mime = "video/*";
            }
            try {
                // Any failure from the file provider, such as a path outside its configured roots,
                // leaves the intent null. The notification is then posted without an open action.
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
            builder.k(getString(R.string.download_completed))
                    .w(false)
                    .B(android.R.drawable.stat_sys_download_done)
                    .g("status");
            if (intent != null)
                builder.j(PendingIntent.getActivity(DownloadManagerService.this, 0, intent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationHelper.postNotificationOnChannel(getApplicationContext(), builder.b(), "التنزيلات", download.getId(), -1, true);
            if (notificationBuilders != null)
                notificationBuilders.remove(download.getId());
        }

        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

        // Each completion triggers an idle check, so the service can stop once the queue has
        // drained.
        scheduleIdleStop(DownloadManagerService.this);
    }

    @Override
    public void b(b_2 download, d_2 error, Throwable throwable) {
        final NotificationCompat.Builder builder = getOrCreateNotification(getApplicationContext(), download);
        // A connection timeout is retried up to three times in total across all downloads by
        // resuming the download without notifying the user.
        if (d_2.CONNECTION_TIMED_OUT == error && retryCount < 3) {
            retryCount++;
            if (fetch != null && !fetch.isClosed()) {
                fetch.E(download.getId());
            }
            return;
        }
        // A failed request or a 404 usually means the link has expired. The download is sent
        // through retryDownload to get a fresh url instead of failing.
        if (d_2.REQUEST_NOT_SUCCESSFUL == error || d_2.HTTP_NOT_FOUND == error) {
            retryCount = 0;
            retryDownload(DownloadManagerService.this, download);
            return;
        }

        ToastHelper.makeErrorToast(DownloadManagerService.this, DownloadFormats.getDownloadTitle(DownloadManagerService.this, download) + ":" + DownloadFormats.getErrorText(DownloadManagerService.this, error)).show();

        if (builder != null) {
            builder.k(DownloadFormats.getErrorText(DownloadManagerService.this, error))
                    .w(false)
                    .B(android.R.drawable.stat_sys_download_done)
                    .g("err")
                    .I(System.currentTimeMillis());
            NotificationHelper.postNotificationOnChannel(getApplicationContext(), builder.b(), "التنزيلات", download.getId(), -1, true);
            if (notificationBuilders != null)
                notificationBuilders.remove(download.getId());
        }

        retryCount = 0;
    }

    @Override
    public void g(b_2 download) {
        final NotificationCompat.Builder builder = getOrCreateNotification(getApplicationContext(), download);

        // The existing notification is cancelled before the paused state is posted again under the
        // same id.
        NotificationHelper.cancelNotification(DownloadManagerService.this, download.getId());


        final String filenameExt = DownloadFormats.getDownloadTitle(DownloadManagerService.this, download);
        if (builder != null) {
            builder.k(String.format(Locale.ENGLISH, "%1$d%% | %2$s / %3$s | %4$s",
                            download.l0(), DownloadFormats.formatSize(download.X(), Locale.ENGLISH),
                            DownloadFormats.formatSize(download.F(), Locale.ENGLISH),
                            DownloadFormats.getStatusText(DownloadManagerService.this, download.g2())))
                    .l(filenameExt);
            NotificationHelper.postNotificationOnChannel(getApplicationContext(), builder.b(), "التنزيلات", download.getId(), -1, true);
            if (notificationBuilders != null)
                notificationBuilders.put(download.getId(), builder);

        }
    }

    @Override
    public void k(b_2 download) {

    }

    @Override
    public void n(b_2 download) {
    }

    @Override
    public void l(b_2 download, boolean waitingOnNetwork) {

    }

    @Override
    public void j(b_2 download) {
        // Only the notification is reposted and the cache entry is dropped. The text is not
        // changed.
        final NotificationCompat.Builder builder = getOrCreateNotification(getApplicationContext(), download);
        if (builder != null) {
            NotificationHelper.postNotificationOnChannel(getApplicationContext(), builder.b(), "التنزيلات", download.getId(), -1, true);
            if (notificationBuilders != null)
                notificationBuilders.remove(download.getId());
        }
    }

    @Override
    public void e(b_2 download) {
        // The notification and the cache entry are removed together. These handlers do nothing if
        // no builder could be obtained.
        final NotificationCompat.Builder builder = getOrCreateNotification(getApplicationContext(), download);
        if (builder != null) {
            NotificationHelper.cancelNotification(DownloadManagerService.this, download.getId());
            if (notificationBuilders != null)
                notificationBuilders.remove(download.getId());
        }
    }

    @Override
    public void o(b_2 download) {
        final NotificationCompat.Builder builder = getOrCreateNotification(getApplicationContext(), download);
        if (builder != null) {
            NotificationHelper.cancelNotification(DownloadManagerService.this, download.getId());
            if (notificationBuilders != null)
                notificationBuilders.remove(download.getId());
        }
    }

    @Override
    public void q(b_2 download) {
        final NotificationCompat.Builder builder = getOrCreateNotification(getApplicationContext(), download);
        if (builder != null) {
            NotificationHelper.cancelNotification(DownloadManagerService.this, download.getId());
            if (notificationBuilders != null)
                notificationBuilders.remove(download.getId());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This is broadcast before the engine closes so listeners learn the service is going away.
        sendBroadcast(new Intent("com.dorteza.animex.android.service_destroyed"));

        if (fetch != null && !fetch.isClosed()) {
            // The engine's listener is removed before close, so this service receives no further
            // callbacks once it is gone.
            fetch.f();
            fetch.h(this);
            fetch.close();
        }

        cancelAllNotifications();

        if (notificationBuilders != null)
            notificationBuilders.clear();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground must be called on every start. On API 26 and later,
        // startForegroundService requires it within a few seconds.
        startForegroundNotification();
        // This releases the receivers registered by the enqueue methods that were waiting for the
        // service to start.
        sendBroadcast(new Intent("com.dorteza.animex.android.service_started"));
        return super.onStartCommand(intent, flags, startId);
    }

    // Background task that applies the download concurrent limit
    private static class SetConcurrentLimitTask extends AsyncTask<Void, Void, Void> {
        private final int concurrentLimit;
        private final e_2 fetch;

        public SetConcurrentLimitTask(e_2 fetch, int limit) {
            this.fetch = fetch;
            this.concurrentLimit = limit;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (fetch == null || fetch.isClosed()) {
                Log.i("DownloadManagerService", "setDownloadConcurrentLimit: Cannot set concurrent limit! fetch is null or closed");
                return null;
            }
            // The new limit is applied, and after a two-second pause every downloading and queued
            // item is removed from the engine and deleted. Nothing is requeued here, so changing
            // the limit clears the current queue.
            fetch.c(concurrentLimit);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            final n_2<List<? extends b_2>> callback =
                    update -> removeAndDeleteTasks(update);
            fetch.x(t_2.DOWNLOADING, callback);
            fetch.x(t_2.QUEUED, callback);
            Log.i("DownloadManagerService", "setDownloadConcurrentLimit: Apply new download concurrent limit. New value: " +
                    concurrentLimit);
            return null;
        }

        private void removeAndDeleteTasks(List<? extends b_2> list) {
            for (b_2 download : list) {
                fetch.z(download.getId());
                fetch.B(download.getId());
            }
        }
    }
}
