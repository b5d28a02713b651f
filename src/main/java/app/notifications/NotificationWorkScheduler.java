/*
 * Schedules background checks for new notifications with WorkManager: a one-off check for after
 * boot and a recurring check every 15 minutes, both requiring a network connection and retrying
 * with exponential backoff starting at five minutes. Both read the notifications setting first
 * and, when it is off, cancel all work tagged NotifPeriodicWorkers instead of scheduling; both
 * requests carry that tag, so one cancel stops either kind.
 */
package app.notifications;

import android.content.Context;
import android.util.Log;

import com.dorteza.animex.android.notifications.CheckForNewNotificationsWorker;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import app.res.ApiConfig;

public class NotificationWorkScheduler {

	private static final String LOG_TAG = "NotificationWorkScheduler";

    public static void scheduleBootCheck(Context context) {
        WorkManager workManager = WorkManager.getInstance(context);

        boolean isNotificationEnabled = ApiConfig.getInstance(context).isNotificationsEnabled();
        if (!isNotificationEnabled) {
            Log.i(LOG_TAG, "schedulerWorkers: Notifications is disabled!");
            // Cancelling by tag stops both the boot check and the periodic check, not just the one
            // this method schedules.
            workManager.cancelAllWorkByTag("NotifPeriodicWorkers");
            return;
        }

        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();

        OneTimeWorkRequest checkWorker = new OneTimeWorkRequest.Builder(CheckForNewNotificationsWorker.class)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
            .addTag("NotifPeriodicWorkers")
            .build();

        // REPLACE drops any pending boot check under the same unique name, so repeated calls leave
        // only one queued.
        workManager.enqueueUniqueWork("bootcompletedworker", ExistingWorkPolicy.REPLACE, checkWorker);
    }

	public static void schedulePeriodicCheck(Context context) {
		WorkManager workManager = WorkManager.getInstance(context);

        boolean isNotificationEnabled = ApiConfig.getInstance(context).isNotificationsEnabled();
        if (!isNotificationEnabled) {
            Log.i(LOG_TAG, "schedulerWorkers: Notifications is disabled!");
            workManager.cancelAllWorkByTag("NotifPeriodicWorkers");
            return;
        }
		
		Constraints constraints = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.build();

        // Fifteen minutes is the shortest repeat interval WorkManager accepts for periodic work.
        PeriodicWorkRequest checkWorker = new PeriodicWorkRequest.Builder(CheckForNewNotificationsWorker.class, 15, TimeUnit.MINUTES)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .addTag("NotifPeriodicWorkers")
            .build();

        // KEEP leaves an already scheduled periodic check in place, so calling again neither
        // resets its timer nor applies a changed request until the existing one is cancelled.
        workManager.enqueueUniquePeriodicWork("NotificationsCheckWorker", ExistingPeriodicWorkPolicy.KEEP, checkWorker);
    }
}
