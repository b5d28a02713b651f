package app.listeners;

import android.view.View;

import app.episodes.Episode;

/**
 * Row actions of the episode list: the watched checkbox, the report button and a tap on the row.
 */
public interface EpisodeActionListener {
    /**
     * Keyed by the episode number string, not by its list position.
     */
    void setEpisodeWatched(boolean watched, String episodeNumber);

    /**
     * position is the row's index in the list.
     */
    void showServersDialog(Episode episode, int position);

    void showReportOptions(View button, Episode episode);
}
