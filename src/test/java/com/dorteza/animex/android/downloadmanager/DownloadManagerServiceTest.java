/*
 * Runs DownloadManagerService under Robolectric against a local stub server that is started once
 * for the class. Each test starts the service, enqueues one or more downloads, then waits for
 * Fetch listener callbacks before checking the file, its progress, its notification or the
 * download screen. The callbacks are recorded as event names in a list, along with the last
 * Download seen. awaitEvents polls that list while idling the main looper, so callbacks queued
 * there get to run. DownloadManagerService.fetch, NotificationHelper's manager and
 * ApiConfig.baseUrl are statics, so state set in one test can outlive it.
 */
package com.dorteza.animex.android.downloadmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dorteza.animex.android.R;
import com.dorteza.animex.android.activities.StartFlowTest;
import com.dorteza.animex.android.downloadmanager.tests.QueueHandlerService;
import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Fetch;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import app.download.ui.CompletedListFragment;
import app.notifications.NotificationHelper;
import app.res.ApiConfig;
import stubserver.StubServer;

/** One episode through DownloadManagerService against the stub server's video. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadManagerServiceTest {
    /**
     * Shared by every test in the class; it is started before the first test and stopped after the
     * last, and tests build their page and video URLs from its baseUrl().
     */
    private static StubServer server;
    private Context context;
    private ServiceController<DownloadManagerService> service;
    /**
     * Callback names in arrival order. JUnit makes a new instance for each test, so every test
     * starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The Download from the latest callback; tests read its file path, progress, total and id once
     * the wait is over.
     */
    private Download last;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startService() {
        context = RuntimeEnvironment.getApplication();
        // Makes the shadow ActivityManager report DownloadManagerService as a running service
        // before it is built.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, DownloadManagerService.class);
        shadowOf(context.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        // Starts with flags 0 and startId 1. The listener below is attached to
        // DownloadManagerService.fetch, so this start must leave that static engine set.
        service = Robolectric.buildService(DownloadManagerService.class).create().startCommand(0, 1);
        // Maps the three callbacks to the names "started", "completed" and "error", which the
        // tests wait for.
        DownloadManagerService.fetch.addListener(new AbstractFetchListener() {
            @Override
            public void onStarted(Download d, List<? extends com.tonyodev.fetch2core.DownloadBlock> b, int n) { record("started", d); }
            @Override
            public void onCompleted(Download d) { record("completed", d); }
            @Override
            public void onError(Download d, Error e, Throwable t) { record("error", d); }
        });
    }

    @After
    public void stopService() {
        // Destroys whichever controller the field holds last, which is the restarted service in
        // theCompletedTabFills.
        service.destroy();
    }

    private void record(String event, Download download) {
        events.add(event);
        last = download;
    }

    private void awaitEvent(String event) throws InterruptedException {
        awaitEvents(event, 1);
    }

    private void awaitEvents(String event, int count) throws InterruptedException {
        // Stops once the event has been seen count times, or after 30 seconds. Each pass idles the
        // main looper and then sleeps 50 ms so the download threads can progress;
        // awaitEvents("completed", 2) returns after the second completion.
        for (long end = System.currentTimeMillis() + 30000; Collections.frequency(events, event) < count && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle before the check, whose failure message lists every event seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(event + " not seen " + count + " times in " + events, Collections.frequency(events, event) >= count);
    }

    private String notificationText(int id) {
        // The manager NotificationHelper keeps from its first use (a static shared by the tests).
        Notification notification = shadowOf(NotificationHelper.getNotificationManager()).getNotification(id);
        // The download id is used as the notification id, and a missing notification fails here
        // instead of with a null dereference.
        assertNotNull(notification);
        // String.valueOf turns absent text into "null" rather than throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void episodeDownloadsToAFileWithProgressAndCompletion() throws Exception {
        String page = server.baseUrl() + "/embed/starlight-couriers/1";
        DownloadManagerService.enqueueDownload(context, "Starlight Couriers 1", "mp4", page,
                server.baseUrl() + "/media/video/starlight-couriers/1/720p.mp4", "a=1", null);
        awaitEvent("completed");

        // An exact list, so a retry, a second start or an error event fails the test.
        assertEquals(Arrays.asList("started", "completed"), events);
        assertEquals(100, last.getProgress());
        File file = new File(last.getFile());
        assertTrue(file.getName().equals("Starlight Couriers 1.mp4") && file.length() > 0);
        // The byte total Fetch reported must equal the file size on disk.
        assertEquals(last.getTotal(), file.length());
        assertEquals(context.getString(R.string.download_completed), notificationText(last.getId()));
    }

    @Test
    public void aSecondStartKeepsTheRunningEngine() {
        Fetch engine = DownloadManagerService.fetch;
        service.startCommand(0, 2);
        // Compares references: a second start must keep the same static engine and leave it open.
        assertTrue(DownloadManagerService.fetch == engine && !engine.isClosed());
    }

    @Test
    public void theQueueServiceStartDoesNotHoldTheMainThread() {
        long start = System.currentTimeMillis();
        // Runs on the Robolectric main thread, so a start that blocks shows up as elapsed wall
        // time over the 3 second limit.
        Robolectric.buildService(QueueHandlerService.class).create().startCommand(0, 1);
        assertTrue(System.currentTimeMillis() - start < 3000);
    }

    @Test
    public void theCompletedTabFillsWhenTheServiceStartsAfterTheScreenOpens() throws Exception {
        DownloadManagerService.enqueueDownload(context, "Starlight Couriers 3", "mp4", server.baseUrl() + "/embed/starlight-couriers/3",
                server.baseUrl() + "/media/video/starlight-couriers/3/720p.mp4", null, null);
        awaitEvent("completed");
        // Stops the service before the screen opens, so the completed tab starts with no items
        // even though a download finished.
        service.destroy();
        DownloadManagerActivity screen = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
        // Index 1 is expected to be the completed tab, which the next assertion checks by type.
        Fragment tab = screen.getSupportFragmentManager().getFragments().get(1);
        RecyclerView completed = tab.requireView().findViewById(R.id.recycler_view_recycler_view);
        assertTrue(tab instanceof CompletedListFragment && completed.getAdapter().getItemCount() == 0);

        // Restarting the service must fill the already open tab. waitFor polls until the adapter
        // has at least one item.
        service = Robolectric.buildService(DownloadManagerService.class).create().startCommand(0, 1);
        StartFlowTest.waitFor(() -> completed.getAdapter().getItemCount() > 0);
    }

    @Test
    public void groupDownloadEnqueuesTheRangeInTheChosenQualityAndServer() throws Exception {
        // A static field, so it stays pointed at this stub after the test.
        ApiConfig.baseUrl = server.baseUrl();
        List<String> urls = new ArrayList<>();
        // Gets its own listener, because toString of each completed Download carries its URL.
        DownloadManagerService.fetch.addListener(new AbstractFetchListener() {
            @Override
            public void onCompleted(Download d) { urls.add(d.toString()); }
        });
        // Asks for episodes 2 through 3 in 480p from the StubDirect server.
        DownloadManagerService.enqueueDownloadGroup(context, "Starlight Couriers", "starlight-couriers", "480p", "StubDirect", 2, 3, true, false);
        awaitEvents("completed", 2);

        String video = server.baseUrl() + "/media/video/starlight-couriers/";
        // The trailing comma after each URL stops a longer URL from matching as a prefix.
        assertTrue(urls.toString(), urls.size() == 2 && urls.toString().contains("url=" + video + "2/480p.mp4,") && urls.toString().contains("url=" + video + "3/480p.mp4,"));
        // Group downloads go into a folder named after the anime title.
        assertEquals("Starlight Couriers", new File(last.getFile()).getParentFile().getName());
    }

    @Test
    public void expiredLinkIsRefreshedFromTheEpisodePageAndRetried() throws Exception {
        String page = server.baseUrl() + "/embed/starlight-couriers/2";
        // The page is episode 2's, but the video link points at episode 9999.
        DownloadManagerService.enqueueDownload(context, "Starlight Couriers 2", "mp4", page,
                server.baseUrl() + "/media/video/starlight-couriers/9999/720p.mp4", null, null);
        awaitEvent("completed");

        // The completed download's URL must be episode 2's link, so the original link was replaced
        // by one from the page.
        assertTrue(last.toString(), last.toString().contains("url=" + server.baseUrl() + "/media/video/starlight-couriers/2/720p.mp4,"));
        assertEquals(last.getTotal(), new File(last.getFile()).length());
    }

    @Test
    public void httpErrorWithoutAFreshLinkShowsItsMessage() throws Exception {
        // A page that does not exist, so no new link can be found for the failing download.
        DownloadManagerService.enqueueDownload(context, "Missing", "mp4", server.baseUrl() + "/no-such-page",
                server.baseUrl() + "/media/video/starlight-couriers/9999/720p.mp4", null, null);
        awaitEvent("error");
        // The expected text fills the resource string with code 602.
        String expected = context.getString(R.string.download_failed_with_error_code, 602);
        // The notification text can change after the error callback, so this polls for up to 10
        // seconds before the final check.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !expected.equals(notificationText(last.getId())); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(expected, notificationText(last.getId()));
    }
}
