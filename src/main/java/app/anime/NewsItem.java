package app.anime;

/**
 * Plain mutable holder. Strings stay null and episodeCount stays 0 until they are set.
 */
public class NewsItem {
    private String url;
    private String thumbnail;
    private int episodeCount;

    public int getId() {
        return episodeCount;
    }

    public String getImageUrl() {
        return thumbnail;
    }

    public String getTitle() {
        return url;
    }

    public void setId(int episodeCount) {
        this.episodeCount = episodeCount;
    }

    public void setImageUrl(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTitle(String url) {
        this.url = url;
    }
}
