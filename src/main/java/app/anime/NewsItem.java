package app.anime;

/**
 * Plain mutable holder. Strings stay null and id stays 0 until they are set.
 */
public class NewsItem {
    private String title;
    private String imageUrl;
    private int id;

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
