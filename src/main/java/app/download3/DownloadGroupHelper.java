/*
 * Downloads a range of a show's episodes as one background job. The constructor posts a progress
 * notification and sends one GET request for episodes start to end; on success handleResponse runs
 * on a new thread, walking the episodes one at a time, resolving extra links with LinkResolver
 * when present, and passing each chosen link to DownloadManagerService. The ready flag and a
 * sleeping wait loop keep episodes strictly sequential. Errors gathered along the way end in a
 * summary notification from finish, or showFailure reports a failed request; the cancelled flag,
 * set by cancelTask or the service-destroyed broadcast, stops processing at its next check.
 */
package app.download3;

import app.episodes.Episode;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import app.res.ApiConfig;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.downloadmanager.DownloadManagerService;

import app.downloadtask.LinkResolver;
import app.downloadtask.ServerListParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.JsonRequest;

import com.tonyodev.fetch2.Request;

import app.download.adapter.DownloadFormats;

import app.downloadgroup.DownloadListener;

import app.theme.ToastHelper;

import app.links.LinkInfo;
import app.links.ServerEntry;

public class DownloadGroupHelper {
    private final Context context;


    /**
     * Channel id built from a fixed number; the same id is used when creating the channel and when
     * building the notification.
     */
    private static final String NOTIFICATION_CHANNEL_ID = String.valueOf(2179);
    private final String animeName;
    private final String quality;
    /**
     * Incremented by updateProgress as each episode starts, so it reaches totalCount on the last
     * episode.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int completedCount;

    private final String animeTitle;
    /**
     * Derived from animeId.hashCode(), so every helper for the same anime id posts to and cancels
     * the same notification.
     */
    private final int notificationId;
    /**
     * When true, requestDownload passes animeName as the subfolder, otherwise null.
     */
    private final boolean useSubFolder;
    private final DownloadListener callback;
    private final String serverName;
    /**
     * One line per failed episode; finish lists them and shows their count over totalCount.
     */
    private final ArrayList<String> errors = new ArrayList<>();

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private int totalCount = 0;
    /**
     * Per-episode latch: cleared before an episode starts and set by markReady once it is handled,
     * possibly from the resolver's callback; volatile so the waiting worker thread sees that
     * write.
     */
    private volatile boolean ready = false;
    /**
     * Fetch requests that finish enqueues in one batch.
     */
    private final List<Request> requests = new ArrayList<>();
    /**
     * Sleep between checks of ready in the wait loop: 1000 ms by default, raised to 3000 for ten
     * or more episodes and to 5000 past index 30.
     */
    private long delayMs = 1000L;
    /**
     * Written by cancelTask while the worker thread loops; volatile so each loop sees the change
     * at its next check.
     */
    private volatile boolean cancelled = false;
    private final boolean wifiOnly;
    private final JsonRequest request;
    /**
     * Set once the server answers, so cancelTask cancels the network request only while it is
     * still in flight.
     */
    private boolean responded = false;
    /**
     * This variable determines whether the request is added directly
     * to the specified queue of fetch, notice that if (true) then the requests
     * will not be added to the fetch manager until all requests have been handled that mean while
     * the method finish() is called.
     * while if it (false) then it will be added to the fetch manager as soon as it has been handled.<br>
     * <br>
     * <br>
     * True: pros: - the requests are added together at the end, The method that handles the requests has a delay of 1, 3 or 5 seconds, Depending on how many requests,.<br>
     * False: pros: - the queue will start processing the requests as soon as it is added.<br>
     */

    private boolean queueOnFinish = true;
    /**
     * Cancels this whole job when the download service broadcasts that it was destroyed;
     * registered in the constructor and unregistered by cancelTask, showFailure or finish.
     */
    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            if (intent.getAction().equals("com.dorteza.animex.android.service_destroyed")) {
                cancelTask();
            }
        }
    };

    /**
     * Starts the job at once: notification and toast first, then the request is sent, then the
     * cancel receiver is registered. start and end go out as query parameters and bound the
     * episodes the server returns.
     */
    public DownloadGroupHelper(@NonNull Context context,
                               @NonNull String animeName,
                               @NonNull String animeId,
                               @NonNull String downloadQuality,
                               @NonNull String serverName,
                               int start, int end,
                               boolean subFolder,
                               boolean wifiOnly,
                               @Nullable DownloadListener callback) {
        this.context = context;
        this.notificationId = animeId.hashCode();
        this.animeName = animeName;
        this.quality = downloadQuality;
        this.useSubFolder = subFolder;
        this.wifiOnly = wifiOnly;
        this.completedCount = 0;
        this.animeTitle = animeName;
        this.callback = callback;
        this.serverName = serverName;
        //add a notification to show the process status.
        showProgressNotification();
        ToastHelper.makeText(context, context.getString(R.string.downloading_in_background)).show();

        // The path is base URL + "/v4/episodes/" + animeId + "/play-group/"; for an id of 42 that
        // is .../v4/episodes/42/play-group/ with end and start appended.
        request = JsonRequest.createWithMethod(context, com.android.volley.Request.Method.GET, ApiConfig.baseUrl + "/v" + 4 + "/episodes/" + animeId + "/play-group/", new JsonRequest.JsonCallback() {
            @Override
            public void onApiError(JSONObject responseErrorObj, String apiErrorMessage) {
                Log.e("DownloadGroupHelper", "Failed request data from server! Error message:" + apiErrorMessage);
                // Ends the job with the server's message in the notification; no episode is
                // processed.
                showFailure(apiErrorMessage);
            }

            @Override
            public void onFailure(Exception exception) {
                Log.e("DownloadGroupHelper", "Failed request data from server!", exception);
                showFailure(exception.getMessage());
            }

            @Override
            public void onSuccess(JSONObject response) {
                // Marked before the cancel check so cancelTask no longer cancels a request that
                // has already answered. The work runs on a new thread because handleResponse
                // sleeps while waiting on each episode.
                responded = true;
                //Before we run the handling response task we should be sure that the task has not been canceled by the user.
                if (!cancelled)
                    new Thread(createResponseTask(response)).start();
            }
        }).addQueryParam("end", end).addQueryParam("start", start);
        request.send();

        //register canceled receiver to cancel the task if the downloading manager has been destroyed.
        try {
            // A registration failure is only printed, so the job still runs, but the
            // service-destroyed broadcast will not cancel it.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dorteza.animex.android.service_destroyed");
            DownloadFormats.registerReceiver(context, cancelReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void resetReady() {
        this.ready = false;
    }


    /**
     * For name "Show", number "12" and type "Final" this gives "Show Episode 12 Final". An empty
     * type leaves a trailing space, which requestDownload trims from its title.
     */
    private String formatEpisodeTitle(Episode episode) {
        if (episode.type != null) {
            return String.format(Locale.getDefault(), "%s Episode %s %s", animeName, episode.number, episode.type);
        }
        return String.format(Locale.getDefault(), "%s Episode %s", animeName, episode.number);
    }

    /**
     * Wraps handleResponse for the thread started in onSuccess.
     */
    private Runnable createResponseTask(JSONObject response) {
        return () -> handleResponse(response);
    }

    /**
     * Posts the first notification: ongoing, high priority, group summary for animeTitle, with a
     * 0-of-100 bar. The builder is kept in a field and reused, so later notify calls with the same
     * id replace this notification.
     */
    private void showProgressNotification() {
        notificationManager = DownloadFormats.getNotificationManager(context);
        DownloadFormats.createNotificationChannel(context, notificationManager, NOTIFICATION_CHANNEL_ID, "DG", true);

        notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setColor(context.getResources().getColor(R.color.notification_color))
                .setContentTitle(context.getString(R.string.download_anime_episodes, animeName))
                .setContentText("يتم معالجة الطلب")//The request is being processed
                .setSound(null)
                .setOngoing(true)
                .setGroup(animeTitle)//add anime title
                .setGroupSummary(true)
                .setProgress(100, 0, false);
        if (notificationManager != null)
            notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Passed as the callback of the batch enqueue in finish; it does nothing with the queued list.
     */
    private static void ignoreRequests(List requests) {
    }


    /**
     * Every branch of the per-episode step in handleResponse reaches this once the episode is
     * done, even on error, since without it the worker would wait until cancelled.
     */
    private void markReady() {
        ready = true;
    }

    /**
     * Picks the link matching quality and serverName among the episode's servers and hands it to
     * DownloadManagerService on the main thread. It returns null on every path, so the enqueue
     * itself happens through that posted call; on each error it adds a line to errors and calls
     * markReady, so markReady can run twice for one episode, which only sets the flag again.
     */
    private Request requestDownload(@NonNull Episode episode) {
        if (episode.getServers().size() < 1) {
            errors.add(formatEpisodeTitle(episode) + " - No servers available");
            markReady();
            return null;
        }

        String title = formatEpisodeTitle(episode).trim();
        LinkInfo qualityModel = DownloadFormats.findLink(episode.getServers(), quality, serverName);
        if (qualityModel == null) {
            // 602 is the code placed in the failure text; the missing-URL case below uses the same
            // code.
            errors.add(context.getString(R.string.download_file_has_been_failed, title, 602));
            Log.e("DownloadGroupHelper", title + " : qualityModel is null !");
            markReady();
            return null;
        }

        String directUrl = qualityModel.getDirectUrl();
        if (directUrl == null) {
            Log.e("DownloadGroupHelper", title + " : directUrl is null !");
            errors.add(context.getString(R.string.download_file_has_been_failed, title, 602));
            markReady();
            return null;

        }


        // Runs enqueueDownloadInternal on the main thread instead of this worker thread; its
        // outcome is not reported back, so failures there never reach errors.
        new Handler(Looper.getMainLooper()).post(() -> DownloadManagerService.enqueueDownloadInternal(context, title, "mp4", qualityModel.getSourceUrl(), directUrl, qualityModel.getCookies(), qualityModel.getHeaders(), useSubFolder ? animeName : null, wifiOnly , false));
        return null;
    }

    /**
     * Processes the "data" array in order, blocking on each episode until it is ready. A missing
     * required key ("data", "number", "video_files" or "wlinks") throws JSONException, which drops
     * the rest of the list and reports code 601 instead of calling finish.
     */
    private void handleResponse(@NonNull JSONObject response) {
        if (cancelled) {
            Log.d("DownloadGroupHelper", "handlingResponse: The task has been canceled, Stop processing data");
            return;
        }
        try {
            JSONArray episodes = response.getJSONArray("data");
            totalCount = episodes.length();
            //If we have 10 or more episodes then let's wait longer between each episode.
            if (totalCount >= 10) {
                delayMs = 3000;
            }
            for (int i = 0; i < episodes.length(); i++) {
                if (cancelled) {
                    Log.d("DownloadGroupHelper", "handlingResponse: The task has been canceled, Stop processing data");
                    break;
                }
                //After the first 30 episodes let's set the delay to be higher.
                if (i > 30 && delayMs != 5000) delayMs = 5000;
                // Because the check above is i > 30, the 5000 ms delay starts at index 31, the
                // 32nd episode.
                JSONObject episodeObj = episodes.getJSONObject(i);
                String number = episodeObj.getString("number");
                // "last" and "filler" count as 0 when absent; Final wins when both are 1, and when
                // neither is set the type is an empty string rather than null.
                int isLast = episodeObj.optInt("last");
                String finalOrFiller = isLast == 1 ? "Final" : null;
                if (episodeObj.optInt("filler") == 1) {
                    finalOrFiller = (finalOrFiller == null) ? "Filler" : finalOrFiller;
                }
                if (finalOrFiller == null) finalOrFiller = "";
                JSONArray qualities = episodeObj.getJSONArray("video_files");
                JSONArray videoCloud = episodeObj.getJSONArray("wlinks");
                // Progress advances as an episode starts, so the bar can show 100% while the last
                // episode is still resolving.
                updateProgress();
                resetReady(); //Ready is used to unlock the wait loop below once this episode has been handled.
                // With neither direct files nor links, the episode is recorded as failed under the
                // anime name and the loop moves on without waiting.
                if (qualities.length() < 1 && videoCloud.length() < 1) {
                    errors.add(animeName + ": Error no URLs!!");
                    markReady();
                } else {
                    final Episode episode = new Episode(number, finalOrFiller);
                    // Direct files from video_files are parsed into the episode first; when there
                    // are wlinks, LinkResolver resolves them before requestDownload runs.
                    new ServerListParser().parse(qualities, episode);
                    if (videoCloud.length() > 0) {
                        LinkResolver task = new LinkResolver(context, episode) {
                            @Override
                            protected void onLinkAdded(@NonNull ServerEntry item) {
                            }

                            @Override
                            protected void onAllResolved() {
                                // On the link path the episode ends here: markReady at the end of
                                // this method releases the wait loop.
                                super.onAllResolved();
                                Request request = requestDownload(episode);
                                if (request != null) {
                                    if (queueOnFinish) {
                                        requests.add(request);

                                    } else {
                                        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
                                            DownloadManagerService.fetch.enqueue(request, queued -> {
                                                Log.i("DownloadGroupHelper", "The request has been direct queued successfully");
                                            }, error -> {
                                                errors.add(formatEpisodeTitle(episode) + ": " + DownloadFormats.getErrorMessage(context, error));
                                            });
                                        } else {
                                            Log.e("DownloadGroupHelper", "fetch is null or it's has been closed!");
                                        }
                                    }
                                } else {
                                    Log.e("DownloadGroupHelper", "Request is null! " + formatEpisodeTitle(episode));
                                }
                                markReady();
                            }
                        };
                        task.setLinks(videoCloud);
                        task.setPendingCount(videoCloud.length());
                        task.start();
                    } else {
                        //no links to resolve, so request the download directly.
                        Request request = requestDownload(episode);
                        if (request != null)
                            requests.add(request);
                        else Log.e("DownloadGroupHelper", "Request is null!");
                        markReady();
                    }
                    // wait until this episode has been marked as ready.
                    while (!ready) {
                        if (cancelled) break;
                        try {
                            Thread.sleep(delayMs);
                        } catch (InterruptedException interrupted) {
                            interrupted.printStackTrace();
                        }
                    }
                }
            }
            //Here we are done with handling the episodes so now let's confirm the requests.
            finish();
        } catch (JSONException e) {
            // Because finish is skipped, requests collected so far are not enqueued; showFailure
            // reports code 601 instead.
            e.printStackTrace();
            showFailure(context.getString(R.string.download_failed_with_error_code, 601));
        }
    }

    /**
     * Turns the ongoing notification into a final one with the message and no bar, tells the
     * callback the job is over, and unregisters the cancel receiver.
     */
    private void showFailure(@NonNull String message) {
        notificationBuilder.setOngoing(false)
                .setContentText(message)
                .setProgress(0, 0, false);
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
        //call the listener if it's not null
        if (callback != null) callback.onFinished(this);
        context.unregisterReceiver(cancelReceiver);
    }

    /**
     * Called once after the loop, also when the loop broke early on cancellation. It enqueues
     * collected requests as one Fetch batch, then either turns the notification into a summary
     * listing each error with a failed count or removes it when nothing failed, and finally
     * notifies the callback and unregisters the receiver.
     */
    private void finish() {
        //Confirm the requests by sending/adding it to the fetch request manager.
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
            if (requests.size() > 0) {
                DownloadManagerService.fetch.enqueue(requests, DownloadGroupHelper::ignoreRequests);
                Log.d("DownloadGroupHelper", "Requests has been added to downloads queue");
            }
        } else {
            Log.e("DownloadGroupHelper", "fetch is null or it's has been closed!");
        }
        //show the failures if there were any, otherwise remove the notification.
        if (notificationManager != null) {
            if (errors.size() > 0) {
                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                for (String error : errors) {
                    style.addLine(error);
                }
                // With 2 errors out of 12 episodes the count reads "2/12"; Locale.ENGLISH keeps
                // the digits ASCII.
                style.setBigContentTitle(String.format(Locale.ENGLISH, "فشل %d/%d", errors.size(), totalCount));
                notificationBuilder.setOngoing(false)
                        .setContentText(String.format(Locale.ENGLISH, "فشل %d/%d", errors.size(), totalCount))
                        .setProgress(0, 0, false)
                        .setStyle(style);
                notificationManager.notify(notificationId, notificationBuilder.build());
            } else {
                // No errors, so the notification is removed entirely instead of being left at
                // 100%.
                notificationManager.cancel(notificationId);
            }
        }
        if (callback != null) callback.onFinished(this);
        try {
            context.unregisterReceiver(cancelReceiver);
        } catch (IllegalArgumentException e) {
            //the receiver has already been unregistered by cancelTask()
        }
    }

    @SuppressLint("DefaultLocale")
    private void updateProgress() {
        //update the notification progress each time an episode is handled.
        completedCount++;
        int progress = 0;
        if (totalCount > 0) progress = (int) ((double) completedCount / totalCount * 100);
        notificationBuilder.setContentText(String.format(Locale.getDefault(), "يتم معالجة الطلب %d%%", progress)).setProgress(100, progress, false);
        if (progress == 100) {
            //time out the notification after four minutes
            notificationBuilder.setTimeoutAfter(4 * 60 * 1000);
        }
        if (notificationManager != null) notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Sets cancelled first so onSuccess and the worker thread stop at their next check, cancels
     * the server request only if no response has arrived, removes the notification and unregisters
     * the receiver. Downloads already handed to DownloadManagerService are left as they are.
     */
    public void cancelTask() {
        cancelled = true;
        if (!responded) request.cancel();
        //cancel notification
        if (notificationManager != null) notificationManager.cancel(notificationId);
        //unregister receiver
        context.unregisterReceiver(cancelReceiver);
        Log.d("DownloadGroupHelper", "cancelTask: Task has been canceled");
    }

}
