/*
 * Tests the push notification paths under Robolectric, each test with its own stub server handed
 * to StartFlowTest.prepare. FMService turns data messages into notifications whose tap intents go
 * through SplashScreen or to a link, and stores a nested developer message that MainActivity then
 * shows. CheckForNewNotificationsWorker broadcasts new items to NotificationsReceiver, which shows
 * only items whose topic is subscribed. Other tests cover the periodic check scheduled by
 * SplashScreen, the topic subscription worker and token upload. Workers run directly through
 * TestListenableWorkerBuilder, and results that land later are polled with StartFlowTest.waitFor.
 */
package com.dorteza.animex.android.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.work.BackoffPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.Data;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.dorteza.animex.android.R;
import com.dorteza.animex.android.activities.MainActivity;
import com.dorteza.animex.android.activities.SplashScreen;
import com.dorteza.animex.android.activities.StartFlowTest;
import com.dorteza.animex.android.scheduled_tasks.AutoSubscribeToAimeTopicsWorker;
import com.dorteza.animex.android.service.FMService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import app.auth.session.LoginMethod;
import app.auth.session.SessionManager;
import app.notifications.NotificationIdStore;
import app.notifications.NotificationSubscriptions;
import app.theme.DeviceUtils;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PushNotificationsTest {

    private Application app;
    private NotificationManager manager;
    /**
     * A fresh server per test, started in setUp and stopped in tearDown.
     */
    private StubServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = app.getSystemService(NotificationManager.class);
        server = StubServer.start(0);
        StartFlowTest.prepare(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fcmDataMessageShowsNotificationAndStoresNestedDeveloperMessage() throws Exception {
        FMService service = Robolectric.setupService(FMService.class);
        // A data-only message. The title and message keys give the notification text, action_click
        // and anime_key must reach the tap intent, and dev_msg holds a JSON object as a string.
        service.onMessageReceived(new RemoteMessage.Builder("animex@fcm.googleapis.com")
                .addData("notification_title", "New episode")
                .addData("notification_message", "Episode 4 is out")
                .addData("action_click", "com.dorteza.animex.android.activities.MainActivity")
                .addData("anime_key", "starlight-couriers")
                .addData("dev_msg", "{\"dev_msg_dialogTitle\":\"Hi\",\"dev_msg_htmlEncodedContent\":\"PHA+SGk8L3A+\",\"dev_msg_code\":7}")
                .build());

        // Takes the first notification posted, which is the only one so far.
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("235", n.getChannelId());
        // The saved intent shows that a tap opens SplashScreen and passes the action_click and
        // anime_key extras through.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());
        assertEquals("com.dorteza.animex.android.activities.MainActivity", tap.getStringExtra("action_click"));
        assertEquals("starlight-couriers", tap.getStringExtra("anime_key"));
        // the message nested under dev_msg is stored unwrapped, so the dialog can read its keys
        JSONObject stored = new JSONObject(app.getSharedPreferences("DEVELOPER_MESSAGES", Context.MODE_PRIVATE).getString("JSON_DATA", "{}"));
        assertEquals("Hi", stored.getString("dev_msg_dialogTitle"));
        // The numeric dev_msg_code is also saved as an int. The default of -1 makes a missing
        // value fail the check.
        assertEquals(7, app.getSharedPreferences("DEVELOPER_MESSAGES", Context.MODE_PRIVATE).getInt("DEV_MSG_CODE", -1));

        // MainActivity shows it when it starts
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("Hi", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_dev_msg_tvTitle)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().getWindow().getAttributes().verticalMargin < 0.1f); // on screen

        // Clears the first notification so that get(0) below reads the one from the second
        // message.
        manager.cancelAll();
        service.onMessageReceived(new RemoteMessage.Builder("animex@fcm.googleapis.com")
                .addData("notification_title", "News").addData("notification_message", "Read it")
                .addData("link", "https://example.com/news/1").build());
        // A message with a link key yields an ACTION_VIEW intent whose data is that link, instead
        // of an app screen.
        tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://example.com/news/1", tap.getDataString());
    }

    @Test
    public void pollBroadcastsNewItemsAndReceiverShowsOnlySubscribedTopics() throws Exception {
        NotificationSubscriptions.getInstance(app).unsubscribe("news"); // the store outlives earlier tests' apps
        // Run directly; the result must be success, and its effects are awaited below.
        ListenableWorker worker = TestListenableWorkerBuilder.from(app, CheckForNewNotificationsWorker.class).build();
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get());
        // Waits until the last stored notification id reaches 2, which matches the two items
        // counted below.
        StartFlowTest.waitFor(() -> NotificationIdStore.getInstance(app).getLastNotificationId() == 2);

        // Keeps only broadcasts explicitly addressed to NotificationsReceiver.
        List<Intent> items = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getComponent() != null && i.getComponent().getClassName().equals(NotificationsReceiver.class.getName()))
                .collect(Collectors.toList());
        assertEquals(2, items.size());
        shadowOf(Looper.getMainLooper()).idle();
        // the declared receiver got both; "news" is not subscribed, so only the topic-less item shows
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        // The one shown item is the topic-less "Maintenance" item.
        assertEquals("Maintenance", shown.get(0).extras.getString(Notification.EXTRA_TITLE));

        NotificationSubscriptions.getInstance(app).subscribe("news");
        // After subscribing, the first broadcast is delivered again by hand, and the count rises
        // to 2.
        new NotificationsReceiver().onReceive(app, items.get(0));
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        assertFalse(shadowOf(shown.get(0).contentIntent).isCanceled()); // the first still opens its own target

        // the analysis post reaches the server
        ListenableWorker post = TestListenableWorkerBuilder.from(app, PostNotificationAnalysisWorker.class)
                .setInputData(new Data.Builder().putInt("notification_id", 1).build()).build();
        post.startWork().get();
        // Polls the stub's state until it counts one open. fetch returns "" on an IO error, so a
        // failed read only means polling again.
        StartFlowTest.waitFor(() -> fetch(server.baseUrl() + "/_stub/state").contains("\"opens\":1"));
    }

    @Test
    public void splashSchedulesThePeriodicNotificationCheck() throws Exception {
        // Running the splash lifecycle is what enqueues the unique periodic work checked below.
        Robolectric.buildActivity(SplashScreen.class).setup();
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("NotificationsCheckWorker").get();
        assertEquals(1, infos.size());
        WorkInfo info = infos.get(0);
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertTrue(info.getTags().contains("NotifPeriodicWorkers"));
        assertEquals(NetworkType.CONNECTED, info.getConstraints().getRequiredNetworkType());
        // A repeat interval of 15 minutes.
        assertEquals(15 * 60_000L, info.getPeriodicityInfo().getRepeatIntervalMillis());
        // WorkInfo does not expose backoff settings, so they are read from the WorkSpec in
        // WorkManager's own database.
        WorkSpec spec = WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString());
        assertEquals(CheckForNewNotificationsWorker.class.getName(), spec.workerClassName);
        assertEquals(BackoffPolicy.EXPONENTIAL, spec.backoffPolicy);
        // Exponential backoff starting at 5 minutes.
        assertEquals(5 * 60_000L, spec.backoffDelayDuration);
    }

    @Test
    public void airingWorkerSubscribesTheServersTopics() throws Exception {
        ListenableWorker worker = TestListenableWorkerBuilder.from(app, AutoSubscribeToAimeTopicsWorker.class).build();
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get());
        // Waits for one of the server's topics to be subscribed, then expects the others and the
        // saved airing id "5" to be in place as well.
        StartFlowTest.waitFor(() -> NotificationSubscriptions.getInstance(app).isSubscribed("ghost-signal"));
        assertTrue(NotificationSubscriptions.getInstance(app).isSubscribed("starlight-couriers"));
        assertTrue(NotificationSubscriptions.getInstance(app).isSubscribed("moonlit-bakery"));
        assertEquals("5", DeviceUtils.getSavedAiringId(app));
    }

    @Test
    public void newTokenIsSentOnlyForASignedInUser() {
        FMService service = Robolectric.setupService(FMService.class);
        // Sent while no session exists, so it must cause no request.
        service.onNewToken("guest-token");
        // Saves a signed-in session before the second token.
        SessionManager.getInstance().saveSession(LoginMethod.FIREBASE, "demo-user", "DemoUser", "demo@example.com", null, "t", "r", 0);
        service.onNewToken("user-token");
        // Waits for the first log under DCC.Users, then idles so a second log entry would also
        // have time to appear.
        StartFlowTest.waitFor(() -> !ShadowLog.getLogsForTag("DCC.Users").isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // one request, and the server took it
        assertEquals(1, ShadowLog.getLogsForTag("DCC.Users").size());
        assertTrue(ShadowLog.getLogsForTag("DCC.Users").get(0).msg.contains("token updated"));
    }

    /**
     * Returns "" on any IOException, so pollers treat an unreachable URL as not ready yet.
     */
    private static String fetch(String url) {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
