/*
 * Lists anime either as grid cards or as linear rows. The layout comes from the device or from the
 * caller, and the same layout is used for every row. Items whose own view type is 101 become
 * title-only headers. A null at the end of the list is the loading footer, which setLoadingState
 * adds and removes. Binding fills the title and poster, wires a row tap to openAnime and, in
 * linear rows, a bell whose state comes from the toggleNotification hook. bindHolder then runs
 * last so a subclass can change the finished row.
 */
package adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorteza.animex.android.R;
import com.dorteza.animex.android.episodes.list.neweplist.EpisodesActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import app.anime.AnimeItem;
import app.theme.DeviceUtils;
import viewholders.ProgressViewHolder;

/**
 * Anime rows, grid (1) or linear (2), a title-only header for view type 101 and a trailing null as
 * the loading footer.
 */
public class AnimeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * This matches the value AnimeItem.getViewType returns for a header item.
     */
    private static final int HEADER = 101;
    /**
     * The view type used for a null item, which is the loading footer.
     */
    private static final int FOOTER = 401;
    protected final Activity activity;
    private final ArrayList<AnimeItem> items;
    private final RecyclerView recyclerView;
    private final int layoutType;
    private boolean loading = false;

    public AnimeListAdapter(Activity activity, ArrayList<AnimeItem> items) {
        // With no layout type given, the device decides between grid and linear.
        this(activity, null, items, DeviceUtils.getLayoutType(activity));
    }

    public AnimeListAdapter(Activity activity, ArrayList<AnimeItem> items, int layoutType) {
        this(activity, null, items, layoutType);
    }

    public AnimeListAdapter(Activity activity, RecyclerView recyclerView, ArrayList<AnimeItem> items) {
        this(activity, recyclerView, items, DeviceUtils.getLayoutType(activity));
    }

    private AnimeListAdapter(Activity activity, RecyclerView recyclerView, ArrayList<AnimeItem> items, int layoutType) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.items = items;
        // Any value other than 1 becomes 2 (linear). For example, 0 or 3 both give linear rows.
        this.layoutType = layoutType == 1 ? 1 : 2;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is drawn.
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        AnimeItem item = items.get(position);
        if (item == null) return FOOTER;
        // Every non-header item uses the adapter's single layout type, whatever its own view type
        // says.
        return item.getViewType() == HEADER ? HEADER : layoutType;
    }

    /**
     * Adds or removes the trailing null that stands for the loading footer; without animate the
     * caller refreshes the view.
     */
    public void setLoadingState(boolean loading, boolean animate) {
        // Repeating the current state, or having no list, changes nothing.
        if (this.loading == loading || items == null) return;
        this.loading = loading;
        if (loading) {
            // Guards against a second null when one is already in the list.
            if (items.contains(null)) return;
            items.add(null);
            if (animate) notifyItemInserted(items.size() - 1);
        } else {
            if (!items.contains(null)) return;
            // The index is taken before removing, so notifyItemRemoved gets the footer's old
            // position. remove(null) drops the first null.
            int position = items.indexOf(null);
            items.remove(null);
            if (animate) notifyItemRemoved(position);
        }
    }

    /** Lets subclasses adjust a bound row. */
    protected void bindHolder(AnimeItem item, RecyclerView.ViewHolder holder) {
    }

    /**
     * Bell hook: returns whether the anime is subscribed, changing it first when commit is set.
     * Rows show no bell unless a subclass makes it visible.
     */
    protected boolean toggleNotification(AnimeItem item, RecyclerView.ViewHolder holder, boolean value, boolean commit) {
        return false;
    }

    protected void openAnime(AnimeItem item) {
        // The whole item travels to the episodes screen as intent extras.
        Intent intent = new Intent(activity, EpisodesActivity.class);
        intent.putExtras(AnimeItem.toBundle(item));
        activity.startActivity(intent);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Dispatches on the values from getItemViewType: footer, header, then 1 for grid, and
        // anything else is linear.
        if (viewType == FOOTER)
            return new ProgressViewHolder(inflater.inflate(R.layout.progress_bar, parent, false));
        if (viewType == HEADER)
            return new HeaderViewHolder(inflater.inflate(R.layout.row_item_header, parent, false));
        if (viewType == 1)
            return new GridViewHolder(inflater.inflate(R.layout.row_item_newest_episodes_grid, parent, false));
        return new EpisodeViewHolder(inflater.inflate(R.layout.row_item_newest_episodes_linear, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AnimeItem item = items.get(position);
        if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            return;
        }
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).title.setText(item.getTitle());
            return;
        }
        if (holder instanceof GridViewHolder) {
            GridViewHolder gridHolder = (GridViewHolder) holder;
            gridHolder.title.setText(item.getTitle());
            loadPoster(item, gridHolder.poster);
        } else {
            EpisodeViewHolder rowHolder = (EpisodeViewHolder) holder;
            rowHolder.title.setText(item.getTitle());
            loadPoster(item, rowHolder.poster);
            // The label shows the item's type only for anime marked completed or watching.
            rowHolder.statusIcon.setVisibility(item.isCompleted() || item.isWatching() ? View.VISIBLE : View.GONE);
            rowHolder.statusIcon.setText(item.getType());
            // The bell starts hidden, and a subclass can reveal it in bindHolder, which runs after
            // this.
            rowHolder.subscribeIcon.setVisibility(View.GONE);
            // Reads the current state without changing it. Alpha 1 means subscribed and 0.4 means
            // not subscribed.
            rowHolder.subscribeIcon.setAlpha(toggleNotification(item, holder, false, false) ? 1f : 0.4f);
            // An alpha below 1 means the bell is off, so the click asks to switch it on and
            // commits. For example, at 0.4 the hook gets true, and if it returns true the alpha
            // becomes 1. Whatever the hook returns sets the final alpha.
            rowHolder.subscribeIcon.setOnClickListener(v -> v.setAlpha(
                    toggleNotification(item, holder, v.getAlpha() < 1f, true) ? 1f : 0.4f));
        }
        holder.itemView.setOnClickListener(v -> openAnime(item));
        // Called last, so a subclass's changes override the defaults set above.
        bindHolder(item, holder);
    }

    private void loadPoster(AnimeItem item, ImageView poster) {
        // With a null or empty URL no image is requested, and the ImageView keeps whatever it
        // already holds.
        if (item.getImageUrl() != null && !item.getImageUrl().isEmpty())
            Picasso.get().load(item.getImageUrl()).fit().centerCrop().into(poster);
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        HeaderViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_item_textView);
        }
    }

    private static class GridViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView poster;

        GridViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_item_newest_episodes_grid_animeTitle);
            poster = itemView.findViewById(R.id.row_item_newest_episodes_grid_imageViewPoster);
        }
    }

    /** Linear row: poster, title, a status label and the bell. */
    public static class EpisodeViewHolder extends RecyclerView.ViewHolder {
        public final ImageView poster;
        public final TextView title;
        public final TextView statusIcon;
        public final ImageView subscribeIcon;

        EpisodeViewHolder(View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.row_item_newest_episode_poster);
            title = itemView.findViewById(R.id.row_item_newest_episode_animeTitle);
            statusIcon = itemView.findViewById(R.id.row_item_newest_episode_episodeNumber);
            // The bell is not in the layout file. It is created here and appended to the row's
            // root, which must be a ViewGroup.
            subscribeIcon = new ImageView(itemView.getContext());
            subscribeIcon.setImageResource(R.drawable.notification_icon);
            ((ViewGroup) itemView).addView(subscribeIcon);
        }
    }
}
