package app.anime;

/**
 * Plain mutable holder. Strings stay null and episodeCount stays 0 until they are set.
 */
public class NewsItem {
    private String url;
    private String thumbnail;
    private int episodeCount;

    public int getEpisodeCount() {
        return episodeCount;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public void setEpisodeCount(int episodeCount) {
        this.episodeCount = episodeCount;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
