/*
 * Drives a RecyclerView list of downloads kept as DownloadItem entries matched by download id,
 * newest first. Callers push snapshots in through addDownload, updateDownload and removeDownload,
 * and each one issues the matching notify call. onBindViewHolder turns a snapshot's status into
 * title, status or error text, percent, byte counts and a single action button. Taps on that
 * button, and the delete dialog opened by a long press, are forwarded to the DownloadActions
 * passed in by id; this adapter does not change its own list on those taps.
 */
package app.download.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.dorteza.animex.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Status;

import actions.DownloadActions;
import app.theme.ThemeManager;

public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.DownloadViewHolder> {

    /**
     * Ordered newest first, because addDownload inserts new entries at index 0; positions here are
     * the adapter positions used in every notify call.
     */
    private final List<DownloadItem> items = new ArrayList<>();
    private final DownloadActions manager;


    public DownloadsAdapter(DownloadActions manager) {
        this.manager = manager;
    }

    @NonNull
    @Override
    public DownloadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        View view = layoutInflater.inflate(R.layout.row_item_download, parent, false);
        return new DownloadViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DownloadViewHolder holder, int position) {
        // Holders are recycled and each action handler disables the button, so the listener is
        // cleared and the button re-enabled before this row's state is applied.
        holder.actionButton.setOnClickListener(null);
        holder.actionButton.setEnabled(true);

        final DownloadItem item = items.get(position);

        Context context = holder.itemView.getContext();

        if (item.download != null) {
            Status status = item.download.getStatus();

            holder.titleText.setText(DownloadFormats.getTitle(context, item.download));

            if (item.download.getError() != Error.NONE) {
                holder.statusText.setText(DownloadFormats.getErrorText(context, item.download.getError()));
            } else {
                holder.statusText.setText(DownloadFormats.getStatusText(context, status));
            }
        }


        final int percent;

        if (item.download != null) {
            percent = item.download.getProgress();
        } else {
            percent = 0;
        }

        // A negative progress value is shown as 0%, e.g. -1 renders "0%", 42 renders "42%".
        holder.progressText.setText(String.format(Locale.getDefault(), "%1$d%%",
                percent < 0 ? 0 : percent));

        // With a total of 0 the byte text is blank; while not completed it reads downloaded/total;
        // once completed only the downloaded size is shown.
        if (item.download.getTotal() == 0) {
            holder.bytesText.setText("");
        } else if (item.download.getStatus() != Status.COMPLETED) {
            holder.bytesText.setText(String.format("%1$s/%2$s", DownloadFormats.formatBytes(item.download.getDownloaded(), null), DownloadFormats.formatBytes(item.download.getTotal(), null)));
        } else {
            holder.bytesText.setText(DownloadFormats.formatBytes(item.download.getDownloaded(), null));
        }

        // Each status gets its own icon and click target. scaleX is reset to 1 for the other
        // states because the FAILED branch mirrors its refresh icon with -1 and a recycled holder
        // would otherwise keep the flip.
        switch (item.download.getStatus()) {
            case COMPLETED:
                holder.actionButton.setImageResource(R.drawable.ic_check_circle_outline);
                holder.actionButton.setScaleX(1.0f);
                holder.actionButton.setOnClickListener(null);
                break;
            case DOWNLOADING:
            case QUEUED:
            case ADDED:
                holder.actionButton.setImageResource(R.drawable.ic_play_outline);
                holder.actionButton.setScaleX(1.0f);
                holder.actionButton.setOnClickListener(v -> this.pauseDownload(holder, item, v));
                break;

            case PAUSED:
                holder.actionButton.setImageResource(R.drawable.ic_stop_outline);
                holder.actionButton.setScaleX(1.0f);
                holder.actionButton.setOnClickListener(v -> this.resumePaused(holder, item, v));
                break;

            case CANCELLED:
                holder.actionButton.setImageResource(R.drawable.ic_stop_outline);
                holder.actionButton.setScaleX(1.0f);
                holder.actionButton.setOnClickListener(v -> this.restartCancelled(holder, item, v));
                break;

            case FAILED:
                holder.actionButton.setImageResource(R.drawable.ic_refresh);
                holder.actionButton.setScaleX(-1.0f);
                holder.actionButton.setOnClickListener(v -> this.retryFailed(holder, item, v));
                break;

            default:
                holder.actionButton.setImageResource(0);
                holder.actionButton.setOnClickListener(null);
                break;
        }

        // The long-press listener captures this bind's item, so the dialog names and deletes the
        // download this row was last bound to.
        holder.itemView.setOnLongClickListener((v) -> showDeleteDialog(context, item, v));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public DownloadItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Finds the entry by id with a linear scan. REMOVED or DELETED drops the row. Any other status
     * replaces the snapshot along with the eta and speed. An id not in the list falls through to
     * addDownload, so an update for an unseen download inserts it at the top.
     */
    public void updateDownload(Download download, long eta, long downloadedBytesPerSecond) {
        for (int i = 0; i < this.items.size(); i++) {
            DownloadItem item = this.items.get(i);

            if (item.id == download.getId()) {
                switch (download.getStatus()) {
                    case REMOVED:
                    case DELETED:
                        this.items.remove(i);
                        notifyItemRemoved(i);
                        break;
                    default:
                        item.download = download;
                        item.etaInMilliSeconds = eta;
                        item.downloadedBytesPerSecond = downloadedBytesPerSecond;
                        notifyItemChanged(i);
                        break;
                }


                return;
            }
        }

        // Reached only when no entry matched, since the matching branch returns.
        addDownload(download);
    }

    /**
     * Keeps one entry per id. When an entry exists, only its snapshot is replaced and its eta and
     * speed stay as they were. When none exists, a new entry goes in at position 0.
     */
    public void addDownload(Download download) {
        DownloadItem item = null;
        boolean contains = false;
        int i;

        for (i = 0; i < this.items.size(); i++) {
            item = this.items.get(i);

            if (item.id == download.getId()) {
                contains = true;
                break;
            }
        }

        if (!contains) {
            item = new DownloadItem();
            item.id = download.getId();
            item.download = download;
            this.items.add(0, item);
            notifyItemInserted(0);
        } else {
            item.download = download;
            // After the break, i still holds the index of the matching entry, so the change is
            // reported at that position.
            notifyItemChanged(i);
        }

    }

    /**
     * Removes the first entry with this id and reports its position; an unknown id changes
     * nothing.
     */
    public void removeDownload(int id) {
        for (int i = 0; i < this.items.size(); i++) {
            DownloadItem item = this.items.get(i);

            if (item.id == id) {
                this.items.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    public static class DownloadViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleText;
        final TextView statusText;
        public final ImageButton actionButton;
        public final TextView progressText;
        final TextView bytesText;

        DownloadViewHolder(@NonNull View itemView) {
            super(itemView);

            this.titleText = itemView.findViewById(R.id.row_item_download_titleTextView);
            this.statusText = itemView.findViewById(R.id.row_item_download_status_TextView);
            this.actionButton = itemView.findViewById(R.id.row_item_download_actionButton);
            this.progressText = itemView.findViewById(R.id.row_item_download_progressTextView);
            this.bytesText = itemView.findViewById(R.id.row_item_download_bytesDownloadedAndTotal_TextView);
        }
    }

    /**
     * Equality and hash use only id, so two entries for the same download compare equal even when
     * their snapshots differ.
     */
    public static class DownloadItem {

        public int id;
        public Download download;
        /**
         * Starts at -1 until updateDownload supplies an eta; binding does not read it.
         */
        long etaInMilliSeconds = -1;
        long downloadedBytesPerSecond = 0;

        @Override
        public boolean equals(@Nullable Object obj) {
            return obj == this || obj instanceof DownloadItem && ((DownloadItem) obj).id == this.id;
        }

        @Override
        public int hashCode() {
            return this.id;
        }

        @NonNull
        @Override
        public String toString() {
            return this.download == null ? "" : this.download.toString();
        }
    }

    /**
     * Each action handler disables the button until the next bind re-enables it, so repeated taps
     * send one request per bind; a cancelled download is restarted through the same retry call as
     * a failed one.
     */
    private void retryFailed(DownloadViewHolder holder, DownloadItem item, View v) {
        holder.actionButton.setEnabled(false);
        manager.retry(item.download.getId());
    }

    private void pauseDownload(DownloadViewHolder holder, DownloadItem item, View v) {
        holder.actionButton.setEnabled(false);
        manager.pause(item.download.getId());
    }

    private void resumePaused(DownloadViewHolder holder, DownloadItem item, View v) {
        holder.actionButton.setEnabled(false);
        manager.resume(item.download.getId());
    }

    private void restartCancelled(DownloadViewHolder holder, DownloadItem item, View v) {
        holder.actionButton.setEnabled(false);
        manager.retry(item.download.getId());
    }

    /**
     * Returns true so the long press is consumed and no click fires after it.
     */
    private boolean showDeleteDialog(Context context, DownloadItem item, View v) {
        new androidx.appcompat.app.AlertDialog.Builder(context, ThemeManager.getAlertDialogTheme(context))
                .setMessage(context.getString(R.string.delete_download, DownloadFormats.getTitle(context, item.download)))
                .setPositiveButton(R.string.delete, (dialog, which) -> confirmDelete(item, dialog, which))
                .setNegativeButton(R.string.cancel, null)
                .show();
        return true;
    }

    /**
     * Only asks the manager to delete by id; the row leaves the list through updateDownload with a
     * DELETED or REMOVED status, or through removeDownload.
     */
    private void confirmDelete(DownloadItem item, DialogInterface dialog, int which) {
        manager.delete(item.download.getId());
    }
}
