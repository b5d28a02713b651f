/*
 * Turns a NotificationPayload into a system notification: showNotification picks the click target
 * (a valid action URL, else a valid link, else the splash screen activity carrying the payload
 * extras), wraps it in a PendingIntent keyed by the payload id, builds the notification and hands
 * it to postNotification. Posting goes through postNotificationOnChannel, which on Android O and
 * later creates a channel whose id is the hash of the channel name, then notifies under the given
 * id or a random one. The NotificationManager is cached in a static field that
 * initNotificationManager fills lazily.
 */
package app.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dorteza.animex.android.R;
import com.dorteza.animex.android.activities.SplashScreen;

import java.util.Iterator;
import java.util.Random;

import app.theme.PermissionUtils;

public class NotificationHelper {
	private static final String LOG_TAG = "NotificationHelper";

	/**
	 * Shared across all calls; filled from the first context passed to initNotificationManager and
	 * reused afterwards.
	 */
	private static NotificationManager notificationManager;
	
	public static void cancelNotification(Context ctx, int id) {
		initNotificationManager(ctx);
		if (notificationManager != null)
			notificationManager.cancel(id);
	}
	
	/**
	 * Only reads the cache and does not initialize it, so this is null until cancelNotification or
	 * a post has run.
	 */
	public static NotificationManager getNotificationManager() {
		return notificationManager;
	}
	
	/**
	 * Shows a notification built from the given payload. A valid action url, or else a valid
	 * link, is opened on click; otherwise the splash screen is started with the payload extras.
	 *
	 * @return the id of the payload
	 * */
	public static int showNotification(Context context, NotificationPayload notificationPayload) {
		Log.i(LOG_TAG, "notify: Send notification to user");
		Log.i(LOG_TAG, "data: " + notificationPayload.toJson());

		String notificationUrl = null;
		// The link is checked only when the action url is null, so a present but invalid action
		// url does not fall back to the link; for example, an invalid actionUrl with a valid link
		// gives no url and opens the splash screen.
		if (notificationPayload.getActionUrl() != null) {
			if (PermissionUtils.isValidUrl(notificationPayload.getActionUrl())) {
				notificationUrl = notificationPayload.getActionUrl();
			}
		} else if (PermissionUtils.isValidUrl(notificationPayload.getLink())) {
			notificationUrl = notificationPayload.getLink();
		}

		Intent intent;
		if (notificationUrl != null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(notificationUrl));
		} else {
			intent = new Intent(context, SplashScreen.class);
			if (notificationPayload.getExtras() != null) {
				final Bundle extras = new Bundle();

				// Only Integer, String and Boolean values are copied as typed extras; other values
				// reach the activity only inside the "extra_data" string holding the whole extras
				// JSON.
				for (Iterator<String> it = notificationPayload.getExtras().keys(); it.hasNext(); ) {
					String key = it.next();

					try {
						final Object value = notificationPayload.getExtras().get(key);
						if (value instanceof Integer) {
							extras.putInt(key, notificationPayload.getExtras().optInt(key));
						} else if (value instanceof String) {
							extras.putString(key, notificationPayload.getExtras().optString(key));
						} else if (value instanceof Boolean) {
							extras.putBoolean(key, notificationPayload.getExtras().optBoolean(key));
						}

						extras.putString("extra_data", notificationPayload.getExtras().toString());

						// putExtras merges into the intent's extras, so adding the growing bundle
						// on each pass leaves the intent with every key copied so far.
						intent.putExtras(extras);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Reaching here with a non-null action url means it was present but failed validation,
			// and it is handed to the splash screen as "action_click".
			if (notificationPayload.getActionUrl() != null) {
				intent.putExtra("action_click", notificationPayload.getActionUrl());
			}

			// The splash screen starts in a new task and clears any existing one.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}

		// The payload id is the request code, so each notification keeps its own target; a newer
		// one with the same id replaces the older one's intent (FLAG_CANCEL_CURRENT).
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context,
				notificationPayload.getId(),
				intent,
				(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT : PendingIntent.FLAG_CANCEL_CURRENT
		);

		// Falls back to the title when text is null or the literal "null" in any case; the result
		// also names the channel.
		CharSequence contentText = notificationPayload.getTitle();
		if (notificationPayload.getText() != null && !notificationPayload.getText().equalsIgnoreCase("null")) {
			contentText = notificationPayload.getText();
		}

		final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(notificationPayload.getLink());

		// The channel id is computed the same way as in postNotificationOnChannel, so the
		// notification targets the channel created there; for example, contentText "Hi" has
		// hashCode 72*31+105 = 2337, giving channel id "2337".
		final Notification notification = new NotificationCompat.Builder(context, String.valueOf(contentText.hashCode()))
			.setSmallIcon(R.drawable.notification_icon)
			.setContentTitle(notificationPayload.getTitle())
			.setContentText(notificationPayload.getLink())
			.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
			.setVibrate(null)
			.setAutoCancel(true)
			.setContentIntent(pendingIntent)
			.setColor(context.getResources().getColor(R.color.notification_color))
			.setWhen(System.currentTimeMillis())
			.setTicker(notificationPayload.getTitle())
			.setStyle(bigTextStyle)
			.build();
		// Passing -1 asks for a random notification id, so payloads sharing an id still appear as
		// separate notifications.
		postNotification(context, notification, contentText.toString(), -1);

		// The returned payload id is the PendingIntent request code; the notification itself is
		// posted under the random id chosen in postNotificationOnChannel.
		return notificationPayload.getId();
	}

	/**
	 * Display the notification to the users
	 */
	public static void postNotification(Context context, Notification notification, String channelName, int notificationId) {
		// Below O the importance is -1, which postNotificationOnChannel reads only on O and later.
		postNotificationOnChannel(context, notification, channelName, notificationId,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? NotificationManager.IMPORTANCE_DEFAULT : -1, false);

	}

	/**
	 * An importance of -1 means default importance, and a notificationId of -1 means a random id.
	 */
	public static void postNotificationOnChannel(
		Context context,
		Notification notification,
		String channelName,
		int notificationId,
		int importance,
		boolean showBadge
	) {
		initNotificationManager(context);

		// Channel names with the same text share one channel id.
		String channelId = String.valueOf(channelName.hashCode());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (importance == -1) {
				importance = NotificationManager.IMPORTANCE_DEFAULT;
			}
			NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
			if (showBadge) {
				channel.setShowBadge(true);
			}

			channel.enableLights(true);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(channel);
			}
		}

		int postedId = notificationId;
		if (postedId == -1) {
			// generate a random notification id
			postedId = new Random().nextInt(100_000) + 1;
		}

		if (notificationManager != null) {
			notificationManager.notify(postedId, notification);
		} else {

			Log.e(LOG_TAG, "Notification manager is null");
		}
	}

	/**
	 * Only the first context's NotificationManager is kept; later contexts are ignored once the
	 * field is set.
	 */
	private static void initNotificationManager(Context context) {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}
}
