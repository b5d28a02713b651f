/*
 * Tells the server that a notification was received. doWork reads the notification id that
 * NotificationsReceiver put in the input data, then queues a Volley POST carrying app and device
 * headers through RequestManager. The response and error handlers only write to the log.
 */
package com.dorteza.animex.android.notifications;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import app.network.RequestManager;
import app.res.ApiConfig;
import app.theme.PermissionUtils;

import com.android.volley.toolbox.JsonObjectRequest;

public class PostNotificationAnalysisWorker extends Worker {

    private static final String TAG = PostNotificationAnalysisWorker.class.getSimpleName();

    public PostNotificationAnalysisWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        // -1 marks missing input; only that exact value is rejected, though NotificationsReceiver
        // only schedules ids of 1 or more.
        int id = getInputData().getInt("notification_id", -1);
        if (id == -1) {
            Log.e(TAG, "Notification id is invalid! Cannot post data");
        } else {
            Log.i(TAG, "Notification received for id " + id + ", post data to server");
            Request requestAnalysis = new JsonObjectRequest(
                    Request.Method.POST,
                    ApiConfig.baseUrl + "/p/android/notifications/analysis?notifId=" + id,
                    null,
                    PostNotificationAnalysisWorker::handleAnalysisResponse,
                    PostNotificationAnalysisWorker::handleAnalysisError) {
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("version_name", "1.4.4");
                    headers.put("version_code", String.valueOf(115));
                    headers.put("package_name", "com.dorteza.animex.android");
                    headers.put("User-Agent", CheckForNewNotificationsWorker.USER_AGENT);
                    headers.put("device_id", PermissionUtils.getDeviceId());
                    // Reports the platform level as text, e.g. SDK_INT 33 gives "API 33".
                    headers.put("device_version", "API " + android.os.Build.VERSION.SDK_INT);
                    return headers;
                }
            };
            Log.i(TAG, requestAnalysis.getUrl() + "");
            RequestManager.getInstance(getApplicationContext()).enqueue(requestAnalysis);
        }
        // Returns success right after queuing, before the POST is answered, so a failed report is
        // not retried by WorkManager.
        return Result.success();
    }

    private static void handleAnalysisResponse(JSONObject response) {
        String message = response.optString("message");
        // A response without an "error" field defaults to true and is logged as a failure,
        // together with its message.
        if (response.optBoolean("error", true)) {
            // Error response
            Log.e(TAG, "Failed to post data to server. Error message: " + message);
        } else {
            // Success response
            Log.i(TAG, message + "");
        }
    }

    private static void handleAnalysisError(VolleyError requestError) {
        // The error is printed to the console and also logged with its stack trace.
        requestError.printStackTrace();
        Log.e(TAG, "Failed to post notification data to server", requestError);
    }
}
