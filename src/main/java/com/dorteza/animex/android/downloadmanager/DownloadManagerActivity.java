/*
 * Shows the download queue in two tabs, waiting and completed, and keeps each tab title's count in
 * step with the shared Fetch instance held by DownloadManagerService. onCreate starts the service
 * if needed, builds the tabs and registers a broadcast receiver that reacts when the service
 * starts or is destroyed. onResume calls refreshTasks, which reads all downloads, recounts them
 * and attaches a listener so later add, cancel, complete, delete, remove and error events trigger
 * a recount. onPause detaches that listener, and onDestroy unregisters the receiver and asks the
 * service to schedule its idle stop.
 */
package com.dorteza.animex.android.downloadmanager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.viewpager.widget.ViewPager;

import app.config.AppSettings;

import com.google.android.material.tabs.TabLayout;
import com.dorteza.animex.android.R;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import base.BaseActivity;

import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.Status;

import app.download.adapter.DownloadFormats;
import app.download.adapter.TabsPagerAdapter;

import app.download.ui.CompletedListFragment;
import app.download.ui.DownloadFragment;

import app.theme.CrashHandler;
import app.theme.PermissionUtils;
import app.theme.ToastHelper;

import app.utils.ColorUtils;

public class DownloadManagerActivity extends BaseActivity {
    private static final String TAG = DownloadManagerActivity.class.getSimpleName();

    private ViewPager viewPager;
    private TabsPagerAdapter pagerAdapter;


    //Receiving the status of Download Manager Service
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // An intent with no action makes requireNonNull throw with the message NO_ACTION,
                // which the catch below only prints, and actions other than the two cases fall
                // through the switch untouched.
                final String action = Objects.requireNonNull(intent.getAction(), "NO_ACTION");
                switch (action) {
                    case "com.dorteza.animex.android.service_started":
                        // When the service reports it has started, refreshTasks recounts the tabs
                        // and attaches the listener, since its guard skips both while fetch is
                        // null or closed.
                        refreshTasks();
                        break;
                    case "com.dorteza.animex.android.service_destroyed":
                        // Closing the screen when the service goes away leaves no view relying on
                        // a closed fetch.
                        finish();
                        break;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    };


    //Refreshing the tab counts on download events
    private final FetchListener taskListener =
            new AbstractFetchListener() {
                // Each override triggers a full recount rather than adjusting counts in place, and
                // progress events are not overridden, so they never cause a refresh.
                @Override
                public void onError(Download download, Error error, Throwable throwable) {
                    refreshTasks();
                }

                @Override
                public void onAdded(Download download) {
                    refreshTasks();
                }

                @Override
                public void onCancelled(Download download) {
                    refreshTasks();
                }

                @Override
                public void onCompleted(Download download) {
                    refreshTasks();
                }

                @Override
                public void onDeleted(Download download) {
                    refreshTasks();
                }

                @Override
                public void onRemoved(Download download) {
                    refreshTasks();
                }
            };


    // Requests the current downloads and makes sure the listener is registered
    private void refreshTasks() {
        // Both the query and listener registration are skipped when the service has no open fetch;
        // getDownloads hands its result to updateTabCounts in a callback.
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
            DownloadManagerService.fetch.getDownloads((List<Download> tasks) -> updateTabCounts(tasks));
            // refreshTasks runs on every resume, on service start and on every listener event, so
            // this check keeps the same listener from being added more than once.
            if (!DownloadManagerService.fetch.getListenerSet().contains(taskListener))
                DownloadManagerService.fetch.addListener(taskListener);
        }
    }

    private void updateTabCounts(List<Download> downloads) {
        int queued = 0, completed = 0;
        for (Download d : downloads) {
            // Failed downloads are counted with completed ones; for example 2 downloading, 1
            // completed and 1 failed give completed 2 and queued 2.
            if (d.getStatus() == Status.COMPLETED || d.getStatus() == Status.FAILED)
                completed++;
            else
                queued++;
        }
        setTabTitles(completed, queued);
    }

    //Permissions
    private void onPermissionResult(Map<String, Boolean> isGranted) {
        boolean check_storage;
        boolean check_image;
        // containsKey is checked first so that get is only unboxed for a key the map holds.
        check_storage = isGranted.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && isGranted.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        check_image = isGranted.containsKey(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && isGranted.get(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Logs every requested permission with its result.
        for (String permissionName : isGranted.keySet())
            Log.e(TAG, isGranted.get(permissionName) ?
                    permissionName + " GRANTED" : permissionName + " DENIED");
        // The toast appears only when both flags are false.
        if(!check_storage && !check_image) {
            ToastHelper.makeToast(getApplicationContext(), getString(R.string.permission_denied)).show();
        }
    }

    private void setTabTitles(int completedCount, int queuedCount) {
        // The method call binds tighter than the concatenation, so replace acts only on the
        // literal " (-)" and never on the localized text; a queued count of 3 gives the waiting
        // title followed by " (3)".
        String queuedTitle = getString(R.string.waiting_list) + " (-)".replace("-", String.valueOf(queuedCount));
        String completedTitle = getString(R.string.completed) + " (-)".replace("-", String.valueOf(completedCount));
        pagerAdapter.setTabTitles(queuedTitle, completedTitle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before the layout is set, so crashes during the rest of onCreate also reach
        // CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.activity_download_manager);
        if (!DownloadManagerService.isServiceRunning(this))
            DownloadManagerService.startServiceCompat(this);

        viewPager = findViewById(R.id.activity_download_manager_viewPager);
        TabLayout tabLayout = findViewById(R.id.activity_download_manager_tablayout);
        pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        // Tabs start with a " (-)" placeholder until refreshTasks supplies real counts, and
        // setTabTitles passes the waiting title before the completed title, the same order the
        // fragments are added here.
        pagerAdapter.addFragment(DownloadFragment.newInstance(), getString(R.string.waiting_list) + " (-)");
        pagerAdapter.addFragment(CompletedListFragment.newInstance(), getString(R.string.completed) + " (-)");

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dorteza.animex.android.service_started");
        filter.addAction("com.dorteza.animex.android.service_destroyed");
        // Registered through a helper here and unregistered in onDestroy.
        DownloadFormats.registerReceiver(this, statusReceiver, filter);
        //Requesting storage permissions on Android 10 and below.
        if (!ColorUtils.hasStorageAccess(this, Uri.parse(AppSettings.getInstance(this).getDownloadDirectory())) &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && !PermissionUtils.hasStoragePermission(this))
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    this::onPermissionResult)
                    .launch(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the receiver registration in onCreate.
        unregisterReceiver(statusReceiver);
        // Called after the screen is gone, leaving the service to stop itself later rather than at
        // once.
        DownloadManagerService.scheduleIdleStop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused the listener is removed so download events stop updating the tabs; onResume
        // re-adds it through refreshTasks.
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed())
            DownloadManagerService.fetch.removeListener(taskListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recounts on each return to the screen, catching changes made while the listener was
        // detached.
        refreshTasks();
    }
}
