/*
 * Takes each notification payload broadcast by the polling worker. It drops the payload when its
 * subtitle names a topic the user is not subscribed to, and shows it otherwise. For ids of 1 or
 * more, it then schedules PostNotificationAnalysisWorker after a random delay, but only while
 * notification analysis is enabled in ApiConfig.
 */
package com.dorteza.animex.android.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Data;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.notifications.NotificationHelper;
import app.notifications.NotificationPayload;
import app.notifications.NotificationSubscriptions;
import app.res.ApiConfig;

public class NotificationsReceiver extends BroadcastReceiver {

    private static final String TAG = NotificationsReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final NotificationPayload payload = NotificationPayload.fromJson(intent.getStringExtra("notification_model"));
        // Only a non-empty subtitle that NotificationSubscriptions does not list blocks the
        // notification; a null or empty subtitle counts as subscribed, so such payloads are always
        // shown.
        boolean isUserSubscribedForTheTopic = !(
                payload.getSubtitle() != null &&
                        !payload.getSubtitle().isEmpty() &&
                        !NotificationSubscriptions.getInstance(context).isSubscribed(payload.getSubtitle()));

        if (!isUserSubscribedForTheTopic) {
            Log.i(TAG, "onReceive: User isn't subscribed for the topic, Topic name => " + payload.getSubtitle());
            return;
        }

        // Show notification
        NotificationHelper.showNotification(context, payload);

        // A notification with an id below 1 is still shown; it only skips the analysis report.
        if (payload.getId() < 1) {
            Log.e(TAG, "onReceive: NotificationId < 1");
        } else {
            String logMessage = "Notifications analysis has been disabled ";
            if (ApiConfig.NotificationAnalysis.getInstance(context).isEnabled()) {
                int delayMinutes = (new Random().nextInt(8) + 2); // Random value between 2 and 9
                logMessage = "Enqueue " + PostNotificationAnalysisWorker.class.getSimpleName() + ", delay " + delayMinutes + " minutes";
                // Prepare data to send for Notification analysis.
                OneTimeWorkRequest postNotificationRequest =
                        new OneTimeWorkRequest.Builder(PostNotificationAnalysisWorker.class)
                                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                                .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
                                .setInputData(new Data.Builder()
                                        .putInt("notification_id", payload.getId())
                                        .build())
                                .build();
                // A fresh random UUID as the unique name means no existing work ever matches, so
                // KEEP never applies and each notification gets its own job.
                WorkManager.getInstance(context).enqueueUniqueWork(
                        UUID.randomUUID().toString(),
                        ExistingWorkPolicy.KEEP,
                        postNotificationRequest);
            }
            // Logs either the delay chosen or the disabled message, depending on which path ran.
            Log.i(TAG, logMessage);
        }
    }
}
