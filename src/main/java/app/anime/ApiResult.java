package app.anime;

/**
 * Immutable pair of a label and whether it is selected.
 */
public class ApiResult {
    private boolean selected;
    private String label;

    public ApiResult(boolean selected, String label) {
        this.selected = selected;
        this.label = label;
    }

    public String getMessage() {
        return this.label;
    }

    public boolean isSuccess() {
        return this.selected;
    }
}
