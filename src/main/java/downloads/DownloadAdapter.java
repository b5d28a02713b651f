/*
 * Lists downloads in a ListAdapter, diffing submitted lists with DIFF_CALLBACK and binding each
 * DownloadItem into a card with title, progress percent, status text and byte counts. The adapter
 * also serves as the ItemProvider behind DownloadKeyProvider, and DownloadDetailsLookup maps
 * touches to DownloadItemDetails, so a SelectionTracker can select rows using the items themselves
 * as keys. Once set, the tracker is handed to each holder on bind, where it decides the card
 * colour and blocks row clicks while a selection exists. Row taps go to ItemListener, while the
 * action button calls ActionListener or RetryListener depending on the status.
 */
package downloads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.dorteza.animex.android.R;

import colors.ColorUtils;
import download.DownloadPiece;
import provider.ItemProvider;
import selection.ItemDetailsLookup;
import selection.ItemKeyProvider;
import selection.SelectionTracker;
import app.download.HttpStatus;

import java.util.Locale;

public class DownloadAdapter extends ListAdapter<DownloadItem, DownloadAdapter.DownloadViewHolder> implements ItemProvider<DownloadItem> {


    /**
     * a compares with the parent class's equality through isSameContent, while b uses
     * DownloadItem.equals, which matches only on info.id.
     */
    public static final DiffUtil.ItemCallback<DownloadItem> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<DownloadItem>() {
                @Override
                public boolean a(@NonNull DownloadItem oldItem, @NonNull DownloadItem newItem) {
                    return oldItem.isSameContent(newItem);
                }

                @Override
                public boolean b(@NonNull DownloadItem oldItem, @NonNull DownloadItem newItem) {
                    return oldItem.equals(newItem);
                }
            };

    private ItemListener listener;
    private SelectionTracker<DownloadItem> selectionTracker;

    public DownloadAdapter(ItemListener listener) {
        super(DIFF_CALLBACK);
        this.listener = listener;
    }


    /**
     * Error statuses are checked first and map to 2, other handled statuses to 1, everything else
     * to 0; onCreateViewHolder inflates the same layout for all three.
     */
    @Override
    public int getItemViewType(int position) {
        final var downloadInfo = (DownloadItem) getItem(position);

        if (HttpStatus.isErrorStatus(downloadInfo.info.status))
            return 2;

        if (HttpStatus.isHandledStatus(downloadInfo.info.status))
            return 1;

        return 0;
    }

    @Override
    public DownloadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DownloadViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_download, parent, false));
    }

    @Override
    public void onBindViewHolder(DownloadViewHolder holder, int position) {
        final var item = getItem(position);

        // The selection flag is only refreshed when a tracker is set; the holder also keeps the
        // tracker to decide whether taps reach the listener.
        if(selectionTracker != null)
            holder.setSelectionMode(selectionTracker.isSelected(item));
        holder.selectionTracker = selectionTracker;

        holder.bind(item, listener);
    }

    /**
     * Out-of-range positions, including -1, give null instead of throwing.
     */
    @Override
    public DownloadItem itemAt(int position) {
        if(position < 0 || position >= getCurrentList().size())return null;

        return getItem(position);
    }

    /**
     * List.indexOf uses DownloadItem.equals, so any item with the same info.id is found; the
     * result is -1 if none matches.
     */
    @Override
    public int indexOfItem(DownloadItem item) {
        return getCurrentList().indexOf(item);
    }

    /**
     * Lets the selection library turn positions into DownloadItem keys and back by asking the
     * adapter through ItemProvider.
     */
    public static final class DownloadKeyProvider extends ItemKeyProvider<DownloadItem> {

        private ItemProvider<DownloadItem> provider;

        DownloadKeyProvider(ItemProvider<DownloadItem> provider){
            // mapped scope
            super(0);
            this.provider = provider;
        }

        @Override
        public DownloadItem getKey(int position) {
            return provider.itemAt(position);
        }

        @Override
        public int getPosition(@NonNull DownloadItem key) {
            return provider.indexOfItem(key);
        }
    }

    /**
     * Finds the row under a touch and returns its details; a touch on empty space or on a holder
     * that is not a DownloadViewHolder gives null.
     */
    public static class DownloadDetailsLookup extends ItemDetailsLookup<DownloadItem> {

        private final RecyclerView recyclerView;

        DownloadDetailsLookup(RecyclerView recyclerView){
            this.recyclerView = recyclerView;
        }

        @Nullable
        @Override
        public ItemDetailsLookup.ItemDetails<DownloadItem> getItemDetails(@NonNull MotionEvent event) {
            final var view = recyclerView.findChildViewUnder(event.getX(), event.getY());
            if(view != null){
                final var viewHolder = recyclerView.g0(view);
                if(viewHolder instanceof DownloadViewHolder){
                    return ((DownloadViewHolder)viewHolder).getItemDetails();
                }
            }

            return null;
        }
    }

    /**
     * Pairs an item, used as the selection key, with the adapter position read when getItemDetails
     * ran.
     */
    public static final class DownloadItemDetails extends ItemDetailsLookup.ItemDetails<DownloadItem> {

        private DownloadItem item;

        private int position;

        DownloadItemDetails(DownloadItem item, int position) {
            this.item = item;
            this.position = position;
        }

        @Override
        public int getPosition() {
            return position;
        }

        @Override
        @NonNull
        public DownloadItem getSelectionKey() {
            return item;
        }
    }

    public static class DownloadViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;
        final TextView statusView;
        public final TextView progressView;
        final TextView bytesView;
        public final ImageButton actionButton;
        public CardView cardView;
        /**
         * Last item passed to bind, reported back by getItemDetails.
         */
        private DownloadItem item;
        /**
         * Set in onBindViewHolder before bind runs, and read there to choose the card colour.
         */
        private  boolean selectionMode;
        private SelectionTracker<DownloadItem> selectionTracker;

        DownloadViewHolder(View view) {
            super(view);

            cardView = view.findViewById(R.id.row_item_download_cardView);
            titleView = view.findViewById(R.id.row_item_download_titleTextView);
            actionButton = view.findViewById(R.id.row_item_download_actionButton);
            statusView = view.findViewById(R.id.row_item_download_status_TextView);
            progressView = view.findViewById(R.id.row_item_download_progressTextView);
            bytesView = view.findViewById(R.id.row_item_download_bytesDownloadedAndTotal_TextView);
        }

        private void onItemClicked(ItemListener listener, DownloadItem downloadInfo, View view) {
            // While any row is selected a tap belongs to the selection tracker, so the item
            // listener is not called.
            if(selectionTracker != null && selectionTracker.hasSelection())return;
            if (listener != null)
                listener.onItemClick(downloadInfo);       
        }

        /**
         * Pause, resume, cancel, both wait states and metadata all call the same onAction; the
         * listener must implement ActionListener or the cast throws ClassCastException.
         */
        private static void onPauseClick(ItemListener listener, DownloadItem downloadInfo, View view) {
            if (listener != null)
                ((ActionListener) listener).onAction(downloadInfo);
        }

        private static void onResumeClick(ItemListener listener, DownloadItem downloadInfo, View view) {
            if (listener != null)
                ((ActionListener) listener).onAction(downloadInfo);
        }

        private static void onCancelClick(ItemListener listener, DownloadItem downloadInfo, View view) {
            if (listener != null)
                ((ActionListener) listener).onAction(downloadInfo);
        }

        private static void onNetworkRetryClick(ItemListener listener, DownloadItem downloadInfo, View view) {
            if (listener != null)
                ((ActionListener) listener).onAction(downloadInfo);
        }

        private static void onWaitRetryClick(ItemListener listener, DownloadItem downloadInfo, View view) {
            if (listener != null)
                ((ActionListener) listener).onAction(downloadInfo);
        }

        private static void onMetadataClick(ItemListener listener, DownloadItem downloadInfo, View view) {
            if (listener != null)
                ((ActionListener) listener).onAction(downloadInfo);
        }

        /**
         * Failed downloads retry through RetryListener.onRetry instead, so a listener serving
         * failed rows must implement that interface.
         */
        private static void onFailedRetryClick(ItemListener listener, DownloadItem downloadInfo, View view) {
            if (listener != null)
                ((RetryListener) listener).onRetry(downloadInfo);
        }

        private void setSelectionMode(boolean isIn){
            this.selectionMode = isIn;
        }

        @SuppressLint("ClickableViewAccessibility")
        void bind(DownloadItem downloadInfo, ItemListener listener) {
            final var context = itemView.getContext();
            String status = "";
            long currentFileSize = 0;
            item = downloadInfo;

            // The row's root view is the CardView itself.
            cardView = (CardView) itemView;
            cardView.setCardBackgroundColor(ColorUtils
                    .getColorFromAttr(context, selectionMode ? R.attr.selectableColor : R.attr.card_background_color ));

            cardView.setOnClickListener(view -> onItemClicked(listener, downloadInfo, view));

            titleView.setText(downloadInfo.info.title);

            // Progress sums the bytes downloaded for each piece; with no pieces it shows 0% and
            // the byte count stays 0.
            if (downloadInfo.pieces.size() > 0) {

                long bytes = 0;
                long spd = 0;

                for (DownloadPiece piece : downloadInfo.pieces) {
                    bytes += downloadInfo.info.downloadedBytes(piece);
                    spd = piece.speed;
                }

                currentFileSize = bytes;

                // Multiplies before dividing, in long arithmetic, so the fraction is not truncated
                // to zero first; for example 250 of 1000 bytes gives 25000 / 1000 = 25. A total of
                // zero or less gives 0%.
                final var progressPercent = downloadInfo.info.totalSize > 0 ? (int) ((currentFileSize * 100) / downloadInfo.info.totalSize) : 0;

                progressView.setText(String.format(Locale.getDefault(), "%1$d%%", progressPercent));
            } else {
                progressView.setText(String.format(Locale.getDefault(), "%1$d%%", 0));
            }

            // Each listed status sets the status text, the icon and the action handler; any other
            // status falls through to default.
            switch (downloadInfo.info.status) {
                case 192 -> {
                    status = context.getString(R.string.downloading);
                    this.actionButton.setOnClickListener(view -> onPauseClick(listener, downloadInfo, view));
                    actionButton.setImageResource(R.drawable.ic_play_outline);
                    actionButton.setScaleX(1f);
                }

                case 194 -> {
                    status = context.getString(R.string.waiting_for_retry);
                    this.actionButton.setImageResource(R.drawable.ic_play_outline);
                    this.actionButton.setScaleX(1f);
                    this.actionButton.setOnClickListener(view -> onWaitRetryClick(listener, downloadInfo, view));
                }

                case 193 -> {
                    status = context.getString(R.string.downloading_metadata);

                    this.actionButton.setImageResource(R.drawable.ic_play_outline);
                    this.actionButton.setScaleX(1f);
                    this.actionButton.setOnClickListener(view -> onMetadataClick(listener, downloadInfo, view));
                }

                case 195 -> {
                    status = context.getString(R.string.waiting_for_network);

                    this.actionButton.setImageResource(R.drawable.ic_play_outline);
                    this.actionButton.setScaleX(1f);
                    this.actionButton.setOnClickListener(view -> onNetworkRetryClick(listener, downloadInfo, view));
                }

                case 190 -> {
                    status = context.getString(R.string.pending);

                    this.actionButton.setImageResource(R.drawable.ic_play_outline);
                    this.actionButton.setScaleX(1f);
                    this.actionButton.setOnClickListener(view -> onCancelClick(listener, downloadInfo, view));
                }

                case 197,
                     198 -> {
                    status = context.getString(R.string.paused);

                    this.actionButton.setOnClickListener(view -> onResumeClick(listener, downloadInfo, view));
                    actionButton.setImageResource(R.drawable.ic_stop_outline);
                    actionButton.setScaleX(1f);
                }


                // Unlisted statuses are tested as errors first, then as handled; one that is
                // neither leaves the status text empty.
                default -> {

                    if (HttpStatus.isErrorStatus(downloadInfo.info.status)) {

                        status = context.getString(R.string.download_failed);

                        this.actionButton.setImageResource(R.drawable.ic_refresh);
                        // The refresh icon is drawn mirrored; every other branch sets scaleX back
                        // to 1 because holders are recycled.
                        this.actionButton.setScaleX(-1f);
                        this.actionButton.setOnClickListener(view -> onFailedRetryClick(listener, downloadInfo, view));
                    } else if (HttpStatus.isHandledStatus(downloadInfo.info.status)) {

                        status = context.getString(R.string.download_completed);

                        this.actionButton.setImageResource(R.drawable.ic_check_circle_outline);
                        this.actionButton.setScaleX(1f);
                        // Completed rows have no action, so any handler left from an earlier
                        // binding is removed.
                        this.actionButton.setOnClickListener(null);
                    }
                }
            }

            statusView.setText(status);

            // Shows downloaded over total, with the not_available string when totalSize is -1.
            bytesView.setText(String.format("%1$s/%2$s", Formatter.formatFileSize(context, currentFileSize),
                    downloadInfo.info.totalSize == -1 ? context.getString(R.string.not_available) : Formatter.formatFileSize(context, downloadInfo.info.totalSize)));
        }

        /**
         * The position is read when this is called, not at bind time.
         */
        public DownloadItemDetails getItemDetails() {
            return new DownloadItemDetails(item, getAdapterPosition());
        }
    }

    /**
     * Base listener for row taps; ActionListener and RetryListener extend it with the
     * action-button callbacks.
     */
    public interface ItemListener {
        void onItemClick(DownloadItem downloadItem);
    }

    public interface ActionListener extends ItemListener {
        void onAction(DownloadItem downloadItem);
    }

    public interface RetryListener extends ItemListener {
        void onRetry(DownloadItem downloadItem);
    }

    /**
     * Only bindings after this call see the tracker.
     */
    public void setSelectionTracker(SelectionTracker<DownloadItem> selectionTracker) {
        this.selectionTracker = selectionTracker;
    }
}
