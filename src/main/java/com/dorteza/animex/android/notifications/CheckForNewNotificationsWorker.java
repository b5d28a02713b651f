/*
 * Polls the server for notifications newer than the last ones seen and hands each one to
 * NotificationsReceiver as a broadcast. doWork asks TaskStore, under the key notif_request_time
 * with 2 minutes, whether a check may run now. If so, checkNewNotifications builds a GET from the
 * last ids kept in NotificationIdStore and queues it through RequestManager. The response handler
 * stores the new last ids, then turns each item into a NotificationPayload and broadcasts it as
 * JSON.
 */
package com.dorteza.animex.android.notifications;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.anime.api.UserSession;
import app.res.ApiConfig;
import app.network.RequestManager;
import app.notifications.NotificationIdStore;
import app.notifications.NotificationPayload;
import app.theme.PermissionUtils;
import app.theme.TaskStore;

import com.android.volley.Request;

import com.android.volley.toolbox.JsonObjectRequest;

public class CheckForNewNotificationsWorker extends Worker {

    private static final String TAG = CheckForNewNotificationsWorker.class.getSimpleName();

    /**
     * Shared with PostNotificationAnalysisWorker; if the system http.agent property is unset,
     * String.format writes "null" in its place.
     */
    public static final String USER_AGENT = String.format(Locale.ENGLISH, "AnimeX/%s; %s", "1.4.4", System.getProperty("http.agent"));

    public CheckForNewNotificationsWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {

        if (TaskStore.tryRunAfterMinutes(getApplicationContext(), "notif_request_time", null, 2)) {
            // No check was sent within the last two minutes
            checkNewNotifications();
        } else {
            // Last request time is within two minutes
            Log.i(TAG, "doWork: Cancel check.. Last request was sent before two minutes ago. ");
        }
        // Success is returned whether or not a check was sent, and before the queued request
        // completes, so WorkManager never retries a failed poll.
        return Result.success();
    }

    private void checkNewNotifications() {
        final int lastNotifId = NotificationIdStore.getInstance(getApplicationContext()).getLastNotificationId();
        final int lastReplyId = NotificationIdStore.getInstance(getApplicationContext()).getLastCommentReplyId();
        // notifId is always sent, reply_id only when a reply id is stored; e.g. ids 12 and -1 give
        // "/p/android/notifications?notifId=12" with no reply_id.
        String url = ApiConfig.baseUrl + "/p/android/notifications?notifId=" + lastNotifId;
        if (lastReplyId != -1) {
            url += "&reply_id=" + lastReplyId;
        }

        // Errors are only printed and the stored ids stay unchanged, so the next poll asks again
        // from the same point.
        Request request = new JsonObjectRequest(
                Request.Method.GET, url,
                null,
                this::handleNotificationsResponse,
                Throwable::printStackTrace) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("version_name", "1.4.4");
                headers.put("version_code", String.valueOf(115));
                headers.put("package_name", "com.dorteza.animex.android");
                headers.put("User-Agent", USER_AGENT);
                headers.put("device_id", PermissionUtils.getDeviceId());
                headers.put("uid", UserSession.getInstance(getApplicationContext()).getUid() + "");
                return headers;
            }
        };
        Log.i(TAG, "checkNewNotifications: " + request.getUrl());
        RequestManager.getInstance(getApplicationContext()).enqueue(request);
    }


    private void handleNotificationsResponse(JSONObject response) {
        // The new ids are stored before the list is parsed, so a parse failure below does not make
        // the next poll fetch the same items again; a missing field stores -1, which then drops
        // reply_id from the next URL.
        NotificationIdStore.getInstance(getApplicationContext()).setLastNotificationId(response.optInt("last_notif_id", -1))
                .setLastCommentReplyId(response.optInt("last_reply_id", -1));
        try {
            // A missing "notifications" array, or a missing required field in an item, throws
            // here; items broadcast before the bad one stay sent and the rest are skipped.
            JSONArray notifArray = response.getJSONArray("notifications");
            for (int i = 0; i < notifArray.length(); i++) {
                JSONObject notification = notifArray.getJSONObject(i);
                int id = notification.getInt("notif_id");
                String title = notification.getString("notif_title");
                String message = notification.getString("notif_message");
                String actionClick = notification.getString("notif_action_click");
                String publishDate = notification.getString("notif_publish_date");
                // Optional fields: channel name and topic become empty strings when absent, and
                // extra_data becomes null.
                String channelName = notification.optString("notif_channel_name");
                String topic = notification.optString("topic");
                JSONObject extraData = notification.optJSONObject("extra_data");
                NotificationPayload payload = new NotificationPayload(
                        id, title, message, actionClick, publishDate, extraData, channelName, topic
                );

                // An explicit intent to NotificationsReceiver; it reads the payload back from the
                // same "notification_model" key.
                Intent broadcast = new Intent(getApplicationContext(), NotificationsReceiver.class);
                broadcast.putExtra("notification_model", payload.toJson());
                getApplicationContext().sendBroadcast(broadcast);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
