package app.anime;

/**
 * Holds a query with an on/off flag. It starts disabled with a null query.
 */
public class FilterItem {
    private String query;
    private boolean enabled = false;

    public String getQuery() {
        return query;
    }


    public boolean isEnabled() {
        return enabled;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public FilterItem setQuery(String query) {
        this.query = query;
        return this;
    }
}
