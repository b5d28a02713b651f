package app.models;

/**
 * One watched-episode mark: the anime's primary key and the episode number.
 */
public class FavoriteEntry {
    /**
     * Both ids are stored as text, as in LocalStore's columns.
     */
    private final String seriesId;
    private final String episodeId;

    public FavoriteEntry(String seriesId, String episodeId) {
        this.seriesId = seriesId;
        this.episodeId = episodeId;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public String getEpisodeId() {
        return episodeId;
    }
}
