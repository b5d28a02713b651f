package app.anime;

/**
 * Holds a name with an on/off flag. It starts unchecked with a null name.
 */
public class FilterItem {
    private String name;
    private boolean checked = false;

    public String getName() {
        return name;
    }


    public boolean isChecked() {
        return checked;
    }


    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public FilterItem setName(String name) {
        this.name = name;
        return this;
    }
}
