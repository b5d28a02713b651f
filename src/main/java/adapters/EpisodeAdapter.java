/*
 * Shows episodes in a RecyclerView as either grid or linear rows, chosen once per adapter from
 * DeviceUtils.getLayoutType, plus a progress row while more data loads. A null element in the
 * shared episode list stands for that progress row. setLoading appends or removes it, and
 * getItemViewType maps it to type 401. onCreateViewHolder and onBindViewHolder then pick holder
 * classes by type. Tapping a row calls openEpisode, which records the episode link in
 * HistoryStorage.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.UI.CustomTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.theme.DeviceUtils;
import app.theme.HistoryStorage;
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;
import app.anime.EpisodeItem;

import stream.custombutton.CustomButton;

import viewholders.ProgressViewHolder;

public class EpisodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<EpisodeItem> episodes;
    private final RecyclerView recyclerView;
    private final Context context;
    /**
     * The row layout type is fixed at construction, so every non-loading row uses the same holder
     * class for this adapter's lifetime.
     */
    private final int viewType;
    /**
     * One animation instance is set on every bound episode row, fading it in over one second with
     * deceleration.
     */
    private final Animation fadeIn;
    /**
     * Holds the last requested loading state, so repeated calls with the same value do nothing.
     */
    private boolean loading = false;

    public EpisodeAdapter(Activity context, ArrayList<EpisodeItem> episodes, RecyclerView recyclerView) {
        this.episodes = episodes;
        this.recyclerView = recyclerView;
        this.context = context;
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1000);

        viewType = DeviceUtils.getLayoutType(context);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id follows the slot rather than the episode in it.
        return position;
    }

    @Override
    public int getItemCount() {
        return episodes != null ? episodes.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry stands for the loading row.
        return episodes.get(position) == null ? 401 : viewType;
    }

    /**
     * Runs after the null marker was appended, so the marker sits at size - 1; for example, 20
     * episodes plus the marker report an insertion at index 20.
     */
    private void addLoadingItem() {
        notifyItemInserted(episodes.size() - 1);
    }

    /**
     * Runs after the marker was removed, so the old last index equals the new size; for example,
     * 21 items drop to 20 and index 20 is reported removed.
     */
    private void removeLoadingItem() {
        notifyItemRemoved(episodes.size());
    }

    protected void openEpisode(EpisodeItem episode) {
        HistoryStorage.getInstance(context)
                .add(episode.getLink());
    }

    /**
     * When animate is false the list changes with no notify call, so the caller must refresh the
     * adapter itself.
     */
    public void setLoading(boolean loading, boolean animate) {
        // The flag is stored even if the list or view is missing below, so a later call with the
        // same value returns here.
        if (this.loading == loading) return;

        this.loading = loading;

        if (episodes == null || recyclerView == null)
            return;

        if (loading) {
            // Keeps a second marker out if one is already in the list.
            if (episodes.contains(null)) return;
            episodes.add(null);
            if (episodes.size() <= 0 || !animate) return;
            // Posting defers the insertion notice to a later turn of the RecyclerView's message
            // loop instead of firing it inside this call.
            recyclerView.post(this::addLoadingItem);
        } else {
            if (episodes.size() <= 0 || !episodes.contains(null)) return;
            // List.remove(Object) drops the first null, which is the loading marker.
            episodes.remove(null);
            if (!animate) return;
            recyclerView.post(this::removeLoadingItem);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // For the loading row this is null; only the progress branch below runs then, and it never
        // reads episode.
        EpisodeItem episode = episodes.get(position);
        if (holder instanceof GridViewHolder) {
            GridViewHolder gridHolder = (GridViewHolder) holder;
            // With a label, the episode string, the number and the label are joined by spaces; for
            // example, number 5 with label Final appends "5 Final". Without a label it is left
            // out.
            if (episode.getLabel() != null)
                gridHolder.episodeNumber.setText(String.format(Locale.getDefault(), "%s %s %s", context.getString(R.string.episode), episode.getEpisodeNumber(), episode.getLabel()));
            else
                gridHolder.episodeNumber.setText(String.format(Locale.getDefault(), "%s %s", context.getString(R.string.episode), episode.getEpisodeNumber()));
            float imageCorners = context.getResources().getDimension(R.dimen.imageCorners_newestEpisodes_gridView);
            // The corner radius comes from a dimension resource and is truncated to whole pixels
            // before all four corners of the fitted, center-cropped poster are rounded.
            Picasso.get().load(episode.getPosterUrl()).fit().centerCrop().transform(new RoundedCornersTransformation((int) imageCorners, 0, RoundedCornersTransformation.CornerType.ALL)).into(gridHolder.poster);
            gridHolder.itemView.setOnClickListener(v -> onGridItemClicked(episode, v));
            gridHolder.animeTitle.setText(episode.getAnimeTitle());
        } else if (holder instanceof LinearViewHolder) {
            LinearViewHolder linearHolder = (LinearViewHolder) holder;

            linearHolder.animeTitle.setText(episode.getAnimeTitle());
            if (episode.getLabel() != null)
                linearHolder.episodeNumber.setText(String.format(Locale.getDefault(), "%s %s %s", context.getString(R.string.episode), episode.getEpisodeNumber(), episode.getLabel()));
            else
                linearHolder.episodeNumber.setText(String.format(Locale.getDefault(), "%s %s", context.getString(R.string.episode), episode.getEpisodeNumber()));
            float imageCorners = context.getResources().getDimension(R.dimen.imageCorners_newestEpisodes_linearView);
            Picasso.get().load(episode.getPosterUrl()).fit().centerCrop().transform(new RoundedCornersTransformation((int) imageCorners, 0, RoundedCornersTransformation.CornerType.ALL)).into(linearHolder.poster);
            linearHolder.itemView.setOnClickListener(v -> onLinearItemClicked(episode, v));

        } else {
            if (holder instanceof ProgressViewHolder)
                ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
            // Returning here leaves the progress row without the fade-in animation.
            return;
        }

        holder.itemView.setAnimation(fadeIn);
    }

    private void onGridItemClicked(EpisodeItem episode, View v) {
        openEpisode(episode);
    }

    private void onLinearItemClicked(EpisodeItem episode, View v) {
        openEpisode(episode);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Type 2 builds the linear row, 1 the grid row and 401 the loading row; any other type
        // falls through to return null.
        switch (viewType) {
            case 2: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_newest_episodes_linear, parent, false);
                return new LinearViewHolder(view);
            }
            case 1: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_newest_episodes_grid, parent, false);
                return new GridViewHolder(view);
            }
            case 401: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar, parent, false);
                return new ProgressViewHolder(view);
            }
        }
        return null;
    }

    /**
     * Holds the linear row's views; in this layout the episode number is shown on a CustomButton.
     */
    private static class LinearViewHolder extends RecyclerView.ViewHolder {
        public ImageView poster;
        public TextView animeTitle;
        public CustomButton episodeNumber;


        public LinearViewHolder(View itemView) {
            super(itemView);
            poster = itemView.findViewById(R.id.row_item_newest_episode_poster);
            animeTitle = itemView.findViewById(R.id.row_item_newest_episode_animeTitle);
            episodeNumber = itemView.findViewById(R.id.row_item_newest_episode_episodeNumber);
        }

    }

    private static class GridViewHolder extends RecyclerView.ViewHolder {
        public final TextView animeTitle;
        public final ImageView poster;
        public final CustomTextView episodeNumber;
        public final LinearLayout container;

        public GridViewHolder(View itemView) {
            super(itemView);
            animeTitle = itemView.findViewById(R.id.row_item_newest_episodes_grid_animeTitle);
            poster = itemView.findViewById(R.id.row_item_newest_episodes_grid_imageViewPoster);
            episodeNumber = itemView.findViewById(R.id.row_item_newest_episodes_grid_episodeNumber);
            container = itemView.findViewById(R.id.row_item_newest_episodes_grid_mainContainer);
        }
    }
}
