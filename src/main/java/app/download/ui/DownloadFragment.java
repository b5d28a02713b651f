/*
 * Lists the unfinished downloads of a shared Fetch download engine, reached through the static
 * DownloadManagerService.fetch, and passes row and bulk actions to it. On resume it loads the
 * engine's downloads, oldest first, into the adapter and attaches a listener whose callbacks add,
 * update or remove rows; on pause that listener is detached again. A broadcast receiver
 * re-subscribes when the service reports it has started and finishes the host activity when the
 * service reports it was destroyed. Menu, lifecycle and row actions first check that the engine
 * exists and is not closed, and do nothing otherwise.
 */
package app.download.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorteza.animex.android.R;
import com.dorteza.animex.android.downloadmanager.DownloadManagerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.Status;

import app.download.adapter.DownloadFormats;
import app.download.adapter.DownloadsAdapter;

import actions.DownloadActions;

/**
 * The adapter is built with this fragment as its DownloadActions, so pause, resume, retry, cancel
 * and delete below are the calls its rows can make into the engine.
 */
public class DownloadFragment extends Fragment implements DownloadActions {
    private DownloadsAdapter adapter;
    private RecyclerView recyclerView;

    public DownloadFragment() {
    }

    @SuppressWarnings("unused")
    public static DownloadFragment newInstance() {
        return new DownloadFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the three bulk actions never
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item ids 2, 3 and 4 are matched by number in onOptionsItemSelected, so both places
        // must change together.
        menu.add(0, 2, 0, getString(R.string.start_all));
        menu.add(0, 3, 0, getString(R.string.stop_all));
        menu.add(0, 4, 0, getString(R.string.delete_all));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_view, container, false);
        recyclerView = view.findViewById(R.id.recycler_view_recycler_view);
        // Pull-to-refresh is turned off because the list is kept current by the engine listener
        // instead.
        view.findViewById(R.id.recycler_view_swipe_refresh_layout).setEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // With no item animator, the frequent progress updates redraw rows without change
        // animations.
        recyclerView.setItemAnimator(null);
        adapter = new DownloadsAdapter(this);
        recyclerView.setAdapter(adapter);
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dorteza.animex.android.service_started");
        intentFilter.addAction("com.dorteza.animex.android.service_destroyed");
        // Paired with the unregister call in onDestroy.
        DownloadFormats.registerReceiver(requireActivity(), serviceReceiver, intentFilter);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        requireActivity().unregisterReceiver(serviceReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case 2: {
                // getDownloads delivers the list asynchronously, and startAll runs in that
                // callback.
                if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed())
                    DownloadManagerService.fetch.getDownloads(DownloadFragment::startAll);
                break;
            }
            case 3: {
                if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
                    // Cancelling stops the transfers, and the notifications are cleared
                    // separately.
                    DownloadManagerService.fetch.cancelAll();
                    DownloadManagerService.cancelAllNotifications();
                }
                break;
            }
            case 4: {
                if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
                    // Each status is deleted one call at a time; COMPLETED and FAILED are not in
                    // this list, so finished and failed downloads are kept.
                    DownloadManagerService.fetch.deleteAllWithStatus(Status.QUEUED);
                    DownloadManagerService.fetch.deleteAllWithStatus(Status.DOWNLOADING);
                    DownloadManagerService.fetch.deleteAllWithStatus(Status.PAUSED);
                    DownloadManagerService.fetch.deleteAllWithStatus(Status.CANCELLED);
                    DownloadManagerService.fetch.deleteAllWithStatus(Status.REMOVED);
                    DownloadManagerService.fetch.deleteAllWithStatus(Status.DELETED);
                    DownloadManagerService.fetch.deleteAllWithStatus(Status.ADDED);
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching while the fragment is not resumed keeps callbacks from updating the adapter
        // off screen; onResume attaches the listener again through subscribe.
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed())
            DownloadManagerService.fetch.removeListener(downloadListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        subscribe();
    }

    private void subscribe() {
        // Called from onResume and from the service_started broadcast; the contains check keeps
        // the listener from being added twice when both happen.
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
            DownloadManagerService.fetch.getDownloads(this::updateList);
            if (!DownloadManagerService.fetch.getListenerSet().contains(downloadListener))
                DownloadManagerService.fetch.addListener(downloadListener);
        }
    }

    /**
     * Paused, queued and other unfinished downloads are resumed, while cancelled ones are retried.
     * Completed, failed and running downloads are skipped. Example: paused id 5, cancelled id 7,
     * completed id 9 gives resume(5), retry(7), and id 9 is left alone. fetch is not checked again
     * here, because the caller checked it just before asking for the list.
     */
    private static void startAll(List<Download> downloads) {
        for (Download download : downloads) {
            if (download.getStatus() != Status.COMPLETED && download.getStatus() != Status.FAILED) {
                if (download.getStatus() != Status.DOWNLOADING) {
                    // The engine resumes paused downloads only; cancelled ones (after "stop all") are retried.
                    if (download.getStatus() == Status.CANCELLED)
                        DownloadManagerService.fetch.retry(download.getId());
                    else
                        DownloadManagerService.fetch.resume(download.getId());
                }
            }
        }
    }

    private void updateList(List<Download> downloads) {
        // The list is copied so the sort does not reorder the list the engine handed over.
        List<Download> sortedDownloads = new ArrayList<>(downloads);
        Collections.sort(sortedDownloads, (d1, d2) -> compareByStartTime(d1, d2));
        for (Download download : sortedDownloads) {
            // Completed, failed and removed downloads are left out, matching the listener, which
            // drops rows on completion, removal, deletion and error.
            if (download.getStatus() == Status.COMPLETED || download.getStatus() == Status.FAILED || download.getStatus() == Status.REMOVED)
                continue;
            adapter.addDownload(download);
        }
    }

    /**
     * Sorts in ascending creation time, so a download created at 100 comes before one created at
     * 200. Long.compare avoids the overflow that subtracting two longs and casting to int could
     * cause.
     */
    private static int compareByStartTime(Download download, Download otherDownload) {
        long t1 = download.getCreated();
        long t2 = otherDownload.getCreated();
        return Long.compare(t1, t2);
    }

    /**
     * State-change callbacks have no transfer figures, so they pass -1 as the ETA and 0 as the
     * speed. Only onProgress forwards real values.
     */
    private final FetchListener downloadListener = new AbstractFetchListener() {
        @Override
        public void onPaused(final Download download) {
            adapter.updateDownload(download, -1L, 0L);
        }

        @Override
        public void onQueued(final Download download, boolean waitingOnNetwork) {
            adapter.updateDownload(download, -1L, 0L);
        }

        @Override
        public void onResumed(final Download download) {
            adapter.updateDownload(download, -1L, 0L);
        }

        @Override
        public void onCompleted(final Download download) {
            adapter.removeDownload(download.getId());
        }

        @Override
        public void onAdded(final Download download) {
            adapter.addDownload(download);
        }

        @Override
        public void onRemoved(final Download download) {
            adapter.removeDownload(download.getId());
        }

        @Override
        public void onProgress(final Download download, final long etaInMilliSeconds, final long downloadedBytesPerSecond) {
            adapter.updateDownload(download, etaInMilliSeconds, downloadedBytesPerSecond);
        }

        @Override
        public void onCancelled(final Download download) {
            adapter.updateDownload(download, -1L, 0L);
        }

        @Override
        public void onDeleted(final Download download) {
            adapter.removeDownload(download.getId());
        }

        @Override
        public void onError(final Download download, final Error downloadError, final Throwable throwable) {
            // An error removes the row, consistent with updateList leaving out FAILED downloads
            // when the list is reloaded.
            adapter.removeDownload(download.getId());
        }
    };

    @Override
    public void pause(final int downloadId) {
        // The row actions share the same guard, so a tap made while the service is down is dropped
        // silently.
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed())
            DownloadManagerService.fetch.pause(downloadId);
    }

    @Override
    public void resume(final int downloadId) {
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed())
            DownloadManagerService.fetch.resume(downloadId);
    }

    @Override
    public void retry(final int downloadId) {
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed())
            DownloadManagerService.fetch.retry(downloadId);
    }

    @Override
    public void cancel(final int downloadId) {
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed())
            DownloadManagerService.fetch.cancel(downloadId);
    }

    @Override
    public void delete(final int downloadId) {
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed())
            DownloadManagerService.fetch.delete(downloadId);
    }

    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A null action makes requireNonNull throw with the message "NO_ACTION". That
                // exception is caught below and printed, so the intent is ignored.
                switch (Objects.requireNonNull(intent.getAction(), "NO_ACTION")) {
                    case "com.dorteza.animex.android.service_started": {
                        subscribe();
                        break;
                    }
                    case "com.dorteza.animex.android.service_destroyed": {
                        // getActivity is null once the fragment is detached, and in that case
                        // there is nothing to finish.
                        if (getActivity() != null)
                            getActivity().finish();
                        break;
                    }
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    };

}
