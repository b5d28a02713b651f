/*
 * Binds a list of episodes to rows that show a title, an optional type label and a watched
 * checkbox, and turns taps into calls on an EpisodeActionListener or a launch of CommentsActivity.
 * The list is held by reference and replaced wholesale through updateEpisodes. Each bind attaches
 * fresh click handlers that capture that row's Episode, so every tap acts on the episode last
 * bound to the holder.
 */
package app.watch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.anime.AnimeItem;
import app.episodes.Episode;
import com.dorteza.animex.android.R;
import com.dorteza.animex.android.comments.CommentsActivity;
import app.listeners.EpisodeActionListener;

import java.util.ArrayList;

public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {

    private ArrayList<Episode> episodes;
    private boolean hideCheckBackground;
    private Context context;
    private String animeTitle, animeId;
    private EpisodeActionListener listener;

    public EpisodeAdapter(Context context, ArrayList<Episode> episodes, String animeId, String animeTitle, EpisodeActionListener listener) {
        this.episodes = episodes;
        this.animeId = animeId;
        this.animeTitle = animeTitle;
        this.listener = listener;
        this.context = context;
        hideCheckBackground = false;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can exist before episodes load.
        return episodes != null ? episodes.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EpisodeViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_episode, parent, false));
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        Episode episode = episodes.get(position);
        // The full title wins; otherwise the R.string.episode text, a space and the number are
        // shown, so number 5 gives "<episode text> 5".
        if (episode.fullTitle != null) {
            holder.titleView.setText(episode.fullTitle);
        }
        else if (episode.number != null) {
            holder.titleView.setText(
                    String.format("%s %s", context.getString(R.string.episode),
                            episode.number));
        }
        holder.doneCheckBox.setChecked(episode.watched);
        // The checkbox flips its own checked state on click, and toggleDone flips the model flag
        // to match, so view and model stay in step.
        holder.doneCheckBox.setOnClickListener(v -> toggleDone(episode, v));
        holder.reportButton.setOnClickListener(v -> reportEpisode(episode, v));
        holder.commentsButton.setOnClickListener(v -> openComments(episode, v));
        holder.rootView.setOnClickListener(v -> onSelectClick(holder, episode, v));
        if (episode.type != null && !episode.type.isEmpty()) {
            holder.typeView.setText(episode.type);
            holder.typeView.setVisibility(View.VISIBLE);
        }
        else if (holder.typeView.getVisibility() == View.VISIBLE) {
            holder.typeView.setVisibility(View.INVISIBLE);
        }
        if (hideCheckBackground) {
            holder.doneCheckBox.setBackground(null);
        }
    }

    /**
     * Flips the flag on the Episode object itself, then passes the new value and the episode
     * number to the listener.
     */
    private void toggleDone(Episode episode, View v) {
        episode.watched = !episode.watched;
        listener.setEpisodeWatched(episode.watched, episode.number);
    }

    private void reportEpisode(Episode episode, View v) {
        listener.showReportOptions(v, episode);
    }

    /**
     * Only the anime key and title go into the AnimeItem; the episode number travels as a separate
     * "episodeNumber" extra.
     */
    private void openComments(Episode episode, View v) {
        Intent intent = new Intent(context, CommentsActivity.class);
        AnimeItem anime = new AnimeItem()
                .setPrimaryKey(animeId)
                .setTitle(animeTitle);
        intent.putExtras(AnimeItem.toBundle(anime));
        intent.putExtra("episodeNumber", episode.number);
        context.startActivity(intent);
    }

    private void onSelectClick(EpisodeViewHolder holder, Episode episode, View view) {
        // Read at click time, so it reflects moves since binding; it can be
        // RecyclerView.NO_POSITION (-1) while the row is being removed.
        selectEpisode(holder.getAdapterPosition(), episode);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void selectEpisode(int position, Episode episode) {
        listener.showServersDialog(episode, position);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateEpisodes(ArrayList<Episode> episodes) {
        this.episodes = episodes;
        notifyDataSetChanged();
    }

    public static class EpisodeViewHolder extends RecyclerView.ViewHolder {
        TextView titleView, typeView;
        CheckBox doneCheckBox;
        ImageButton reportButton, commentsButton;
        View rootView;

        public EpisodeViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.row_item_episode_episodeNumber);
            typeView = view.findViewById(R.id.row_item_episode_episodeType);
            doneCheckBox = view.findViewById(R.id.row_item_episode_checkboxEpisodeDone);
            reportButton = view.findViewById(R.id.row_item_episode_btnSendReport);
            commentsButton = view.findViewById(R.id.row_item_episode_btnComments);
            rootView = view;
        }
    }
}
