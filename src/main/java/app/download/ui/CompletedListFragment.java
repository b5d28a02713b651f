/*
 * Lists finished and failed downloads from the shared static Fetch instance. Tapping a completed
 * row opens its file in a viewer, and the row actions can retry or delete a download. The fragment
 * loads the current list and listens for changes while it is resumed. It also subscribes when the
 * service broadcasts that it has started, in case the engine was not ready when the screen opened.
 * Queued, deleted and removed downloads leave the list.
 */
package app.download.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorteza.animex.android.R;
import com.dorteza.animex.android.downloadmanager.DownloadManagerService;
import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.Status;

import java.io.File;
import java.util.List;

import actions.DownloadActions;
import app.download.adapter.DownloadFormats;
import app.download.adapter.DownloadsAdapter;
import media.MimeTypes;

/** The "completed" tab: finished and failed downloads; a tap opens the file, a long press deletes it. */
public class CompletedListFragment extends Fragment implements DownloadActions {
    private DownloadsAdapter adapter;

    public static CompletedListFragment newInstance() {
        return new CompletedListFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_view, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_recycler_view);
        // The shared layout's pull-to-refresh is turned off here.
        view.findViewById(R.id.recycler_view_swipe_refresh_layout).setEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // An anonymous subclass adds tap-to-open on top of the adapter's own binding.
        adapter = new DownloadsAdapter(this) {
            @Override
            public void onBindViewHolder(@NonNull DownloadViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                // The position is read when the tap happens, so the row's current place is used
                // even after items are inserted or removed.
                holder.itemView.setOnClickListener(v -> open(holder.getAdapterPosition()));
            }
        };
        recyclerView.setAdapter(adapter);
        // The service may still be starting when the screen opens: subscribe once it is up.
        DownloadFormats.registerReceiver(requireActivity(), serviceReceiver,
                new IntentFilter("com.dorteza.animex.android.service_started"));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreateView.
        requireActivity().unregisterReceiver(serviceReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        subscribe();
    }

    private void subscribe() {
        // The static engine is null or closed until the service is running, and in that case
        // nothing is done.
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed()) {
            // Reloads the current downloads on every subscribe, so changes missed while paused are
            // picked up.
            DownloadManagerService.fetch.getDownloads(this::updateList);
            // subscribe can run from both onResume and the broadcast, so the listener is added
            // only once.
            if (!DownloadManagerService.fetch.getListenerSet().contains(listener))
                DownloadManagerService.fetch.addListener(listener);
        }
    }

    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            subscribe();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Events stop while the screen is paused, and onResume reloads the list.
        if (DownloadManagerService.fetch != null)
            DownloadManagerService.fetch.removeListener(listener);
    }

    private void updateList(List<Download> downloads) {
        // Only completed and failed downloads belong to this tab.
        for (Download download : downloads)
            if (download.getStatus() == Status.COMPLETED || download.getStatus() == Status.FAILED)
                adapter.addDownload(download);
    }

    private void open(int position) {
        DownloadsAdapter.DownloadItem item = adapter.getItem(position);
        // Failed rows do nothing when tapped.
        if (item.download.getStatus() != Status.COMPLETED)
            return;
        Uri uri = Uri.parse(item.download.getFile());
        // A plain path with no scheme is turned into a content URI through the FileProvider. A URI
        // that already has a scheme is used as it is.
        if (uri.getScheme() == null)
            uri = FileProvider.getUriForFile(requireContext(), "com.dorteza.animex.android.provider", new File(item.download.getFile()));
        String mime = MimeTypes.getMimeType(DownloadFormats.getFileExtension(item.download, "mp4"));
        startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime == null ? "video/*" : mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    private final FetchListener listener = new AbstractFetchListener() {
        @Override
        public void onCompleted(Download download) {
            adapter.addDownload(download);
        }

        @Override
        public void onError(Download download, Error error, Throwable throwable) {
            adapter.addDownload(download);
        }

        @Override
        public void onQueued(Download download, boolean waitingOnNetwork) {
            // A queued download, for example one just retried, is no longer completed or failed,
            // so it leaves this tab.
            adapter.removeDownload(download.getId());
        }

        @Override
        public void onDeleted(Download download) {
            adapter.removeDownload(download.getId());
        }

        @Override
        public void onRemoved(Download download) {
            adapter.removeDownload(download.getId());
        }
    };

    /**
     * Pause, resume and cancel have no effect on finished downloads, so these do nothing here.
     */
    @Override
    public void pause(int downloadId) {
    }

    @Override
    public void resume(int downloadId) {
    }

    @Override
    public void retry(int downloadId) {
        // Retry and delete act only while the engine is open.
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed())
            DownloadManagerService.fetch.retry(downloadId);
    }

    @Override
    public void cancel(int downloadId) {
    }

    @Override
    public void delete(int downloadId) {
        if (DownloadManagerService.fetch != null && !DownloadManagerService.fetch.isClosed())
            DownloadManagerService.fetch.delete(downloadId);
    }
}
