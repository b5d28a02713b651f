package app.notifications;

import android.content.Context;
import android.util.Log;

import com.dorteza.animex.android.notifications.CheckForNewNotificationsWorker;

import f1.a_2;
import f1.b_2;
import f1.d_2;
import f1.e_2;
import f1.l_2;
import f1.m_2;
import f1.p_2;
import f1.v_2;

import java.util.concurrent.TimeUnit;

import app.res.ApiConfig;

/**
 * Queues the background check for new notifications; both entry points give up and cancel all
 * tagged work when notifications are disabled.
 */
public class NotificationWorkScheduler {

	private static final String LOG_TAG = "d";

    public static void scheduleBootCheck(Context context) {
        v_2 instance = v_2.g(context);

        boolean isNotificationEnabled = ApiConfig.getInstance(context).isNotificationsEnabled();
        if (!isNotificationEnabled) {
            Log.i(LOG_TAG, "schedulerWorkers: Notifications is disabled!");
            // Cancels by the shared tag, so both the one-time boot worker and the periodic worker
            // stop.
            instance.a("NotifPeriodicWorkers");
            return;
        }

        b_2 constraints = new b_2.a_2()
            .b(l_2.CONNECTED)
            .a();

        m_2 checkWorker = new m_2.a_2(CheckForNewNotificationsWorker.class)
            .f(constraints)
            .e(a_2.EXPONENTIAL, 5, TimeUnit.MINUTES)
            .a("NotifPeriodicWorkers")
            .b();

        // REPLACE means a repeated boot check drops any pending one instead of running twice.
        instance.e("bootcompletedworker", e_2.REPLACE, checkWorker);
    }

	public static void schedulePeriodicCheck(Context context) {
		v_2 instance = v_2.g(context);

        boolean isNotificationEnabled = ApiConfig.getInstance(context).isNotificationsEnabled();
        if (!isNotificationEnabled) {
            Log.i(LOG_TAG, "schedulerWorkers: Notifications is disabled!");
            instance.a("NotifPeriodicWorkers");
            return;
        }
		
		b_2 constraints = new b_2.a_2()
				.b(l_2.CONNECTED)
				.a();

        p_2 checkWorker = new p_2.a_2(CheckForNewNotificationsWorker.class, 15, TimeUnit.MINUTES)
            .e(a_2.EXPONENTIAL, 5, TimeUnit.MINUTES)
            .f(constraints)
            .a("NotifPeriodicWorkers")
            .b();

        // KEEP leaves an existing periodic worker and its schedule untouched, so calling this
        // again does not reset the 15 minute cycle.
        instance.d("NotificationsCheckWorker", d_2.KEEP, checkWorker);
    }
}
