package app.anime;

/**
 * Holds a query with an on/off flag. It starts disabled with a null query.
 */
public class FilterItem {
    private String query;
    private boolean enabled = false;

    public String getName() {
        return query;
    }


    public boolean isChecked() {
        return enabled;
    }


    public void setChecked(boolean enabled) {
        this.enabled = enabled;
    }

    public FilterItem setName(String query) {
        this.query = query;
        return this;
    }
}
