/*
 * Handles Firebase Cloud Messaging events: data messages become a local notification, and token
 * refreshes are sent to the backend for the logged-in user. onMessageReceived copies the data map
 * into a JSONObject for the developer-message store and into a Bundle. showNotification uses that
 * Bundle to pick what a tap opens and passes it as extras to the launch activity. Only the data
 * payload is read.
 */
package com.dorteza.animex.android.service;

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

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.activities.SplashScreen;

import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

import app.anime.api.AnimeApiClient;
import app.anime.api.UserSession;

import app.theme.DeveloperMessageManager;
import app.theme.PermissionUtils;

public class FMService extends FirebaseMessagingService {

    private static int notificationIcon() {
        return R.drawable.notification_icon;
    }

    public FMService() {
        super();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getData();


        // A message with an empty data map is ignored, so a notification-only payload produces
        // nothing here.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            String title = data.get("notification_title");
            String message = data.get("notification_message");

            // DeveloperMessageManager checks the JSON form of the payload, and a matching message
            // is stored before the notification is shown.
            JSONObject jsonObject = new JSONObject(data);

            if (DeveloperMessageManager.hasMessage(jsonObject)) {
                DeveloperMessageManager.setMessage(this, jsonObject);
            }

            // Each data key is copied as a string extra, so the launched activity can read the
            // same fields as the payload.
            Bundle bundle = new Bundle();
            for (String key : data.keySet()) {
                bundle.putString(key, data.get(key));
            }

            showNotification(title, message, bundle);
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d("FMService", "onNewToken");
        UserSession userSession = UserSession.getInstance(this);
        // Without a logged-in user there is no uid to attach the token to, so the new token is not
        // sent.
        if (!userSession.isLoggedIn()) {
            return;
        }
        new AnimeApiClient.UserApi(this).updateFcmToken(userSession.getUid(), token);
    }

    public void showNotification(String title, String body, Bundle bundle) {

        // If the bundle has a "link" key, only that value is checked and the body is ignored;
        // otherwise the body is used when it is itself a valid URL. Example: an invalid link "abc"
        // with a valid URL as body gives no link.
        String link = null;

        if (bundle.getString("link", null) != null) {
            if (PermissionUtils.isValidUrl(bundle.getString("link"))) {
                link = bundle.getString("link");
            }
        } else {
            if (PermissionUtils.isValidUrl(body)) {
                link = body;
            }
        }

        Intent intent;
        // A link opens in whichever app handles ACTION_VIEW and carries no extras; otherwise the
        // splash screen starts a fresh task with every payload field as an extra.
        if (link != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        } else {
            intent = new Intent(this, SplashScreen.class);
            intent.putExtras(bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // Intent equality ignores extras, so with request code 0 and FLAG_UPDATE_CURRENT all
        // splash-screen notifications share one PendingIntent, and tapping an older one delivers
        // the newest extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = "235";

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(notificationIcon())
                        .setContentTitle(title)
                        .setContentText(body)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                        .setVibrate(null)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setColor(getResources().getColor(R.color.notification_color));

        // On Android O and later the channel must exist before a notification is posted on it. Its
        // name is the title unless the payload has "channel_name", and recreating an existing
        // channel only updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = title;
            if (bundle.getString("channel_name", null) != null) {
                channelName = bundle.getString("channel_name");
            }
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // The id is random in 0..99, so two notifications that draw the same id replace each other
        // instead of stacking.
        notificationManager.notify(new Random().nextInt(100), notificationBuilder.build());
    }
}
